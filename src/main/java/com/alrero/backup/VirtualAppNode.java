/*
 * Captures a vSphere virtual app for backup and rebuilds it on restore. applyConfig snapshots the
 * live vApp's resource allocation, vApp configuration and parent folder into three wrappers.
 * writeTo streams them after the base-class data, and readConfig reads them back in the same order
 * and registers them in specs. On restore, isSynced creates the vApp inside the referenced
 * resource pool and folder, and applyEntity, through applyVAppConfig, pushes the saved
 * configuration onto a vApp as remove, edit and add array updates. getChildren walks nested pools,
 * vApps and virtual machines, and computeState folds their power states into one status.
 */
package com.alrero.backup;

import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.ArrayUpdateSpec;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.VAppConfigSpec;
import com.vmware.vim25.VAppEntityConfigInfo;
import com.vmware.vim25.VAppOvfSectionInfo;
import com.vmware.vim25.VAppOvfSectionSpec;
import com.vmware.vim25.VAppProductInfo;
import com.vmware.vim25.VAppProductSpec;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

/**
 * configNode, vappConfigNode and folderNode stay null until applyConfig or readConfig fills them,
 * so every method that uses them needs one of those two to have run first.
 */
public final
class VirtualAppNode extends ManagedEntityConfig
{

	private static final VmwareObjectType	nodeType	= VmwareObjectType.VirtualApp;

	/**
	 * Saved resource allocation; its checksum() yields the ResourceConfigSpec used both to create
	 * the vApp and for updateConfig.
	 */
	private ResourceConfigSpecWrapper		configNode	= null;

	/**
	 * Saved vApp configuration; its checksum() yields the VAppConfigSpec whose fields are copied
	 * into updates.
	 */
	private VAppConfigSerializer			vappConfigNode = null;

	/**
	 * Link to the parent folder; its checksum() gives the folder entity, or null when no readable
	 * parent folder was found, which turns off the folder checks in filterEntity,
	 * findExistingEntity and existsOnServer.
	 */
	private InventoryLink					folderNode	= null;

	/**
	 * Live vApp, set by the private constructor, by isSynced after creation and by
	 * applyVAppConfig; getEntity2 and getManagedObject return it as is, so they give null until
	 * one of those has run.
	 */
	private VirtualApp						vapp		= null;

	private
	VirtualAppNode(VmInventoryHelper helper_, VirtualApp entity_, VMHostInfo configMap_)
	{
		// Placeholder type, checksums, label and path are passed so that vapp can be assigned
		// before initialize runs with the config map.
		this(helper_, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);

		this.vapp = entity_;

		initialize(configMap_);
	}

	VirtualAppNode(VmInventoryHelper helper_, short type_, int check_, int child_, String label_,
		byte[] pathBuf_)
	{
		super(helper_, type_, check_, child_, label_, pathBuf_);
	}

	public static
	VirtualAppNode create(VmInventoryHelper helper_, VirtualApp entity_, VMHostInfo configMap_)
	{
		// A missing helper or entity yields null rather than an exception; getChildren and
		// matchesEntity pass the result on and skip or compare it as such.
		if(helper_ == null || entity_ == null)
			return null;

		return new VirtualAppNode(helper_, entity_, configMap_);
	}

	@Override
	public final
	VmwareObjectType getEntityType()
	{
		return nodeType;
	}

	@Override
	public final
	String getParentName()
	{
		return InventoryType.VApp.toString();
	}

	@Override
	public final
	String getSearchPath()
	{
		return "VirtualApp";
	}

	@Override
	public final
	ManagedEntity filterEntity(ManagedEntity entity_)
	{
		if(entity_ == null || entity_ instanceof VirtualApp == false)
			return null;

		// without a containing folder the entity is accepted as is
		if(folderNode.checksum() == null)
			return super.filterEntity(entity_);

		// When a folder is known, the vApp is accepted only if a direct child with this node's
		// display name exists in that folder; a lookup that throws counts as absent.
		if(applyAlarms(folderNode.checksum()) != null)
			return super.filterEntity(entity_);

		return null;
	}

	@Override
	protected final
	ManagedEntity findExistingEntity()
	{
		ManagedEntity result = super.findExistingEntity();

		if(result != null)
			return result;

		// Falls back to looking up the display name among the children of the saved folder, so a
		// vApp that the base lookup misses can still be found by folder and name.
		return applyAlarms(folderNode.checksum());
	}

	private ManagedEntity applyAlarms(ManagedEntity parent_)
	{
		ManagedEntity result;
		try
		{
			// SearchIndex.findChild searches only the direct children of parent_ by name; any
			// exception is turned into a null result.
			result = getServiceInstance().getSearchIndex().findChild(parent_, getDisplayName());
		}
		catch(Exception error_)
		{
			result = null;
		}

		return result;
	}

	@Override
	public final
	boolean matchesEntity(ManagedEntity entity_)
	{
		if(entity_ instanceof VirtualApp == false)
			return false;

		try
		{
			// This node's settings are stored into a fresh config map so that the node built from
			// entity_ is created under the same settings; the two are then compared by checksum,
			// and any exception means no match.
			VMHostInfo configMap_ = VMHostInfo.create();
			storeTo(configMap_);

			// create an equal node from 'entity_'
			VirtualAppNode backup_ = VirtualAppNode.create(getHelper(), (VirtualApp) entity_,
				configMap_);

			return equals(backup_);
		}
		catch(Exception error_)
		{
		}

		return false;
	}

	@Override
	protected final
	ArrayList<ManagedEntityConfig> getChildren(boolean recursive_)
	{
		if(vapp == null)
			return null;

		ArrayList<ManagedEntityConfig> result = new ArrayList<ManagedEntityConfig>();

		int i;
		VMHostInfo vmConfig;
		(vmConfig = VMHostInfo.create()).setEnabled(recursive_);

		// One config map is shared by every child; recursive_ sets its enabled flag, and
		// applyMappings applies this node's include and exclude filters for the vApp.
		getHelper().applyMappings(vmConfig, includeFilters, excludeFilters, vapp);
		try
		{
			ResourcePool pools_[] = vapp.getResourcePools();
			i = 0;
			while(pools_ != null && i < pools_.length)
			{
				// The shared map's text is cleared before each child so that nothing set while
				// building the previous child carries over.
				vmConfig.setText(null);
				ManagedEntityConfig node = null;
				// Nested vApps are also resource pools, so they are told apart here and get their
				// own VirtualAppNode, while plain pools become ResourcePoolSpec nodes.
				if(pools_[i] instanceof VirtualApp)
					node = VirtualAppNode.create(getHelper(), (VirtualApp) pools_[i], vmConfig);
				else
					node = ResourcePoolSpec.create(getHelper(), pools_[i], vmConfig);
				i++;

				if(node != null)
					node.collectEntries(result, recursive_);
			}
			VirtualMachine vms_[] = vapp.getVMs();
			i = 0;
			while(vms_ != null && i < vms_.length)
			{
				vmConfig.setText(null);
				ManagedEntityConfig node = null;
				if((node = VmConfig.create(getHelper(), vms_[i], vmConfig, true)) != null)
					node.collectEntries(result, recursive_);
				i++;
			}
		}
		catch(Exception error_)
		{
			// On any failure the partial list is discarded, so the caller gets null, the same
			// result as for a vApp with no children.
			logListError(error_, "");
			result.clear();
		}

		return result.size() > 0 ? result : null;
	}

	@Override
	public final
	boolean isSynced()
	{
		// A missing folder link is recovered first and the folder re-read, so the new vApp is
		// placed in the restored folder.
		ManagedEntity folder_ = folderNode.checksum();

		if(folderNode.isMissing())
		{
			folderNode.recoverFolder();
			folder_ = folderNode.checksum();
		}

		// Only a ResourcePool parent can host createVApp; any other parent, or none, leaves
		// nothing created and returns false.
		ManagedEntity parent_ = getReferenceEntity();
		if(parent_ != null && parent_ instanceof ResourcePool)
		{
			try
			{
				// The vApp is created with the saved resource allocation but an empty
				// VAppConfigSpec; the saved vApp settings are applied separately by
				// applyVAppConfig. A null folder is passed on as null.
				vapp = ((ResourcePool) parent_).createVApp(getDisplayName(), configNode.checksum(),
					new VAppConfigSpec(), (Folder)folder_);
			}
			catch(Exception error_){
				logCreateError(error_, "");
				return false;
			}

			return vapp != null;
		}

		return false;
	}

	/**
	 * Returns the index of the first remove spec whose remove key equals key_, or -1; a null key
	 * never matches. Entries already turned into edits are skipped, so a key repeated in the
	 * source matches only once and its second copy becomes an add. For example, with removes for
	 * keys 3 and 5, key 5 gives 1.
	 */
	private static int findRemoved(ArrayList<? extends ArrayUpdateSpec> list_, Object key_)
	{
		for(int j = 0; j < list_.size(); j++)
			if(key_ != null && list_.get(j).getOperation() == ArrayUpdateOperation.remove
				&& key_.equals(list_.get(j).getRemoveKey()))
				return j;
		return -1;
	}

	/**
	 * Points this node at vapp_ and, when replace_ is set, rewrites the vApp's settings and
	 * resource allocation from the saved copies. Returns false only for a null vapp_; server
	 * errors are logged and still yield true. callBack_ runs super.isUpToDate() only if every
	 * update before it succeeded.
	 */
	private boolean applyVAppConfig(VirtualApp vapp_, boolean replace_, boolean callBack_)
	{
		int i;

		if(vapp_ == null)
			return false;

		// make this entity equivalent to the given one
		vapp = vapp_;

		try
		{
			if(replace_ == true)
			{
				VAppConfigSpec src_ = vappConfigNode.checksum();
				VirtualApp dst_ = vapp;

				VAppConfigSpec vspec_ = src_ == null ? null : new VAppConfigSpec();
				if(vspec_ != null)
				{
					vspec_.setAnnotation(src_.getAnnotation());
					if(dst_ != null)
						vspec_.setEntityConfig(src_.getEntityConfig());
					vspec_.setInstanceUuid(src_.getInstanceUuid());
					vspec_.setManagedBy(src_.getManagedBy());
					vspec_.setEula(src_.getEula());
					vspec_.setInstallBootRequired(src_.getInstallBootRequired());
					vspec_.setInstallBootStopDelay(src_.getInstallBootStopDelay());
					vspec_.setIpAssignment(src_.getIpAssignment());
					// This pads the source's IP assignment after vspec_ already holds it, so the
					// spec sent to the server sees the padded one-element arrays, not null. A
					// config with no IP assignment skips the padding.
					if(src_.getIpAssignment() != null && src_.getIpAssignment().getSupportedAllocationScheme() == null)
					{
						String list_[] = new String[1];
						list_[0] = "";
						src_.getIpAssignment().setSupportedAllocationScheme(list_);
					}
					if(src_.getIpAssignment() != null && src_.getIpAssignment().getSupportedIpProtocol() == null)
					{
						String list_[] = new String[1];
						list_[0] = "";
						src_.getIpAssignment().setSupportedIpProtocol(list_);
					}
					vspec_.setOvfEnvironmentTransport(src_.getOvfEnvironmentTransport());

					VAppOvfSectionSpec ox_[] = null;
					ArrayList<VAppOvfSectionSpec> o_ = new ArrayList<VAppOvfSectionSpec>();
					if(dst_ != null)
						// STEP#1: remove all member 'ovfSection' entries
						if(dst_.getVAppConfig().getOvfSection() != null)
						{
							VAppOvfSectionInfo nfo_[] = dst_.getVAppConfig().getOvfSection();
							for(i = 0; i < nfo_.length; i++)
							{
								VAppOvfSectionSpec spec_ = new VAppOvfSectionSpec();
								spec_.setInfo(nfo_[i]);
								spec_.setRemoveKey(nfo_[i].getKey());
								spec_.setOperation(ArrayUpdateOperation.remove);
								o_.add(spec_);
							}
						}
					// Worked example: existing keys 1 and 2 with source keys 2 and 3 give remove
					// 1, edit 2 with the source info, add 3, so afterwards the vApp holds exactly
					// the source entries.
					if((ox_ = src_.getOvfSection()) != null && ox_.length > 0)
					{
						// STEP#2: re-declare ALL of these entries
						for(i = 0; i < ox_.length; i++)
						{
							// Existing entries are matched to source entries by key: a source
							// section whose key is being removed turns that remove spec into an
							// edit, other source entries become adds, and unmatched existing
							// entries stay removes.
							int k_ = findRemoved(o_, ox_[i].getInfo().getKey());
							if(k_ >= 0)
							{
								o_.get(k_).setInfo(ox_[i].getInfo());
								o_.get(k_).setOperation(ArrayUpdateOperation.edit);
							}
							else
							{
								// The source spec objects from vappConfigNode are reused, so their
								// operation field is changed in place.
								ox_[i].setOperation(ArrayUpdateOperation.add);
								o_.add(ox_[i]);
							}
						}
					}

					// An empty list becomes null, so the spec carries no ovfSection update at all;
					// products and properties below are handled the same way.
					if(o_.size() > 0)
						ox_ = o_.toArray(new VAppOvfSectionSpec[o_.size()]);
					else
						ox_ = null;
					vspec_.setOvfSection(ox_);

					VAppProductSpec px_[] = null;
					ArrayList<VAppProductSpec> p_ = new ArrayList<VAppProductSpec>();
					if(dst_ != null)
						// STEP#1: remove all member 'product' entries
						if(dst_.getVAppConfig().getProduct() != null)
						{
							VAppProductInfo nfo_[] = dst_.getVAppConfig().getProduct();
							for(i = 0; i < nfo_.length; i++)
							{
								VAppProductSpec spec_ = new VAppProductSpec();
								spec_.setInfo(nfo_[i]);
								spec_.setRemoveKey(nfo_[i].getKey());
								spec_.setOperation(ArrayUpdateOperation.remove);
								p_.add(spec_);
							}
						}
					if((px_ = src_.getProduct()) != null && px_.length > 0)
					{
						// STEP#2: re-declare ALL of these entries
						for(i = 0; i < px_.length; i++)
						{
							// Same key matching as the OVF sections: an edit keeps the remove
							// key of the existing product with that key while taking the source
							// info.
							int k_ = findRemoved(p_, px_[i].getInfo().getKey());
							if(k_ >= 0)
							{
								p_.get(k_).setInfo(px_[i].getInfo());
								p_.get(k_).setOperation(ArrayUpdateOperation.edit);
							}
							else
							{
								p_.add(px_[i]);
								px_[i].setOperation(ArrayUpdateOperation.add);
							}
						}
					}

					if(p_.size() > 0)
						px_ = p_.toArray(new VAppProductSpec[p_.size()]);
					else
						px_ = null;
					vspec_.setProduct(px_);

					VAppPropertySpec sx_[] = null;
					ArrayList<VAppPropertySpec> s_ = new ArrayList<VAppPropertySpec>();
					if(dst_ != null)
						// STEP#1: remove all member 'property' entries
						if(dst_.getVAppConfig().getProperty() != null)
						{
							VAppPropertyInfo nfo_[] = dst_.getVAppConfig().getProperty();
							for(i = 0; i < nfo_.length; i++)
							{
								VAppPropertySpec spec_ = new VAppPropertySpec();
								spec_.setInfo(nfo_[i]);
								spec_.setRemoveKey(nfo_[i].getKey());
								spec_.setOperation(ArrayUpdateOperation.remove);
								s_.add(spec_);
							}
						}
					if((sx_ = src_.getProperty()) != null && sx_.length > 0)
					{
						// STEP#2: re-declare ALL of these properties
						for(i = 0; i < sx_.length; i++)
						{
							// Same key matching as the OVF sections and products; leftover
							// existing properties keep their remove operation.
							int k_ = findRemoved(s_, sx_[i].getInfo().getKey());
							if(k_ >= 0)
							{
								s_.get(k_).setInfo(sx_[i].getInfo());
								s_.get(k_).setOperation(ArrayUpdateOperation.edit);
							}
							else
							{
								sx_[i].setOperation(ArrayUpdateOperation.add);
								s_.add(sx_[i]);
							}
						}
					}

					if(s_.size() > 0)
						sx_ = s_.toArray(new VAppPropertySpec[s_.size()]);
					else
						sx_ = null;
					vspec_.setProperty(sx_);
				}

				{
					// caveat: if any entry refers to a missing entity, the
					// whole entity config list is dropped
					boolean failNodes_ = false;
					VAppEntityConfigInfo configs_[] = null;
					ManagedEntity node_ = null;
					InventoryNavigator navigator_ = new InventoryNavigator(vapp);
					if((configs_ = vspec_.getEntityConfig()) != null)
						for(VAppEntityConfigInfo nfo_ : configs_)
						{
							// Each entry's tag is looked up by name below the vApp, first as a
							// vApp and then as a virtual machine, and the entry's key is rewritten
							// to the reference of the object found there.
							node_ = navigator_.searchManagedEntity("VirtualApp", nfo_.getTag());
							if(node_ == null)
								node_ = navigator_.searchManagedEntity("VirtualMachine",
									nfo_.getTag());
							if(node_ == null)
							{
								failNodes_ = true;
								break;
							}
							nfo_.setKey(node_.getMOR());
						}
					if(failNodes_)
						vspec_.setEntityConfig(null);
				}

				// The vApp settings are sent before the resource allocation, so an exception here
				// skips both the resource update and the callback.
				vapp.updateVAppConfig(vspec_);

				{
					ResourceConfigSpec rspec_ = configNode.checksum();

					// Entity and change version are taken from the live config, so the saved
					// allocation is applied to this vApp at its current version; updateConfig also
					// sets the name to the saved display name.
					rspec_.setEntity(vapp.getConfig().getEntity());
					rspec_.setChangeVersion(vapp.getConfig().getChangeVersion());

					vapp.updateConfig(getDisplayName(), rspec_);
				}
			}

			if(callBack_)
				super.isUpToDate();
		}
		catch(Exception error_)
		{
			logConfigError(error_, "");
		}

		return true;
	}

	@Override
	public final boolean isRequired()
	{
		return true;
	}

	@Override
	public final void applyConfig()
	{
		// do super-class first
		super.applyConfig();

		// Both wrappers are built from the live vApp, so vapp must already be set. The folder link
		// starts empty and gets the parent folder only if resolving its name succeeds.
		configNode = new ResourceConfigSpecWrapper(getHelper(), vapp.getConfig());
		vappConfigNode = new VAppConfigSerializer(getHelper(), vapp.getVAppConfig());
		folderNode = new InventoryLink(getHelper(), (ManagedEntity) null);
		Folder folder_ = null;
		try
		{
			folder_ = vapp.getParentFolder();
			// getEntityName is called only to confirm that the folder can be read; if it throws,
			// the link is left without a folder.
			getHelper().getEntityName(folder_);
		}
		catch(Exception error_)
		{
			folder_ = null;
		}
		// update reference
		folderNode.setEntity(folder_);
	}

	@Override
	public final void writeTo(DataOutput output_)
	{
		// The three wrappers follow the base data in the fixed order resource config, vApp config,
		// folder, and readConfig must read them in that same order.
		super.writeTo(output_);

		// specialized attributes
		configNode.writeTo(output_);
		vappConfigNode.writeTo(output_);
		folderNode.writeTo(output_);
	}

	@Override
	public final void readConfig(DataInput input_)
	{
		// Each wrapper starts empty, is filled from the stream in writeTo's order and is
		// registered in specs at the index noted beside it.
		super.readConfig(input_);

		configNode = new ResourceConfigSpecWrapper(getHelper(), null);
		configNode.readFrom(input_);
		specs.add(configNode); // 0
		vappConfigNode = new VAppConfigSerializer(getHelper(), null);
		vappConfigNode.read(input_);
		specs.add(vappConfigNode); // 1
		folderNode = new InventoryLink(getHelper(), (ManagedEntity) null);
		folderNode.readFrom(input_);
		specs.add(folderNode); // 2
	}

	/**
	 * Folds power states into one status, with Running taking precedence over Suspended and
	 * Suspended over Stopped. A powered-on VM returns Running at once, a suspended one records
	 * Suspended, and any other or null VM leaves the result unchanged. Child pools and vApps are
	 * checked recursively in the same way. Example: VMs that are off and suspended, plus a child
	 * pool holding a running VM, give Running. Any exception returns the status reached so far.
	 */
	private EntityStatus computeState(ResourcePool pool_)
	{
		int i;

		EntityStatus result = EntityStatus.Stopped;

		if(vapp == null)
			return result;

		try
		{
			VirtualMachine vms_[] = pool_.getVMs();
			i = 0;
			while(vms_ != null && i < vms_.length)
			{
				// sample one virtual-machine's status
				VirtualMachine vm_;
				EntityStatus state = EntityStatus.PowerOff;
				if((vm_ = vms_[i]) != null)
				{
					VirtualMachinePowerState p = vm_.getRuntime().getPowerState();
					if(p == VirtualMachinePowerState.poweredOn)
						state = EntityStatus.PowerOn;
					else
						if(p == VirtualMachinePowerState.poweredOff)
							state = EntityStatus.PowerOff;
						else
							if(p == VirtualMachinePowerState.suspended)
								state = EntityStatus.Suspended;
				}

				// choose which one to save
				if(state == EntityStatus.PowerOn)
					return EntityStatus.Running;
				else
					if(state == EntityStatus.Suspended)
						result = EntityStatus.Suspended;

				i++;
			}

			ResourcePool pools_[] = pool_.getResourcePools();
			i = 0;
			while(pools_ != null && i < pools_.length)
			{
				// delegate the work to subnodes
				EntityStatus state = computeState(pools_[i]);

				// choose which one to save
				if(state == EntityStatus.Running)
				{
					result = state;
					break;
				}
				else
					if(state == EntityStatus.Suspended)
						result = state;

				i++;
			}

			return result;
		}
		catch(Exception error_)
		{
		}

		return result;
	}

	@Override
	public final EntityStatus getPermissionLevel()
	{
		// A VirtualApp is itself a ResourcePool, so the vApp is the root of the walk.
		return computeState(vapp);
	}

	@Override
	public final boolean equals(Object obj_)
	{
		if(obj_ == null)
			return false;
		if(obj_ instanceof VirtualAppNode == false)
			return false;

		VirtualAppNode entity_ = (VirtualAppNode) obj_;

		// Equality rests only on the getChecksum() values of the two nodes, and matchesEntity
		// relies on this comparison.
		if(getChecksum() == entity_.getChecksum())
			return true;

		return false;
	}

	@Override
	public final boolean existsOnServer()
	{
		boolean exists_ = super.existsOnServer();
		// With a saved folder the base check is not enough: the vApp must also be found at the
		// path that the folder link builds from the display name.
		if(exists_ == false || folderNode.checksum() == null)
			return exists_;

		ManagedEntity ws_ = getHelper().findEntityByPath(folderNode.resolvePath(getDisplayName()));

		return ws_ != null;
	}

	@Override
	public final boolean applyEntity(ManagedEntity entity_, boolean replace_, boolean callBack_)
	{
		// The cast throws for any entity that is not a VirtualApp, and this method does not catch
		// that exception.
		return applyVAppConfig((VirtualApp) entity_, replace_, callBack_);
	}

	@Override
	public final ManagedEntity getEntity2()
	{
		return vapp;
	}

	@Override
	public final ExtensibleManagedObject getManagedObject()
	{
		return vapp;
	}

};
