package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.rset.file.SetDescriptor;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.alrero.backup.LicenseManager2;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Contains quota-related logic, providing subclasses some methods to override
 */
public abstract class AbstractQuota
{
	public static final boolean debug = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.obc.core.profile.QuotaUtil.debug"));
	protected ProjectInfo projectInfo;	// bs project info
	protected String type = "";			// bs type
	protected String setId = "";		// bs id
	protected int quota;				// total file/mailbox allowed to be backed up
	protected ArrayList<QuotaItem> usedItems = new ArrayList<QuotaItem>();	// used file/mailbox
	protected ObcRes resource = ProjectInfo.getResource();
	protected boolean unlimited = false;

	public AbstractQuota(final ProjectInfo pinfo, final String sType, final String sId)
	{
		projectInfo = pinfo;
		type = sType;
		setId = sId;
	}

	/**
	 * Check if the folder is traversed when counting the used quota
	 * @param file
	 * @return true by default
	 */
	protected boolean isCountable( BackupFile file )
	{
		return true;
	}
	
	/**
	 * Check if the file counts as one item of the quota
	 * @param file
	 * @return <b>True</b> if the file is a quota item, <b>False</b> for otherwise
	 */
	public abstract boolean isQuotaFile( BackupFile file );

	public abstract void logQuotaEvent(BackupSetEvent event);

	/**
	 * Method get all the items<br>
	 * for File/Mailbox List, it will get all the files / mailbox user to be backed up<br>
	 * for other Backup items, it will get all the items for consuming quota
	 * @param bs
	 * @return the items
	 * @throws QuotaException 
	 */
	public abstract ArrayList<QuotaItem> collectUsedQuota( BackupSet bs ) throws QuotaException;

	/**
	 * Counts the items already backed up by the other backup sets of the same type
	 * @throws QuotaException 
	 */
	public final void refreshUsedQuota() throws QuotaException
	{
		if( debug )System.out.println( "getUsedQuotaFromServer" );
		Collection<BackupSet> cSet = LicenseManager2.filterBackupSets( projectInfo.getProfile().getBackupSets() );
		if( cSet != null )
		{
			for( BackupSet bs: cSet )
			{
				// filter by different set
				// filter by same type
				String sId = bs.getID();
				String sType = bs.getType();
				if( !sId.equalsIgnoreCase( setId ) && sType.equals( type ))
				{
					countBackupSet( bs );
				}
			}
		}
		if( debug )
		{
			System.out.println( "Quota Used = " + usedItems.size() );
			for ( QuotaItem item : usedItems )
			{
			
				System.out.println( "Already uploaded path: " + (( "".equals( item.getDisplayName() )? item.getKey() : item.getDisplayName()) ));
			}
		}
	}
	
	protected void countBackupSet(BackupSet bs)
			throws QuotaException
	{
		try
		{	
			ArrayList<AbstractDestination> listDestinations = bs.getDestinationSettings().getDestinations();
			if (listDestinations != null && listDestinations.size() > 0)
			{
				for (AbstractDestination destination : listDestinations)
				{
					// Create Restore
					SetDescriptor descriptor = new SetDescriptor(bs, null);
					RestoreSet restoresets = new RestoreSet(projectInfo, descriptor, destination.getId());
					try
					{
						restoresets.setBackupJob("Current");
						countRestorePath( restoresets, "" );
					}
					finally
					{
						try
						{
							restoresets.destroyCloudRemoteBDB();
						}
						catch(Throwable t)
						{
							t.printStackTrace();
						}
					}
				}
			}
		}
		catch ( Exception e )
		{
			String message = "Count quote fail.";
			if( e.getMessage() != null && !"".equals( e.getMessage()))
			{
				message += " [Reason : " + e.getMessage() + "]";
			}
			throw new QuotaException( message );
		}
	}

	/**
	 * @param restoresets
	 * @param path
	 */
	private void countRestorePath( RestoreSet restoresets, String path )
	{
		Collection<RestoreFile> list = restoresets.getCloudRestoreListUtil().list(restoresets, path, path, "", "");
		for(RestoreFile file : list)
		{
			if( debug )System.out.println( "Listing Path: " + file.getFullPath() + "[" + restoresets.getName() + "]"  );
			
			if( isQuotaFile( file ))
			{
				QuotaItem item = toQuotaItem( file );
				if( item != null )
				{
					if( !containsItem( usedItems, item ) )
					{
						if( debug )System.out.println( "Add uploaded item: " + (( "".equals( item.getDisplayName() )? item.getKey() : item.getDisplayName()) ) + "[" + restoresets.getName() + "]" );
						usedItems.add( item );
					}
				}
			}
			else if( file.isDir() && isCountable( file ) )
			{
				countRestorePath( restoresets, file.getFullPath() );
			}
		}
	}
	
	/**
	 * Method to parse a restore file into quota item
	 * @param file
	 * @return the quota item
	 */
	public QuotaItem toQuotaItem( RestoreFile file )
	{
		return new QuotaItem( file.getName(), file.getDisplayName());
	}

	/**
	 * Returns the collected item list.
	 *
	 * @return the used items
	 */
	public final ArrayList<QuotaItem> getUsedItems()
	{
		if( debug )System.out.println( "Total Used Quota : " + this.usedItems.size() );
		return usedItems;
	}

	/**
	 * Gives the remaining quota
	 * @return return the remaining number of items to be backed up
	 */
	public final int getRemainingQuota()
	{
		return quota - getUsedItems().size();
	}

	public static boolean containsItem( ArrayList<QuotaItem> items, QuotaItem item )
	{
		if ( items != null )
		{
			for ( QuotaItem tempItem : items )
			{
				if ( tempItem.equals( item ) )
				{
					return true;
				}
			}
		}
		return false;
	}
}
