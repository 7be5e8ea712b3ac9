package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.ManagedEntityConfig;
import com.alrero.backup.VMHostBase;
import com.alrero.backup.VMHostType;
import com.alrero.backup.VMHostVCenter;
import com.alrero.backup.VmConstants;
import com.alrero.backup.VmHostEsx;
import com.alrero.backup.VmUtil;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * QuotaProfile for VMware backupset.
 */
public final class VMwareQuotaProfile extends AbstractQuota implements VmConstants
{
	/**
	 * Source name of the destination which used as a query parameter for counting quota.
	 */
	private String sourceName = null;

	/**
	 * Constructor for this object.
	 * @param source Source name, which used as a query parameter for counting quota.
	 * @param profile The user's profile.
	 * @param type Type.
	 * @param id Backup set id.
	 * @param counting Not used.
	 */
	private VMwareQuotaProfile(String source, ProjectInfo profile, String type, String id, boolean counting)
	{
		super(profile, type, id);
		sourceName = source;
	}

	/**
	 * Duplication method.
	 * <br>&nbsp; &nbsp; Duplicate the current memory of object to a new object, the value in the memory are duplicated.
	 */
	private VMwareQuotaProfile duplicate()
	{
		VMwareQuotaProfile out = null;

		try
		{
			// The copy gets its own copies of each used item, so changes to the clone's list do
			// not touch this profile's items.
			out = new VMwareQuotaProfile(sourceName, projectInfo, type, setId, false);
			out.quota = quota;
			for (Iterator i = usedItems.iterator(); i.hasNext();)
			{
				QuotaItem item = (QuotaItem) i.next();
				out.usedItems.add(item.copy());
			}
		}
		catch (Exception e)
		{
			out = null;
		}

		return out;
	}

	/**
	 * Methods for retrieving selected quota elements based from the selections
	 * of the specified backup set and adding the ones not yet in the list.
	 * @param pID Source name, which used as a query parameter for counting quota.
	 * @param bset The user's backupset.
	 * @param list Quota list.
	 * @throws QuotaException If any internal error occurs when counting quota value.
	 */
	public static void collectSelectedElements(String pID, BackupSet bset, ArrayList<QuotaItem> list) throws QuotaException
	{
		// Passing a null host makes countQuota open its own connection from the backup set's
		// settings and disconnect it before returning.
		ArrayList tmpList = countQuota(pID, bset, (VMHostBase) null);
		for (Iterator iter = tmpList.iterator(); iter.hasNext();)
		{
			QuotaItem item = (QuotaItem) iter.next();
			// Items already in the caller's list are skipped, so calling this for several backup
			// sets leaves each quota item listed once.
			if (!containsItem(list, item))
			{
				list.add(item);
			}
		}

		if (debug && list != null)
		{
			System.out.println(new StringBuffer("[QuotaUtil.VMWare.getSelectedElement] Total Count: ").append(list.size()).toString());
		}
	}

	/**
	 * Methods for checking if the entity path is cotained by any of the new backup set path. If there path, return that entity back to list
	 * @param bset Backup set.
	 * @param parentNodeList ManagedEntity Lists.
	 * @param isSearchByFolder When it is true, it means that search by folder.
	 * @param entityList Quota list.
	 */
	private static void collectComputeResources(BackupSet bset, Collection<ManagedEntityConfig> parentNodeList, boolean isSearchByFolder, ArrayList<ManagedEntityConfig> entityList)
	{
		Iterator children = null;
		
		if (parentNodeList != null)
		{
			children = parentNodeList.iterator();
			while (children.hasNext())
			{
				ManagedEntityConfig entity = (ManagedEntityConfig) children.next();
				
				if( VMHostVCenter.isVmEntity( entity ) )
				{
					if (bset.isRelated(entity.getPath()))
					{
						
						if( "ComputeResource".equals(entity.getSearchPath())
								|| "ClusterComputeResource".equals(entity.getSearchPath()))
						{
							entityList.add(entity);
						}
						else
						{
							// Recurses into children of any related entity that is not a compute
							// resource, so nested folders are walked until a ComputeResource or
							// ClusterComputeResource is met; unrelated branches are never entered.
							collectComputeResources(bset, entity.listChildren( !isSearchByFolder ), isSearchByFolder, entityList);
						}
					}
				}
				
			}
		}
	}

	/**
	 * Method for retrieving host system elements of the specified backup set
	 * @param bset Backup set.
	 * @param vmHost VMware host.
	 * @return Host system of esx.
	 */
	private static ArrayList<HostQuotaElement> getHostSystemElements(BackupSet bset, VMHostVCenter vmHost)
	{
		ArrayList<HostQuotaElement> elementList = new ArrayList<HostQuotaElement>();

		if (bset != null)
		{
			ArrayList<HostSystem> hosts = new ArrayList<HostSystem>();

			// if is esx box
			if (vmHost instanceof VmHostEsx)
			{									
				// A standalone ESX box on a basic licence contributes no host, so its backup set
				// counts zero quota.
				if( ! vmHost.isEsxBasic() )
				{
					hosts.addAll( vmHost.getHostSystems( (ManagedEntity)null ) );
				}
				else
				{
					if (debug)
					{
						System.out.println(
								new StringBuffer()
								.append( "[QuotaUtil.VMWare.getAllSelectedHostSystem] " + bset.getName() + " - (" + vmHost.getHost() + ") is free license" )
								.toString() );
					}					
				}
			}
			else 
			{
				// get all compute resources which have sub folder and vm(s)
				
				ArrayList<ManagedEntityConfig> entityArray = new ArrayList<ManagedEntityConfig>();
				
				// The vCenter inventory is walked by folder to find the compute resources this
				// backup set touches; only their hosts are counted.
				collectComputeResources(bset, vmHost.listVms( false ), true, entityArray);

				if (entityArray != null)
				{
					for (Iterator iter = entityArray.iterator(); iter.hasNext();)
					{
						ManagedEntity crEntity = ((ManagedEntityConfig) iter.next()).getEntity2();
						
						ArrayList<HostSystem> hostSystems = vmHost.getHostSystems(crEntity);
						for (Iterator iter2 = hostSystems.iterator(); iter2.hasNext();)
						{
							HostSystem host = (HostSystem) iter2.next();
							boolean bIsFreeManagedHost = false;
							
							// If the licence check fails, the host is treated as licensed and
							// counted, so an error never drops a host from the quota.
							try
							{
								bIsFreeManagedHost = vmHost.isEsxBasicHost( host );
							}
							catch( Exception ex )
							{
								bIsFreeManagedHost = false;
								
								if (debug)
								{
									System.out.println(
												new StringBuffer()
												.append("[QuotaUtil.VMWare.getAllSelectedHostSystem." )
												.append( "isFreeManagedHost] " + bset.getName() + " - (" + vmHost.getHostPath( host ) + ") Error: " + ex.getMessage())
												.toString() );
								}
							}
							if( ! bIsFreeManagedHost )
							{
								hosts.add( host );
							}
							else
							{
								if (debug)
								{
									System.out.println(
											new StringBuffer()
											.append( "[QuotaUtil.VMWare.getAllSelectedHostSystem] " + bset.getName() + " - (" + vmHost.getHostPath( host ) + ") is free license" )
											.toString() );
								}					
							}
						}
					}
				}
			}

			for (Iterator<HostSystem> iter = hosts.iterator(); iter.hasNext();)
			{
				HostSystem host = iter.next();

				// The host UUID becomes the quota key, so the same host reached through two
				// compute resources is one item once compared by key.
				String uuid = VMHostVCenter.getHostUuid(host);
				String name = vmHost.getHostPath(host);
				String location = vmHost.getClusterPath((ManagedEntity) host);
				String type = vmHost.getDisplayLabel();

				HostQuotaElement element =
					new HostQuotaElement(uuid, name, location, type, bset.getApplicationVersion());
				elementList.add(element);
			}
		}

		return elementList;
	}

	/**
	 * Methods for counting used quota of a specific backup set
	 * @param pID Source name, which used as a query parameter for counting quota.
	 * @param bset The user's backupset.
	 * @param vmWareManager VMHostBase.
	 * @return Quota items.
	 * @throws QuotaException If any internal error occurs when counting quota value.
	 */
	private static ArrayList<QuotaItem> countQuota(String pID, BackupSet bset, VMHostBase vmWareManager) throws QuotaException
	{
		ArrayList<QuotaItem> elementList = new ArrayList();
		ArrayList tmpList = null;
		VMHostBase vmware = null;

		try
		{
			// A connection is opened only when none is supplied; only that locally created one is
			// disconnected in the finally block, never the caller's.
			if( vmWareManager == null )
			{
				vmware = VMHostBase.createHost(
					bset.getVMwareHost(),
					bset.getVMwareUsername(),
					bset.getVMwarePassword(),
					bset.getVMwarePort(),
					bset.getVMwareSSHPort(),
					new BackupSetEvent(),
					VMHostType.fromAppVersion( bset.getApplicationVersion() ) );
				
				vmWareManager = vmware;
			}
			
			if( VmUtil.isVmwareBackup( bset ) )
			{
				// The cast assumes VMHostBase.createHost returns a VMHostVCenter (or subclass such
				// as VmHostEsx) for VMware backup sets.
				tmpList = getHostSystemElements(bset, (VMHostVCenter) vmWareManager);
				for (Iterator iter = tmpList.iterator(); iter.hasNext();)
				{
					QuotaItem item = (QuotaItem) iter.next();
					if (!containsItem(elementList, item))
					{
						elementList.add(item);
					}
				}
			}
			else
			{
				// Non-VMware backup sets count as a single item keyed by the source name, whatever
				// hosts they reach.
				HostQuotaElement element =
					new HostQuotaElement(pID, vmWareManager.getDisplayLabel(), "", "", bset.getApplicationVersion());
				if (!containsItem(elementList, element))
				{
					elementList.add(element);
				}
			}
		}
		catch (Exception e)
		{
			String errorMsg = "Count quote fail.";
			if (e.getMessage() != null && !"".equals(e.getMessage()))
			{
				errorMsg += " [Reason : " + e.getMessage() + "]";
			}

			throw new QuotaException(errorMsg);
		}
		finally
		{
			if( vmware != null )
			{
				vmware.disconnect();
			}
		}

		if (debug)
		{
			Iterator iter = elementList.iterator();
			QuotaItem item = null;
			while (iter.hasNext())
			{
				item = (QuotaItem) iter.next();

				System.out.print(new StringBuffer("[").append(bset.getName()).append("]").toString());
				System.out.print(new StringBuffer(" ID: ").append(item.getKey()).toString());
				System.out.print(new StringBuffer(", Name: ").append(item.getDisplayName()).toString());
				if (item instanceof HostQuotaElement)
				{
					System.out.print(new StringBuffer(", Type: ").append(((HostQuotaElement) item).getVersion()).toString());
				}
				System.out.println("");
			}
		}

		return elementList;
	}

	// Override methods.
	/**
	 * Methods for increment and merging the counted quota elements with the
	 * existing quota.
	 * @param bset The user's backup set.
	 * @throws QuotaException If any internal error occurs when counting quota value.
	 */
	protected final void countBackupSet(BackupSet bset) throws QuotaException
	{
		ArrayList<QuotaItem> elementList = new ArrayList<QuotaItem>();
		ArrayList tempList = new ArrayList();

		// Only items not already in usedItems are appended, so counting the same backup set twice
		// does not raise usage.
		tempList = countQuota(sourceName, bset, (VMHostBase) null);

		for (Iterator iter = tempList.iterator(); iter.hasNext();)
		{
			QuotaItem item = (QuotaItem) iter.next();
			if (!containsItem( usedItems, item))
			{
				elementList.add(item);
			}
		}

		if (elementList != null)
		{
			if (debug)
			{
				System.out.println(new StringBuffer("Quota From Server: ").append(elementList.size()).toString());
			}

			if (elementList != null && elementList.size() > 0)
			{
				usedItems.addAll(elementList);
			}
		}
	}

	/**
	 * Identify whether the file is a quota file and if it is valid to be
	 * counted
	 * @param backupFile BackupFile.
	 * @return boolean.
	 */
	public final boolean isQuotaFile(BackupFile backupFile)
	{
		// This method is not need to handle. neither implements it.
		throw new RuntimeException("[QuotaUtil.VMWare] isQuotaElement() is not supported");
	}

	/**
	 * Methods for collecting the used quota items of the backup set
	 * @param bset Backup set.
	 * @return Used quota item.
	 * @throws QuotaException If any internal error occurs when counting quota value.
	 */
	public final ArrayList<QuotaItem> collectUsedQuota(BackupSet bset) throws QuotaException
	{
		// Opens and closes a fresh host connection on every call.
		return countQuota(sourceName, bset, (VMHostBase) null);
	}

	/**
	 * Methods for getting the UCL quota element of the backup file
	 * @param backupFile BackupFile.
	 * @return This item is not need to handle. neither implements it.
	 */
	public final QuotaItem toQuotaItem(RestoreFile backupFile)
	{
		// This method is not need to handle. neither implements it.
		throw new RuntimeException("[QuotaUtil.VMWare] getElementNameToAdd() is not supported");
	}

	/**
	 * Does nothing for VMware backup sets.
	 * @param event The backup set event.
	 */
	public final void logQuotaEvent(BackupSetEvent event)
	{}

	/**
	 * Ovrride clone method for duplicating this object.
	 * @return A duplicate object.
	 */
	public final Object clone()
	{
		return duplicate();
	}
}
