package com.alrero.backup;

import com.vmware.vim25.DVPortgroupConfigSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

/**
 * Backup record of a port group of a vSphere distributed switch: its configuration and a link to
 * its switch, written to a stream and rebuilt on that switch at restore time.
 */
public final class PortGroupEntity extends ManagedEntityConfig
{
	private static final VmwareObjectType TYPE=VmwareObjectType.DistributedVirtualPortGroup;

	private DvsPortgroupSpecCodec config=null;
	private InventoryLink dvSwitchLink=null;
	private boolean uplink=false;
	private DistributedVirtualPortgroup portgroup=null;

	private PortGroupEntity(VmInventoryHelper helper, DistributedVirtualPortgroup pg, VMHostInfo parentPath){
		this(helper, (short)0, (int)0, (int)0, "<INIT>", EMPTY_BYTES);

		portgroup=pg;
		initialize(parentPath);
	}

	PortGroupEntity(VmInventoryHelper helper, short option, int sizeof, int position, String parentPath, byte[] data){
		super(helper, option, sizeof, position, parentPath, data);
	}

	public static PortGroupEntity create(VmInventoryHelper helper, DistributedVirtualPortgroup pg, VMHostInfo parentPath){
		return (helper==null || pg==null?null:new PortGroupEntity(helper, pg, parentPath));
	}

	@Override
	public final VmwareObjectType getEntityType(){
		return TYPE;
	}

	@Override
	public final ManagedEntity filterEntity(ManagedEntity entity){
		return (entity==null || !(entity instanceof DistributedVirtualPortgroup)?null:super.filterEntity(entity));
	}

	@Override
	public final String getParentName(){
		return (uplink?InventoryType.UplinkPortGroup:InventoryType.DistributedPortGroup).toString();
	}

	@Override
	public final String getSearchPath(){
		return "DistributedVirtualPortgroup";
	}

	@Override
	public final boolean matchesEntity(ManagedEntity entity){
		if (entity instanceof DistributedVirtualPortgroup){
			try{
				VMHostInfo hostPath=VMHostInfo.create();

				storeTo(hostPath);

				return equals(create(getHelper(), (DistributedVirtualPortgroup)entity, hostPath));
			}catch (Exception e){
			}
		}

		return false;
	}

	@Override
	protected final ArrayList<ManagedEntityConfig> getChildren(boolean force){
		return null;
	}

	/**
	 * Creates the port group on its switch, which must have been restored first.
	 */
	@Override
	public final boolean isSynced(){
		DistributedVirtualSwitch dvs=getSwitch();

		if (dvs==null)
			return false;

		try{
			DVPortgroupConfigSpec spec=config.checksum();

			spec.setName(getDisplayName());
			spec.setConfigVersion(null);

			Task task=dvs.createDVPortgroup_Task(spec);

			if (!VmInventoryHelper.waitForTask(task)){
				logCreateError(task.getTaskInfo().error.fault, "");

				return false;
			}

			ManagedObjectReference result=(ManagedObjectReference)task.getTaskInfo().getResult();
			portgroup=(DistributedVirtualPortgroup)MorUtil.createExactManagedEntity(getServiceInstance().getServerConnection(), result);
		}catch (Exception e){
			logCreateError(e, "");
			return false;
		}

		return (portgroup!=null);
	}

	private DistributedVirtualSwitch getSwitch(){
		ManagedObjectReference mor=(dvSwitchLink==null?null:dvSwitchLink.getReference());

		if (mor==null)
			return null;

		ManagedEntity entity=MorUtil.createExactManagedEntity(getServiceInstance().getServerConnection(), mor);

		return (entity instanceof DistributedVirtualSwitch?(DistributedVirtualSwitch)entity:null);
	}

	/**
	 * Attaches this record to the given port group and optionally pushes the stored configuration
	 * to it.
	 */
	private boolean reconfigure(DistributedVirtualPortgroup pg, boolean updateConfig, boolean syncPortgroups){
		if (pg==null)
			return false;
		else
			portgroup=pg;

		try{
			if (updateConfig){
				DVPortgroupConfigSpec spec=config.checksum();

				spec.setName(getDisplayName());
				// the server rejects a reconfigure whose config version is not its current one
				spec.setConfigVersion(portgroup.getConfig().getConfigVersion());

				Task task=portgroup.reconfigureDVPortgroup_Task(spec);

				if (!VmInventoryHelper.waitForTask(task)){
					logConfigError(task.getTaskInfo().error.fault, "");

					return false;
				}
			}

			if (syncPortgroups)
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
	public final void applyConfig(){
		super.applyConfig();

		config=new DvsPortgroupSpecCodec(getHelper(), portgroup.getConfig());

		ManagedObjectReference dvs=portgroup.getConfig().getDistributedVirtualSwitch();

		dvSwitchLink=new InventoryLink(getHelper(), dvs);
		uplink=false;
		try{
			DistributedVirtualSwitch dvSwitch=getSwitch();
			ManagedObjectReference[] uplinks=(dvSwitch==null?null:dvSwitch.getConfig().getUplinkPortgroup());

			for (int i=0; uplinks!=null && i<uplinks.length; i++){
				if (uplinks[i].getVal().equals(portgroup.getMOR().getVal()))
					uplink=true;
			}
		}catch (Exception e){
		}
	}

	@Override
	public final void writeTo(DataOutput out){
		super.writeTo(out);

		writeBoolean(out, uplink);
		config.writeTo(out);
		dvSwitchLink.writeTo(out);
	}

	@Override
	public final void readConfig(DataInput in){
		super.readConfig(in);

		uplink=readBoolean(in, false);

		config=new DvsPortgroupSpecCodec(getHelper(), null);
		config.deserialize(in);
		specs.add(config);

		dvSwitchLink=new InventoryLink(getHelper(), (ManagedEntity)null);
		dvSwitchLink.readFrom(in);
		specs.add(dvSwitchLink);
	}

	@Override
	public final boolean equals(Object obj){
		if (obj==null)
			return false;
		if (!(obj instanceof PortGroupEntity))
			return false;

		return (getChecksum()==((PortGroupEntity)obj).getChecksum());
	}

	@Override
	public final ManagedEntity getEntity2(){
		return portgroup;
	}

	@Override
	public final ExtensibleManagedObject getManagedObject(){
		return portgroup;
	}

	@Override
	public final boolean applyEntity(ManagedEntity entity, boolean isForced, boolean isWholeEntity){
		return reconfigure((DistributedVirtualPortgroup)entity, isForced, isWholeEntity);
	}
}
