/*
 * Records a vSphere distributed virtual switch and rebuilds it later. applyConfig captures the
 * live switch in dvSwitch as a config record, a capability record, network resource pools, uplink
 * port-group links and the product version. writeTo and readConfig move those parts to and from a
 * stream in the same order, and readConfig also registers each part in specs. isSynced creates a
 * new switch in the reference Folder from the stored parts and reconciles its resource pools,
 * while reconfigure applies the stored config to an existing switch. copySpec builds the vSphere
 * spec that both paths send.
 */
package com.alrero.backup;

import com.vmware.vim25.DVSCapability;
import com.vmware.vim25.DVSConfigSpec;
import com.vmware.vim25.DVSCreateSpec;
import com.vmware.vim25.DVSNetworkResourcePool;
import com.vmware.vim25.DVSNetworkResourcePoolConfigSpec;
import com.vmware.vim25.DistributedVirtualSwitchHostMember;
import com.vmware.vim25.DistributedVirtualSwitchHostMemberConfigSpec;
import com.vmware.vim25.DistributedVirtualSwitchProductSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.VMwareDVSConfigInfo;
import com.vmware.vim25.VMwareDVSConfigSpec;
import com.vmware.vim25.VMwareDVSPvlanConfigSpec;
import com.vmware.vim25.VMwareDVSPvlanMapEntry;
import com.vmware.vim25.VMwareDVSVspanConfigSpec;
import com.vmware.vim25.VMwareVspanSession;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class DistributedSwitchEntity extends ManagedEntityConfig
{
	/**
	 * Entity type reported by getEntityType for every instance of this class.
	 */
	private static final VmwareObjectType TYPE =VmwareObjectType.DistributedVirtualSwitch;

	/**
	 * The next five fields are filled either by applyConfig from the live switch or by readConfig
	 * from a stream; writeTo dereferences config and capability, so one of those must have run
	 * first.
	 */
	private SwitchConfig config=null;
	private DvsCapabilityRecord capability=null;
	private NetworkResourcePoolEntry[] resourcePools=null;
	private InventoryLink[] uplinkPortgroups=null;
	private String version3=null;
	/**
	 * Live switch. The private constructor, reconfigure and isSynced (after it creates a switch)
	 * set it; applyConfig, getChildren and copySpec read it.
	 */
	private DistributedVirtualSwitch dvSwitch=null;

	/**
	 * Placeholder values go to the stream constructor. The live switch is stored before
	 * initialize(parentPath) runs, so dvSwitch is already set during initialization.
	 */
	private DistributedSwitchEntity(VmInventoryHelper helper, DistributedVirtualSwitch dvs, VMHostInfo parentPath){
		this(helper, (short)0, (int)0, (int)0, "<INIT>", EMPTY_BYTES);

		dvSwitch=dvs;
		initialize(parentPath);
	}

	DistributedSwitchEntity(VmInventoryHelper helper, short option, int sizeof, int position, String parentPath, byte[] data){
		super(helper, option, sizeof, position, parentPath, data);
	}

	/**
	 * Returns null rather than throwing when helper or dvs is null; parentPath is passed through
	 * unchecked.
	 */
	public static DistributedSwitchEntity create(VmInventoryHelper helper, DistributedVirtualSwitch dvs, VMHostInfo parentPath){
		return (helper==null || dvs==null?null:new DistributedSwitchEntity(helper, dvs, parentPath));
	}

	@Override
	public final VmwareObjectType getEntityType(){
		return TYPE;
	}

	@Override
	public final ManagedEntity filterEntity(ManagedEntity dvSwitch){
		// Only distributed switches reach the superclass filter; anything else, including null, is
		// rejected with null.
		return (dvSwitch==null || !(dvSwitch instanceof DistributedVirtualSwitch)?null:super.filterEntity(dvSwitch));
	}

	@Override
	public final String getParentName(){
		return InventoryType.DistributedSwitch.toString();
	}

	@Override
	public final String getSearchPath(){
		return "DistributedVirtualSwitch";
	}

	@Override
	public final boolean matchesEntity(ManagedEntity dvSwitch){
		// Builds a second entity from the candidate switch, using a host path copied from this one
		// by storeTo, and compares the two with equals, that is, by checksum. Any exception, or a
		// non-switch argument, gives false.
		if (dvSwitch instanceof DistributedVirtualSwitch){
			try{
				VMHostInfo hostPath=VMHostInfo.create();

				storeTo(hostPath);

				return equals(create(getHelper(), (DistributedVirtualSwitch)dvSwitch, hostPath));
			}catch (Exception e){
			}
		}

		return false;
	}

	@Override
	protected final ArrayList<ManagedEntityConfig> getChildren(boolean force){
		if (dvSwitch==null)
			return null;

		ArrayList<ManagedEntityConfig> entries=new ArrayList<ManagedEntityConfig>();
		DistributedVirtualPortgroup[] portgroups=null;
		VMHostInfo hostPath=VMHostInfo.create();

		// A single host path is shared by every port group below; force is applied to it once,
		// before the mappings.
		hostPath.setEnabled(force);
		getHelper().applyMappings(hostPath, includeFilters, excludeFilters, dvSwitch);
		try{
			if ((portgroups=dvSwitch.getPortgroup())==null)
				return null;

			for (DistributedVirtualPortgroup portgroup : portgroups){
				// Clears the text left on the shared host path by the previous port group before
				// the next child is created.
				hostPath.setText(null);

				PortGroupEntity config=PortGroupEntity.create(getHelper(), portgroup, hostPath);

				if (config!=null)
					config.collectEntries(entries, force);
			}
		}catch (Exception e){
			logListError(e, "");

			// On failure the partial list is dropped, so the method returns null rather than an
			// incomplete set of children.
			entries.clear();
		}

		return (entries.size()>0?entries:null);
	}

	@Override
	public final boolean isSynced(){
		ManagedEntity entity=getReferenceEntity();
		DVSConfigSpec configSpec=null;

		if (entity==null || !(entity instanceof Folder))
			return false;

		try{
			configSpec=config.checksum();
			// isCopy false leaves out the default port config and the VSPAN operations when
			// building the create spec.
			configSpec=copySpec(configSpec, dvSwitch, false);
			configSpec.setName(getDisplayName());

			DVSCapability capability=this.capability.checksum();
			DistributedVirtualSwitchProductSpec productInfo=config.getProductSpec();
			DVSCreateSpec dvsCreateSpec=new DVSCreateSpec();

			dvsCreateSpec.setCapability(capability);
			dvsCreateSpec.setConfigSpec(configSpec);
			dvsCreateSpec.setProductInfo(productInfo);

			Task task=((Folder)entity).createDVS_Task(dvsCreateSpec);

			if (!VmInventoryHelper.waitForTask(task)){
				logCreateError(task.getTaskInfo().error.fault, "");

				return false;
			}

			// The create task's result is the new switch's reference; it replaces dvSwitch, so
			// later calls work on the newly created switch.
			ManagedObjectReference result=(ManagedObjectReference)task.getTaskInfo().getResult();
			dvSwitch=(DistributedVirtualSwitch)MorUtil.createExactManagedEntity(getServiceInstance().getServerConnection(), result);

			// remove the port groups created along with the new switch
			DistributedVirtualPortgroup[] portgroups=dvSwitch.getPortgroup();

			// A failure to destroy one port group is logged and the loop moves on to the next
			// group.
			for (DistributedVirtualPortgroup portgroup : portgroups){
				try{
					Task t=portgroup.destroy_Task();

					VmInventoryHelper.waitForTask(t);
				}catch (Exception e){
					logCreateError(e, "del DistributedVirtualPortgroup: \""+VmInventoryHelper.getEntityName(portgroup)+"\" fail");
				}
			}

			// Splits the stored pools by key against the new switch's pools. A stored pool whose
			// key matches takes the live configVersion and is updated; any other is added. With
			// live keys A,B and stored A,C: A is updated, C is created, and B is removed by the
			// loop below.
			DVSNetworkResourcePool[] resourcePool=dvSwitch.getNetworkResourcePool();
			ArrayList<DVSNetworkResourcePoolConfigSpec> update=new ArrayList<DVSNetworkResourcePoolConfigSpec>();
			ArrayList<DVSNetworkResourcePoolConfigSpec> create=new ArrayList<DVSNetworkResourcePoolConfigSpec>();

			if (resourcePools!=null && resourcePools.length>0){
				for (int i=0; i<resourcePools.length; i++){
					DVSNetworkResourcePoolConfigSpec poolSpec=resourcePools[i].checksum();

					if (resourcePool!=null){
						for (int j=0; j<resourcePool.length; j++){
							if (resourcePool[j].getKey().equals(poolSpec.getKey())){
								poolSpec.setConfigVersion(resourcePool[j].getConfigVersion());

								update.add(poolSpec);
								poolSpec=null;
								break;
							}
						}
					}

					if (poolSpec!=null)
						create.add(poolSpec);
				}
			}

			if (update.size()>0){
				try{
					dvSwitch.updateNetworkResourcePool(update.toArray(new DVSNetworkResourcePoolConfigSpec[update.size()]));
				}catch (NotSupported e){
					logCreateError(e, "update: network I/O control is not supported on the vSphere Distributed Switch");
				}
			}
			if (create.size()>0){
				try{
					dvSwitch.addNetworkResourcePool(create.toArray(new DVSNetworkResourcePoolConfigSpec[create.size()]));
				}catch (NotSupported e){
					logCreateError(e, "add: network I/O control is not supported on the vSphere Distributed Switch");
				}
			}

			// remove pools that are not part of the stored configuration
			ArrayList<String> remove=new ArrayList<String>();
			String key=null;

			// The live pools read before the update and add calls are compared against the stored
			// keys; unmatched keys are removed. When no pools are stored, every live pool is
			// removed.
			if (resourcePool!=null){
				for (int i=0; i<resourcePool.length; i++){
					boolean match=false;

					key=resourcePool[i].getKey();
					if (resourcePools!=null){
						for (int j=0; j<resourcePools.length; j++){
							if (resourcePool[i].getKey().equals(resourcePools[j].checksum().getKey())){
								match=true;
								break;
							}
						}
					}

					if (!match)
						remove.add(key);
				}
			}
			if (remove.size()>0){
				try{
					dvSwitch.removeNetworkResourcePool(remove.toArray(new String[remove.size()]));
				}catch (NotSupported e){
					logCreateError(e, "del: network I/O control is not supported on the vSphere Distributed Switch");
				}
			}
		}catch (Exception e){
			logCreateError(e, "");
		}

		return (dvSwitch!=null?true:false);
	}

	private boolean reconfigure(DistributedVirtualSwitch dvs, boolean updateConfig, boolean syncSwitches){
		// Returns false only for a null switch or a failed reconfigure task; other exceptions are
		// logged and still give true.
		if (dvs==null)
			return false;
		else
			dvSwitch=dvs;

		Task task=null;
		DVSConfigSpec configSpec=null;

		try{
			if (updateConfig){
				configSpec=config.checksum();
				// isCopy true includes the default port config and replaces the live VSPAN
				// sessions.
				configSpec=copySpec(configSpec, dvSwitch, true);
				configSpec.setName(getDisplayName());
				// The spec carries the live switch's current configVersion in place of the stored
				// one.
				configSpec.setConfigVersion(dvSwitch.getConfig().getConfigVersion());

				ArrayList<ManagedObjectReference> portgroup=new ArrayList<ManagedObjectReference>();

				if (uplinkPortgroups!=null){
					// Stored uplink links are resolved to current references; a link that resolves
					// to null is skipped.
					for (InventoryLink uplink : uplinkPortgroups){
						ManagedObjectReference mor=uplink.getReference();

						if (mor!=null)
							portgroup.add(mor);
					}
				}

				configSpec.setUplinkPortgroup(portgroup.size()>0?portgroup.toArray(new ManagedObjectReference[portgroup.size()]):null);
				// With no resolvable uplink port group, the default port config is dropped from
				// the spec as well.
				if (portgroup.size()<=0)
					configSpec.setDefaultPortConfig(null);
				task=dvSwitch.reconfigureDvs_Task(configSpec);
				if (!VmInventoryHelper.waitForTask(task)){
					logConfigError(task.getTaskInfo().error.fault, "");

					return false;
				}
			}

			if (syncSwitches)
				super.isUpToDate();
		}catch (Exception e){
			logConfigError(e, "");
		}

		return true;
	}

	@Override
	public final boolean isRequired(){
		return true;
	}

	@Override
	public final String getTypeName(){
		// Product version string of the switch, captured by applyConfig or readConfig.
		return version3;
	}

	@Override
	public final void applyConfig(){
		// dvSwitch must be set, since its config, capability and pools are read without a null
		// check.
		super.applyConfig();

		version3=dvSwitch.getConfig().getProductInfo().getVersion();
		config=new SwitchConfig(getHelper(), dvSwitch.getConfig());
		capability=new DvsCapabilityRecord(getHelper(), dvSwitch.getCapability());

		// Both arrays are reset first, so a switch with no pools or uplinks leaves null instead of
		// earlier values.
		resourcePools=null;
		DVSNetworkResourcePool[] pools=dvSwitch.getNetworkResourcePool();

		if (pools!=null){
			resourcePools=new NetworkResourcePoolEntry[pools.length];
			for (int i=0; i<pools.length; i++)
				resourcePools[i]=new NetworkResourcePoolEntry(getHelper(), pools[i]);
		}

		uplinkPortgroups=null;
		ManagedObjectReference[] list=dvSwitch.getConfig().getUplinkPortgroup();

		if (list!=null){
			uplinkPortgroups=new InventoryLink[list.length];
			for (int i=0; i<list.length; i++)
				uplinkPortgroups[i]=new InventoryLink(getHelper(), list[i]);
		}
	}

	@Override
	public final void writeTo(DataOutput out){
		// Field order must match readConfig exactly. A null array is written as a count of 0,
		// which readConfig reads back as null.
		super.writeTo(out);

		writeNullableString(out, version3);

		config.writeTo(out);
		capability.writeTo(out);

		if (resourcePools==null)
			writeShort(out, 0);
		else{
			writeShort(out, resourcePools.length);
			for (NetworkResourcePoolEntry pool : resourcePools)
				pool.write(out);
		}

		if (uplinkPortgroups==null)
			writeShort(out, 0);
		else{
			writeShort(out, uplinkPortgroups.length);
			for (InventoryLink uplinkPortgroup : uplinkPortgroups)
				uplinkPortgroup.writeTo(out);
		}
	}

	@Override
	public final void readConfig(DataInput in){
		super.readConfig(in);

		// Mirrors writeTo step by step. Each part read is added to specs; a count of 0 or less
		// leaves that array as it was.
		short total=0;

		version3=readNullableString(in, null);

		config=new SwitchConfig(getHelper(), null);
		config.deserialize(in);
		specs.add(config);

		capability=new DvsCapabilityRecord(getHelper(), null);
		capability.read(in);
		specs.add(capability);

		if ((total=readShortQuiet(in))>0){
			resourcePools=new NetworkResourcePoolEntry[total];

			for (int i=0; i<total; i++){
				resourcePools[i]=new NetworkResourcePoolEntry(getHelper(), null);
				resourcePools[i].read(in);

				specs.add(resourcePools[i]);
			}
		}

		if ((total=readShortQuiet(in))>0){
			uplinkPortgroups=new InventoryLink[total];

			for (int i=0; i<total; i++){
				uplinkPortgroups[i]=new InventoryLink(getHelper(), (ManagedEntity)null);
				uplinkPortgroups[i].readFrom(in);

				specs.add(uplinkPortgroups[i]);
			}
		}
	}

	@Override
	protected final ManagedEntity findExistingEntity(){
		// Looks up an existing switch by display name under the root folder.
		return findChild2(getServiceInstance().getRootFolder(), getDisplayName());
	}

	@Override
	public final boolean equals(Object obj){
		if (obj==null)
			return false;
		if (!(obj instanceof DistributedSwitchEntity))
			return false;

		DistributedSwitchEntity other=(DistributedSwitchEntity)obj;

		// Two entities are equal exactly when their checksums match; no other field is compared.
		if (getChecksum()==other.getChecksum())
			return true;

		return false;
	}

	private static DVSConfigSpec copySpec(DVSConfigSpec config, DistributedVirtualSwitch dvs, boolean isCopy){
		// Builds a new spec from the stored config for the live switch dvs. PVLAN entries, host
		// members and, when isCopy is set, VSPAN sessions each become replacements: one "remove"
		// per entry now on dvs, then one "add" per stored entry. For example, live hosts H1,H2 and
		// stored H2 give remove H1, remove H2, add H2. When dvs is null, only add operations
		// appear. The stored entries themselves get operation "add", so the objects inside config
		// are changed.
		if (config==null)
			return null;

		DVSConfigSpec spec=null;
		VMwareDVSConfigSpec vmwareSpec=null;
		VMwareDVSPvlanConfigSpec[] pvlanConfigSpec=null;

		if (config instanceof VMwareDVSConfigSpec){
			spec=new VMwareDVSConfigSpec();
			vmwareSpec=(VMwareDVSConfigSpec) spec;
			VMwareDVSConfigSpec config2=(VMwareDVSConfigSpec) config;

			vmwareSpec.setIpfixConfig(config2.getIpfixConfig());
			vmwareSpec.setLinkDiscoveryProtocolConfig(config2.getLinkDiscoveryProtocolConfig());
			vmwareSpec.setMaxMtu(config2.getMaxMtu());

			// PVLAN
			pvlanConfigSpec=null;

			ArrayList<VMwareDVSPvlanConfigSpec> list=new ArrayList<VMwareDVSPvlanConfigSpec>();

			if (dvs!=null && dvs.getConfig() instanceof VMwareDVSConfigInfo){
				VMwareDVSPvlanMapEntry[] pvlanMap=((VMwareDVSConfigInfo)dvs.getConfig()).getPvlanConfig();
				VMwareDVSPvlanConfigSpec pvlanConfig;

				for (int i=0; pvlanMap!=null && i<pvlanMap.length; i++){
					pvlanConfig=new VMwareDVSPvlanConfigSpec();

					list.add(pvlanConfig);
					pvlanConfig.setPvlanEntry(pvlanMap[i]);
					pvlanConfig.setOperation("remove");
				}
			}

			VMwareDVSPvlanConfigSpec[] arr=config2.getPvlanConfigSpec();

			for (int i=0; arr!=null && i<arr.length; i++){
				list.add(arr[i]);
				arr[i].setOperation("add");
			}

			if (list.size()>0)
				pvlanConfigSpec=list.toArray(new VMwareDVSPvlanConfigSpec[list.size()]);

			vmwareSpec.setPvlanConfigSpec(pvlanConfigSpec);

			// VSPAN
			VMwareDVSVspanConfigSpec[] vspanConfigSpec=null;

			if (isCopy){
				ArrayList<VMwareDVSVspanConfigSpec> list2=new ArrayList<VMwareDVSVspanConfigSpec>();

				if (dvs!=null && dvs.getConfig() instanceof VMwareDVSConfigInfo){
					VMwareVspanSession[] vspanSessions=((VMwareDVSConfigInfo)dvs.getConfig()).getVspanSession();
					VMwareDVSVspanConfigSpec vspanConfig;

					for (int i=0; vspanSessions!=null && i<vspanSessions.length; i++){
						vspanConfig=new VMwareDVSVspanConfigSpec();

						list2.add(vspanConfig);
						vspanConfig.setVspanSession(vspanSessions[i]);
						vspanConfig.setOperation("remove");
					}
				}

				VMwareDVSVspanConfigSpec[] vspans=config2.getVspanConfigSpec();

				for (int i=0; vspans!=null && i<vspans.length; i++){
					list2.add(vspans[i]);
					vspans[i].setOperation("add");
				}

				if (list2.size()>0)
					vspanConfigSpec=list2.toArray(new VMwareDVSVspanConfigSpec[list2.size()]);
			}

			vmwareSpec.setVspanConfigSpec(vspanConfigSpec);
		}else{
			spec=new DVSConfigSpec();
		}

		// The stored configVersion is copied here; reconfigure overwrites it with the live value
		// afterwards.
		spec.setConfigVersion(config.getConfigVersion());
		spec.setContact(config.getContact());

		if (isCopy)
			spec.setDefaultPortConfig(config.getDefaultPortConfig());

		spec.setDescription(config.getDescription());
		spec.setExtensionKey(config.getExtensionKey());

		DistributedVirtualSwitchHostMemberConfigSpec[] hostConfigSpec=null;
		ArrayList<DistributedVirtualSwitchHostMemberConfigSpec> list=new ArrayList<DistributedVirtualSwitchHostMemberConfigSpec>();

		if (dvs!=null){
			DistributedVirtualSwitchHostMember[] hostMembers=dvs.getConfig().getHost();
			DistributedVirtualSwitchHostMemberConfigSpec hostMember1;

			for (int i=0; hostMembers!=null && i<hostMembers.length; i++){
				hostMember1=new DistributedVirtualSwitchHostMemberConfigSpec();

				list.add(hostMember1);
				hostMember1.setBacking(hostMembers[i].getConfig().getBacking());
				hostMember1.setHost(hostMembers[i].getConfig().getHost());
				hostMember1.setMaxProxySwitchPorts(hostMembers[i].getConfig().getMaxProxySwitchPorts());
				hostMember1.setVendorSpecificConfig(hostMembers[i].getConfig().getVendorSpecificConfig());
				hostMember1.setOperation("remove");
			}
		}

		DistributedVirtualSwitchHostMemberConfigSpec[] hostMembers=config.getHost();

		for (int i=0; hostMembers!=null && i<hostMembers.length; i++){
			list.add(hostMembers[i]);
			hostMembers[i].setOperation("add");
		}

		if (list.size()>0)
			hostConfigSpec=list.toArray(new DistributedVirtualSwitchHostMemberConfigSpec[list.size()]);

		spec.setHost(hostConfigSpec);
		spec.setMaxPorts(config.getMaxPorts());
		spec.setName(config.getName());
		spec.setNumStandalonePorts(config.getNumStandalonePorts());
		spec.setPolicy(config.getPolicy());
		spec.setSwitchIpAddress(config.getSwitchIpAddress());
		// Always cleared here; reconfigure sets it afterwards from the resolved uplink links.
		spec.setUplinkPortgroup(null);
		spec.setUplinkPortPolicy(config.getUplinkPortPolicy());
		spec.setVendorSpecificConfig(config.getVendorSpecificConfig());

		return spec;
	}

	@Override
	public final ManagedEntity getEntity2(){
		return dvSwitch;
	}

	@Override
	public final ExtensibleManagedObject getManagedObject(){
		return dvSwitch;
	}

	@Override
	public final boolean applyEntity(ManagedEntity entity, boolean isForced, boolean isWholeEntity){
		return reconfigure((DistributedVirtualSwitch)entity, isForced, isWholeEntity);
	}
}
