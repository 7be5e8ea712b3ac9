package com.alrero.backup;

import com.ixdaria.afc.util.StringUtil;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskMode;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualFloppy;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import lombok.SneakyThrows;

/**
 * The general base class for all Virtual Machines.
 * 
 * Provides all basic member functions to detect, list, and restore VMs.
 */
public class VmConfig extends ManagedEntityConfig {

	/**
	 * VmConfig Class static constants
	 */
	private static final String[] emptyKeys = null;

	// config keys that are removed from the vmx file on restore
	private static final String[] uuidKeys = { "uuid.bios",
			"uuid.location", "vc.uuid" };
	
	private static final VmwareObjectType entityType = VmwareObjectType.VirtualMachine;

	/**
	 * VmConfig Class member data - saved in entity data stream for backup
	 */
	private String hwVersion = null;
	private String vmxPath = null;

	// the vCenter references for our VM, also kept in the entity data stream
	private InventoryLink resourcePoolRef = null;
	private InventoryLink hostRef = null;
	private InventoryLink datacenterRef = null;
	private boolean isTemplate = false;
	private boolean checkDisks = true;
	private boolean hasIndependentDisk = false;
	private boolean hasRawDisk = false;

	protected VirtualMachine machine = null;

	// cache contains the file entities for this machine, or null if
	// not loaded
	private ArrayList<ManagedEntityConfig> cachedFiles = null;
	
	private String snapshotName = null;
	private String snapshotDescription = null;

	// names are saved in the entity data stream
	private String vmName = null;
	private String vmId = null;

	private boolean startOnPower = false;
	private boolean cacheLoaded = false;

	private SortedSet<FileEntry> fileSet = null;
	private SortedSet<FileEntry> diskFileSet = null;
	private Map<String, FileEntry> diskMap = null;

	protected VmConfig(VmInventoryHelper help, VirtualMachine machine,
			VMHostInfo info) {
		// Placeholder values are passed to the general constructor; the real identity comes from
		// the machine and info below.
		this(help, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
		this.machine = machine;

		initialize(info);

		// vmName and vmId are read here; buildData rejects the object when either is null or
		// empty.
		vmName = getHelper().getConnection().getVmPath(this.machine);
		getHelper().getConnection();
		vmId = VMHostVCenter.findInstanceUuid(this.machine);
	}

	VmConfig(VmInventoryHelper help, short type, int flags, int level,
			String name, byte[] data) {
		super(help, type, flags, level, name, data);
	}

	/**
	 * static VmConfig.create constructs a new VmConfig object, checks for
	 * template and delegates to a VDDK VM when the connection supports it.
	 * 
	 * @param help
	 *            the VmInventory helper for this task
	 * @param machine
	 *            the machine to back up
	 * @param info
	 *            the mapping and exclusion information
	 * @return a VmConfig instance related to machine
	 */
	public static VmConfig create(VmInventoryHelper help,
			VirtualMachine machine, VMHostInfo info, boolean standalone) {
		VmConfig vmConfig = null;
		if (help == null || machine == null)
			return null;

		// Only standalone creation may delegate to a VDDK machine, and only for non-template VMs
		// when VDDK is available, supported and enabled.
		if (standalone) {
			VirtualMachineConfigInfo vmcInfo = machine.getConfig();

			if (vmcInfo != null && !vmcInfo.isTemplate()
					&& help.getConnection().isVddkAvailable()
					&& help.getConnection().isVddkSupported()
					&& help.getConnection().isVddkEnabled()) {
				return VddkVm.create(help, machine, info);
			}
		}

		vmConfig = new VmConfig(help, machine, info);
		// A VmConfig without a name or instance id is discarded and null is returned.
		if (!vmConfig.buildData())
			vmConfig = null;
		return vmConfig;
	}

	/**
	 * static wrapper for creating a VmConfig entity with only the vmMor
	 * 
	 * @param help
	 *            the VM inventory helper for this task
	 * @param vmMor
	 *            the VM managed object reference as a string
	 * @param vc
	 *            server connection
	 * @param info
	 *            the mapping and exclusion criteria
	 * 
	 * @return a VmConfig instance according to the reference, or null
	 */
	public static VmConfig createFromMor(VmInventoryHelper help, String vmMor,
			ServerConnection vc, VMHostInfo info, boolean isLinkable) {
		if (help == null || vmMor == null || vmMor.equals("") || vc == null)
			return null;
		// build an object reference with the mor string
		ManagedObjectReference mor = new ManagedObjectReference();
		mor.setType("VirtualMachine");
		mor.setVal(vmMor);
		VirtualMachine vm = (VirtualMachine) MorUtil.createExactManagedEntity(
				vc, mor);
		// Lookups by reference never delegate to the VDDK variant, since standalone is false.
		return create(help, vm, info, false);
	}

	protected final boolean buildData() {
		if (vmName == null || vmName.equals("") || vmId == null
				|| vmId.equals(""))
			return false;
		return true;
	}

	/**
	 * buildPath - returns the managed object reference value of the machine
	 * 
	 * @return path - the reference value, or null without a machine
	 */
	public final String buildPath() {
		String path = null;
		if (machine != null)
			path = machine.getMOR().getVal();
		return path;
	}

	@Override
	public VmwareObjectType getEntityType() {
		return entityType;
	}
	
	@Override
	public String getParentName() {
		// Templates and ordinary VMs report different parent inventory types.
		return (this.isTemplate == true? InventoryType.VmTemplate.toString() : InventoryType.Vm.toString());
	}


	@Override
	public final String getSearchPath() {
		return "VirtualMachine";
	}

	/**
	 * getVm - accessor routine to get the vm for this virtual machine
	 * 
	 * @return the machine object
	 */
	public final VirtualMachine getVm() {
		return machine;
	}

	/**
	 * filterEntity - filters the input object ManagedEntity for correct type
	 * and vmx path
	 * 
	 * @param mo
	 *            the ManagedEntity to be filtered
	 * @return the same or NULL depending on filtering
	 */
	@Override
	public final ManagedEntity filterEntity(ManagedEntity mo) {
		if (mo != null) {
			if ((mo instanceof VirtualMachine)
					&& ((VirtualMachine) mo).getConfig().getFiles()
							.getVmPathName().equals(vmxPath)) {
				return mo;
			}
		}
		return null;
	}

	/**
	 * findEntity - find the VM in the associated datacenter
	 * 
	 * @return entity - the found ManagedEntity, if any, to this Vm
	 */
	@Override
	public final ManagedEntity findEntity() {
		try {
			// Any lookup failure, including a missing datacenter link, is turned into a null
			// result.
			return getHelper().getConnection().findVmByPath(
					(Datacenter) datacenterRef.checksum(), vmxPath);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * matchesEntity - test for match of the VM.
	 * 
	 * @param inEntity
	 *            - the entity to match
	 * @return matching - true if the entity builds an equal VmConfig
	 */
	@Override
	public boolean matchesEntity(ManagedEntity inEntity) {
		if (inEntity instanceof VirtualMachine) {
			try {
				VMHostInfo info = VMHostInfo.create();
				// The current mappings are stored into a fresh info so the candidate is built with
				// the same criteria before comparison.
				storeTo(info);
				VmConfig regEntity = VmConfig.create(getHelper(),
						(VirtualMachine) inEntity, info, false);
				// Equality is by checksum only, see equals.
				return this.equals(regEntity);
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	/**
	 * getChildren - get the list of child objects associated with this VM
	 * 
	 * Builds a list of virtual disk entities associated with this virtual
	 * machine.
	 */
	@Override
	protected final ArrayList<ManagedEntityConfig> getChildren(boolean expand) {
		try {
	        return listAllDisks(expand, 0, false);
		} catch (VmException ex) {
			return null;
		}
	}

	/**
	 * isSynced - registers this VM on its host, in its vApp or folder
	 * 
	 * @return true if the VM was registered and found
	 */
	@Override
	public final boolean isSynced() {
		// check parent object
		ManagedEntity parent = getReferenceEntity();
		// The references are resolved before the try block, so an exception from them is not
		// logged here.
		ManagedEntity rp = resourcePoolRef.checksum();
		ManagedEntity host = hostRef.checksum();
		VirtualApp vapp = null;

		if (rp != null)
			vapp = getHelper().getVirtualApp(rp);
		try {
			if (host == null || !(host instanceof HostSystem))
				return false;
			if (vapp != null) {
				ManagedObjectReference mo;
				ResourcePool pool = (ResourcePool) rp;
				// templates are not registered into a vApp
				if (isTemplate) {
					return false;
				}
				Task task = vapp.registerChildVM_Task(vmxPath, this
						.getDisplayName(), (HostSystem) host);
				getHelper();
				if (!VmInventoryHelper.waitForTask(task)) {
					logCreateError(task.getTaskInfo().error.fault, "");
					return false;
				}
				mo = (ManagedObjectReference) task.getTaskInfo()
						.getResult();
				machine = (VirtualMachine) MorUtil
						.createExactManagedEntity(this.getServiceInstance()
								.getServerConnection(), mo);
				// After vApp registration the VM is moved into the saved resource pool.
				if (pool != null)
					pool.moveIntoResourcePool(new ManagedEntity[] { machine });
				return true;
			}
			// the folder reference may be stale, recover it and renew the
			// parent reference
			if (entityRef.isMissing()) {
				entityRef.recoverFolder();
				parent = getReferenceEntity();
			}

			if (parent == null || !(parent instanceof Folder))
				return false;

			getHelper().getConnection().registerVm(vmxPath,
					this.getDisplayName(), (Folder) parent, isTemplate,
					(ResourcePool) rp, (HostSystem) host);

			// Success is judged by finding the VM by its vmx path after registration, not by the
			// result of registerVm.
			machine = getHelper().getConnection()
					.findVmByPath((Datacenter) datacenterRef.checksum(),
							vmxPath);

			if (machine != null)
				return true;
		} catch (Exception e) {
			logCreateError(e, "");
		}
		return false;
	}

	/**
	 * updateFrom - update the inventory position and name of the input VM to
	 * match this configuration.
	 * 
	 * @param vm
	 *            the VM to update
	 * @param updateAll
	 *            true if inventory position and name should be updated
	 * @param recursive
	 *            ask parent to update as well
	 * @return success
	 */
	public final boolean updateFrom(VirtualMachine vm, boolean updateAll,
			boolean recursive) {

		if (vm == null)
			return false;

		// The machine is replaced before any update, even when later steps fail.
		machine = vm;
		try {
			if (updateAll) {
				Task task;
				try {
					ManagedEntity refEntity = getReferenceEntity();
					ManagedEntity rpEntity = resourcePoolRef.checksum();
					VirtualApp vapp = null;

					if (rpEntity != null)
						vapp = getHelper().getVirtualApp(rpEntity);

					if (vapp != null) {
						// move the VM into the vApp if it is somewhere else
						if (!getHelper().getInventoryPath(vapp, false).equals(
								getHelper().getInventoryPath(
										getHelper().getVirtualApp(machine),
										false))) {

							vapp.moveIntoResourcePool(new ManagedEntity[] { machine });
						}
					} else {
						if (entityRef.isMissing()) {
							entityRef.recoverFolder();
							// renew the reference, folder is stale
							refEntity = getReferenceEntity();
						}
						if (refEntity != null && refEntity instanceof Folder) {
							if (!getHelper().getInventoryPath(refEntity, false)
									.equals(
											getHelper()
													.getInventoryPath(
															getHelper()
																	.getParentEntity(
																			machine),
															false))) {
								task = ((Folder) refEntity)
										.moveIntoFolder_Task(new ManagedEntity[] { machine });
								getHelper();
								if (!VmInventoryHelper.waitForTask(task)) {
									logConfigError(task.getTaskInfo().error.fault,"");
									return false;
								}
							}
						}
					}

					// look for inventory ResourcePool changes
					if (rpEntity != null && rpEntity instanceof ResourcePool) {
						ResourcePool rp = null;
						rp = machine.getResourcePool();
						if (rp != null) {
							if (!getHelper().getInventoryPath(rpEntity, false)
									.equals(
											getHelper().getInventoryPath(rp,
													false)))
								((ResourcePool) rpEntity)
										.moveIntoResourcePool(new ManagedEntity[] { machine });
						}
					}

					// look for VM Inventory name changes
					if (!getDisplayName().equals(
							getHelper().getEntityName(machine))) {
						task = machine.rename_Task(getDisplayName());
						getHelper();
						if (!VmInventoryHelper.waitForTask(task)) {
							logConfigError(task.getTaskInfo().error.fault,"");
							return false;
						}
					}
				} catch (Exception e) {
					// failures here are ignored
				}
			}
			if (recursive) {
				super.isUpToDate();
			}
			return true;
		} catch (Exception e) {
			logConfigError(e, "");
			// Failures in the recursive step are logged but still reported as success.
			return true;
		}
	}

	/**
	 * some VM types may be Hidden, subclass overrides this method as necessary.
	 * 
	 * @return false
	 */
	/**
	 * A virtual machine is always restored with its configuration.
	 */
	@Override
	public final boolean isRequired() {
		return true;
	}

	@Override
	public final boolean isHidden() {
		return false;
	}

	/**
	 * isPoweredOn - convenience method to test if machine is powered on.
	 * 
	 * @return poweredOn - true if powered on
	 * 
	 */
	public final boolean isPoweredOn() {
		if (getPermissionLevel() == EntityStatus.PowerOn) {
			return true;
		}
		return false;
	}

	/**
	 * isActive - state of this entity when being accessed
	 * 
	 * @return whether the machine is connected
	 */
	@Override
	public final boolean isActive() {
		if (machine != null
				&& machine.getRuntime().getConnectionState() == VirtualMachineConnectionState.connected)
			return true;
		else
			return false;
	}

	/**
	 * isVirtual - a calculated value, true if VM is powered on and start on
	 * power is set.
	 * 
	 * @return
	 */
	@Override
	public final boolean isVirtual() {
		// True only when start-on-power was set and the machine is currently powered on.
		return (startOnPower && isPoweredOn()) ? true : false;
	}

	/**
	 * getPermissionLevel - calculates the connection and power state of the
	 * VM.
	 * 
	 * @return the VM's status
	 */
	@Override
	public final EntityStatus getPermissionLevel() {
		if (machine != null) {
			VirtualMachineConnectionState connectionState = machine
					.getRuntime().getConnectionState();
			if (connectionState == VirtualMachineConnectionState.connected) {
				VirtualMachinePowerState powerState = VirtualMachinePowerState.poweredOff;
				powerState = machine.getRuntime().getPowerState();
				if (powerState == VirtualMachinePowerState.poweredOn)
					return EntityStatus.PowerOn;
				if (powerState == VirtualMachinePowerState.poweredOff)
					return EntityStatus.PowerOff;
				if (powerState == VirtualMachinePowerState.suspended)
					return EntityStatus.Suspended;
				// A connected machine in an unlisted power state is reported as merely connected.
				return EntityStatus.Connected;
			}
			if (connectionState == VirtualMachineConnectionState.disconnected)
				return EntityStatus.Disconnected;
			else if (connectionState == VirtualMachineConnectionState.orphaned)
				return EntityStatus.Orphaned;
			else if (connectionState == VirtualMachineConnectionState.inaccessible)
				return EntityStatus.InAccessible;
			else if (connectionState == VirtualMachineConnectionState.invalid)
				return EntityStatus.InValid;
			else
				return EntityStatus.Unknown;
		}

		// Without a machine the status comes from the stored base entity state.
		return super.getPermissionLevel();
	}

	/**
	 * applyConfig - loads local member data from remote VM
	 */
	@Override
	@SneakyThrows
	public final void applyConfig() {
		super.applyConfig();
		VirtualMachineConfigInfo vmcInfo = machine.getConfig();
		hwVersion = vmcInfo.getVersion();
		isTemplate = vmcInfo.isTemplate();
		vmxPath = vmcInfo.getFiles().getVmPathName();

		// get object references to our parents
		resourcePoolRef = new InventoryLink(getHelper(), machine
				.getResourcePool());
		hostRef = new InventoryLink(getHelper(), machine.getRuntime().getHost());
		datacenterRef = new InventoryLink(getHelper(), getHelper()
				.getDatacenter(machine));
	}

	/**
	 * writeTo - serialize entity data to the output stream
	 * 
	 * @param out
	 *            where to write
	 */
	@Override
	public final void writeTo(DataOutput out) {
		super.writeTo(out);
		String version = "1.0";
		// Version, hardware version, name and id are packed into one string; readConfig relies on
		// this order of fields after the base data.
		writeNullableString(out, VMHostInfo.formatText(version, hwVersion, vmName, vmId));
		writeBoolean(out, isTemplate);
		writeBoolean(out, checkDisks);
		writeNullableString(out, getHelper().encodePath(vmxPath));
		resourcePoolRef.writeTo(out);
		hostRef.writeTo(out);
		datacenterRef.writeTo(out);
	}

	/**
	 * readConfig - read vcenter-specific data from the stream
	 * 
	 * @param in
	 *            where to read from
	 */
	@Override
	public final void readConfig(DataInput in) {
		super.readConfig(in);
		String vmInfo = readNullableString(in, null);
		// Streams whose first string does not parse as this packed form hold only the hardware
		// version, so name and id are derived from the path.
		if (VMHostInfo.parseVersion(vmInfo) != null) {
			hwVersion = VMHostInfo.parseVmVersion(vmInfo);
			vmName = VMHostInfo.parseIid(vmInfo);
			vmId = VMHostInfo.parseId(vmInfo);
		} else {
			// the vmInfo string was the hardware version, restore it
			hwVersion = vmInfo;
			// vmName and Id should be the same
			vmName = VmDiskLocator.stripVmPrefix(getPath());
			vmId = vmName;
		}

		isTemplate = readBoolean(in, false);
		checkDisks = readBoolean(in, false);
		vmxPath = getHelper().decodePath(readNullableString(in, null));

		// recreate entity linkages as children
		resourcePoolRef = new InventoryLink(getHelper(), (ManagedEntity) null);
		resourcePoolRef.readFrom(in);
		specs.add(resourcePoolRef);

		hostRef = new InventoryLink(getHelper(), (ManagedEntity) null);
		hostRef.readFrom(in);
		specs.add(hostRef);

		datacenterRef = new InventoryLink(getHelper(), (ManagedEntity) null);
		datacenterRef.readFrom(in);
		specs.add(datacenterRef);
	}

	/**
	 * getName5 - return the VM name from the internal member data.
	 * 
	 * @return vmName
	 */
	@Override
	public final String getName5() {
		return vmName;
	}

	/**
	 * setResolvedPath - builds the folder path from the hidden VM path and the VM
	 * name
	 */
	@Override
	protected final void setResolvedPath(String path) {
		super.setResolvedPath(VMHostVCenter.getVmHiddenPath() + "/" + vmName);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;

		if (!(o instanceof VmConfig))
			return false;

		VmConfig entity = (VmConfig) o;
		// Two VmConfigs are equal when their checksums match; equals is overridden without
		// hashCode.
		if (this.getChecksum() == entity.getChecksum())
			return true;

		return false;
	}

	/**
	 * getTypeName - access function for pseudo-type (e.g. Hardware version)
	 * 
	 * @return hwVersion
	 */
	@Override
	public final String getTypeName() {
		return hwVersion;
	}

	/**
	 * existsOnServer ask vCenter to check and find this VM
	 * 
	 * @return
	 */
	@Override
	public final boolean existsOnServer() {
		if (!super.existsOnServer())
			return false;

		// if this is a template, we're done
		if (isTemplate)
			return true;

		// if this is a VM, then try to find it below its resource pool
		if (getHelper().findEntityByPath(
				resourcePoolRef.resolvePath(getDisplayName())) != null)
			return true;
		else
			return false;
	}

	public final InventoryLink getHostRef() {
		return hostRef;
	}

	public final InventoryLink getDatacenterRef() {
		return datacenterRef;
	}

	/**
	 * saveCache - list this entity's files and disks into a cache
	 * 
	 * @return cache - the cache sets needed to recover this entity
	 */
	@SneakyThrows
	public final DiskSetBundle loadDiskSetBundle(boolean refresh) {
		listAllDisks(true, 0, true);
		listAllFiles(true, 0, true);
		// Marked loaded only after both lists succeed; either failure is thrown out of this
		// method.
		cacheLoaded = true;
		return new DiskSetBundle(fileSet, diskFileSet, diskMap);
	}

	/**
	 * loadCache - load this entity's files from the input cache
	 * 
	 * @param cache
	 *            - the cache to load from
	 */
	public final void loadCache(DiskSetBundle cache) {
		if (cache == null)
			return;

		cacheLoaded = true;
		fileSet = cache.getPrimary();
		diskFileSet = cache.getSecondary();
		diskMap = cache.getByName();
	}

	protected boolean skipFile(FileEntry f) {
		return false;
	}

	protected boolean skipDisk(FileEntry f) {
		return false;
	}

	/**
	 * Raw mappings are classified without reading a mode; backings of other types keep the empty
	 * mode and count as normal disks.
	 */
	private static EntityStatus deviceKeyType(VirtualDeviceBackingInfo backing) {
		String mode = "";
		if (backing instanceof VirtualDiskFlatVer1BackingInfo)
			mode = ((VirtualDiskFlatVer1BackingInfo) backing).getDiskMode();
		else if (backing instanceof VirtualDiskFlatVer2BackingInfo)
			mode = ((VirtualDiskFlatVer2BackingInfo) backing).getDiskMode();
		else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
			return EntityStatus.RawDisc;
		} else if (backing instanceof VirtualDiskSparseVer1BackingInfo)
			mode = ((VirtualDiskSparseVer1BackingInfo) backing).getDiskMode();
		else if (backing instanceof VirtualDiskSparseVer2BackingInfo)
			mode = ((VirtualDiskSparseVer2BackingInfo) backing).getDiskMode();

		// Both independent modes, persistent and nonpersistent, map to IndependentDisc.
		if (mode.equals(VirtualDiskMode.independent_nonpersistent.toString())
				|| mode.equals(VirtualDiskMode.independent_persistent
						.toString())) {
			return EntityStatus.IndependentDisc;
		}

		return EntityStatus.NormalDisc;
	}

	public static String deviceKey(VirtualDevice device) {
		return (device.getControllerKey() + "_" + device.getUnitNumber());
	}

	protected final VirtualDevice findDeviceByKey(Integer key) {
		if (key != null && machine != null) {
			VirtualDevice[] devices = machine.getConfig().getHardware().getDevice();
			for (int i = 0; devices != null && i < devices.length; i++) {
				// Integer key is unboxed for the comparison with the int device key, so values
				// compare by number.
				if (devices[i].getKey() == key)
					return devices[i];
			}
		}
		return null;
	}

	/**
	 * listAllFiles Create and return list containing the file entities
	 * (FileVmConfig) of this VM
	 * 
	 * @return ArrayList<ManagedEntityConfig> the list, or null if empty
	 */
	private ArrayList<ManagedEntityConfig> listAllFiles(boolean expand, int depth, boolean cache)
			throws VmException {
		try {
			String vmxPath = null;
			
			// Equivalent to checkDisks && !isPoweredOn(): snapshot files are hidden only when
			// disks are checked and the machine is off.
			boolean linkEnabled = checkDisks ? isPoweredOn() ? false : true : false;
			boolean linkable = true;

			if (machine != null) {
				VMHostInfo info = null;
				VmConfig source = this;
				if (machine == null || !source.isActive())
					return null;

				info = VMHostInfo.create();
				info.setEnabled(linkable);

				source.getHelper().applyMappings(info, source.includeFilters,
						source.excludeFilters, source.machine);
				vmxPath = source.machine.getConfig().getFiles().getVmPathName();

				ArrayList<ManagedEntityConfig> children = new ArrayList<ManagedEntityConfig>();
				ArrayList<String> snapshotFiles = null;

				GuestVmRemote imageHd = new GuestVmRemote(vmxPath, source
						.getHelper().getConnection(), source.machine, source
						.getHelper().getEvent());
				// snapshotFiles holds the snapshot files the image reports; hasIndependentDisk is
				// set only by listAllDisks and refreshDiskFlags from disk modes.
				snapshotFiles = imageHd.getSnapshotFiles();

				if (linkEnabled) {
					imageHd.setSnapshotFiles(new ArrayList<String>(1));
				} else {
					imageHd.setSnapshotFiles(snapshotFiles);
				}
				
				source.hasRawDisk = imageHd.hasRawDisk();

				SortedSet<FileEntry> files = null;
				// With a loaded cache the stored file set is reused instead of querying the image;
				// a null set in the cache still falls back to the image.
				if (source.cacheLoaded && source.fileSet != null)
					files = source.fileSet;
				if (files == null) {
					files = imageHd.getFiles();
					source.fileSet = files;
				}

				// Files from the primary set are built fully (last argument true), disk files
				// below are built without that flag.
				for (FileEntry f : files) {
					if (source.skipFile(f))
						continue;
					// all files will be fully built
					FileVmConfig fv = FileVmConfig.create(source.getHelper(), f,
							info, source.getDatastoreName(vmxPath), "", source,
							true);
					fv.setCreateEmpty(source.skipDisk(f));

					source.getHelper().logDebug(
							"[VmConfig.listAll] " + fv.getDisplayName()
									+ " : " + fv.getFileType() + " : "
									+ fv.getPath() + "\t[" + f.getName()
									+ "]");
					children.add(fv);
				}
				// now append the disk files
				files = null;
				if (source.cacheLoaded && source.diskFileSet != null)
					files = source.diskFileSet;
				if (files == null) {
					files = imageHd.getDiskFiles();
					source.diskFileSet = files;
				}

				for (FileEntry f : files) {
					if (source.skipFile(f))
						continue;

					FileVmConfig fv = null;

					if (linkable) {
						fv = FileVmConfig.create(source.getHelper(), f, info,
								source.getDatastoreName(vmxPath), "", source,
								false);
						source.getHelper().logDebug(
								"[VmConfig.listAll] " + fv.getDisplayName()
										+ " : " + fv.getFileType() + " : "
										+ fv.getPath() + "\t["
										+ f.getName() + "]");
					}
					children.add(fv);
				}
				// An empty result is returned as null, so callers must treat null as "no files" as
				// well as failure.
				return (children.size() > 0) ? children : null;
			} // end if machine
		} catch (Exception ex) {
			String msg = "List VM Files";
			String detail = ex.getMessage();
			if (detail != null && !"".equals(detail))
				msg += " (" + detail + ")";
			// In cache mode the failure is raised so saveCache does not mark a partial cache as
			// loaded; otherwise it is only logged and null is returned.
			if (cache) {
				throw new VmException(msg);
			} else{
				this.getHelper().log("accessFail", this.getEntityId(), null,new String[] { msg });
			}
		}
		return null;
	}

	/**
	 * listAllDisks Create and return list containing the disk entities
	 * (VmDriveConfig) of this VM
	 * 
	 * @returns ArrayList<ManagedEntityConfig> the list, or null if empty
	 */
	private ArrayList<ManagedEntityConfig> listAllDisks(boolean expand, int depth, boolean cache)
			throws VmException {
		try {
			String vmxPath = null;

			boolean linkable = expand;
			VMHostInfo info = null;
			VmConfig source = this;
			if (machine == null || !source.isActive())
				return null;

			info = VMHostInfo.create();
			info.setEnabled(linkable);

			source.getHelper().applyMappings(info, source.includeFilters,
					source.excludeFilters, source.machine);
			vmxPath = source.machine.getConfig().getFiles().getVmPathName();

			ArrayList<ManagedEntityConfig> children = new ArrayList<ManagedEntityConfig>();

			GuestVmRemote imageHd = new GuestVmRemote(vmxPath, source
					.getHelper().getConnection(), source.machine, source
					.getHelper().getEvent());
			
			FileEntry vk = null;
			String key = null;
			
			// Flags are reset before the scan so a disk removed since the last listing no longer
			// sets them.
			this.hasRawDisk =false;
			this.hasIndependentDisk = false;
			
			VirtualDevice[] devices = machine.getConfig().getHardware().getDevice();
			Map<String, FileEntry> fileEntriesByName = null;
			// The key map is shared with the cache: entries looked up here are stored back, so a
			// later saveCache bundles them.
			if (source.cacheLoaded && source.diskMap != null)
				fileEntriesByName = source.diskMap;
			if (fileEntriesByName == null) {
				fileEntriesByName = new HashMap<String, FileEntry>();
				source.diskMap = fileEntriesByName;
			}
			// Only disks and floppies with file backing are listed; other devices and non-file
			// backings are skipped.
			for (int i = 0; devices != null && i < devices.length; i++) {
				if (!(devices[i] instanceof VirtualDisk)
						&& !(devices[i] instanceof VirtualFloppy))
					continue;
				VirtualDeviceBackingInfo backing = devices[i].getBacking();
				if (!(backing instanceof VirtualDeviceFileBackingInfo))
					continue;

				// independent disks are skipped unless disks are checked
				EntityStatus et = deviceKeyType(backing);
				// Independent disks are left out when checkDisks is false and therefore do not set
				// hasIndependentDisk.
				if (!checkDisks && et == EntityStatus.IndependentDisc) {
					continue;
				}
				
				if (et == EntityStatus.RawDisc) {
					this.hasRawDisk = true;
				}else if(et == EntityStatus.IndependentDisc) {
					this.hasIndependentDisk = true;
				}

				// look up by key
				key = deviceKey(devices[i]);
				vk = (FileEntry) fileEntriesByName.get(key);
				if (vk == null) {
					vk = imageHd
							.toVmFile(new FilePath(
									((VirtualDeviceFileBackingInfo) backing)
											.getFileName()));
					fileEntriesByName.put(key, vk);
				}
				// The shared info object carries the device label into each drive built in this
				// loop and is overwritten per device.
				info.setText(devices[i].getDeviceInfo().getLabel());

				VmDriveConfig fv = VmDriveConfig.create(source.getHelper(), vk, 
						info, source, source.getDatastoreName(vmxPath), et, devices[i]);

				source.getHelper().logDebug(
						"[VmConfig.listDisks] " + fv.getDisplayName() + " : "
								+ fv.getPermissionLevel() + "\t[" + vk.getName()
								+ "]");
				children.add(fv);
			}
			return (children.size() > 0) ? children : null;
		} catch (Exception ex) {
			String msg = "List VM Disks";
			String detail = ex.getMessage();
			if (detail != null && !"".equals(detail))
				msg += " (" + detail + ")";
			if (cache) {
				throw new VmException(msg);
			} else{
				this.getHelper().log("accessFail", this.getEntityId(), null,new String[] { msg });
			}
		}
		return null;
	}

	/**
	 * getVmxPath - a VM member accessor
	 * 
	 * @return vmxPath
	 */
	public final String getVmxPath() {
		return vmxPath;
	}

	/**
	 * isTemplateVm - a VM member accessor
	 * 
	 * @return isTemplate
	 */
	public final boolean isTemplateVm() {
		return isTemplate;
	}

	/**
	 * getVmName - a VM member accessor
	 * 
	 * @return vmName
	 */
	public final String getVmName() {
		return vmName;
	}

	/**
	 * getVmId - a VM member accessor
	 * 
	 * @return vmId
	 */
	public final String getVmId() {
		return vmId;
	}

	/**
	 * getCacheKey - return a key for cache hits built from name and vmx path
	 * 
	 * @return vmKey
	 */
	public final String getCacheKey() {
		return VmInventoryHelper.combineKey(vmName, vmxPath);
	}

	/**
	 * isSnapshotSupported - a VM member accessor
	 * 
	 * @return true
	 */
	public final boolean isSnapshotSupported() {
		return true;
	}

	/**
	 * getFiles2 - get the VM config files from the cached list of all VM
	 * files
	 * 
	 * @return the config files, or null if none
	 */
	@Override
	protected final ArrayList<ConfigFile> getFiles2() {

		ArrayList<ConfigFile> files = new ArrayList<ConfigFile>();
		// filter from cached list of all vm files
		ArrayList<ManagedEntityConfig> children = getCachedFiles(false);
		for (int i = 0; children != null && i < children.size(); i++) {
			ConfigFile cf = (ConfigFile) children.get(i);
			if (FileType.VmConfigFile == cf.getFileType())
				files.add(cf);
		}

		return (files.size() > 0 ? files : null);
	}

	/**
	 * getCachedFiles - return the cached files of this VM, build them if we
	 * have to
	 * 
	 * @return children - the array to return
	 */
	public final ArrayList<ManagedEntityConfig> getCachedFiles(boolean disks) {
		// The file list is built once; a failed build leaves null and is retried on the next call.
		if (cachedFiles == null) {
			try {
				cachedFiles = listAllFiles(true, 0, false);
			} catch (VmException ex) {
			}
		}
		return cachedFiles;
	}

	/**
	 * refreshDiskFlags - reset disk flags from the current devices
	 */
	protected final void refreshDiskFlags() {
		if (machine != null) {
			this.hasRawDisk = false;
			this.hasIndependentDisk = false;
			VirtualDevice[] devices = machine.getConfig().getHardware().getDevice();
			for (int i = 0; devices != null && i < devices.length; i++) {
				if (!(devices[i] instanceof VirtualDisk)
						&& !(devices[i] instanceof VirtualFloppy))
					continue;
				VirtualDeviceBackingInfo backing = devices[i].getBacking();
				if (backing instanceof VirtualDeviceFileBackingInfo) {
					EntityStatus et = deviceKeyType(backing);
					if (et == EntityStatus.RawDisc) {
						this.hasRawDisk = true;
					} else if (et == EntityStatus.IndependentDisc) {
						this.hasIndependentDisk = true;
					}
				} // end if backing is a file
			} // end for all devices
		} // end if machine
	}

	/**
	 * hasIndependentDisks - member accessor for summarizing independent disks
	 * 
	 * @return hasIndependentDisk
	 */
	public final boolean hasIndependentDisks() {
		return this.hasIndependentDisk;
	}

	/**
	 * hasRawDisks - member accessor for summarizing raw disks
	 * 
	 * @return hasRawDisk
	 */
	public final boolean hasRawDisks() {
		return this.hasRawDisk;
	}

	/**
	 * moveTo - move this machine to a new location and update the entity paths
	 * 
	 * @param newname
	 *            the new path/name to set
	 * @param myVmFolder
	 *            the new containing folder or datacenter
	 * @param myhost
	 *            the new host or compute resource
	 * @param myComputeResource
	 *            the new resource pool, not used for templates
	 * @param myDatastore
	 * 			  the new containing datastore 
	 * @return the new entity id, or null
	 */
	public final String moveTo(String newname, ManagedEntity myVmFolder,
			ManagedEntity myhost,  ManagedEntity myComputeResource, ManagedEntity myDatastore) {
		// get helper
		VmInventoryHelper help = getHelper();
		Folder vmFolder = null;
		HostSystem host = null;
		ResourcePool poolFolder = null;
		Datacenter dc = null;
		Datastore ds = null;
		
		try {
			if (myVmFolder instanceof Datacenter) {
				vmFolder = ((Datacenter) myVmFolder).getVmFolder();
			} else if (myVmFolder instanceof Folder) {
				vmFolder = (Folder) myVmFolder;
			}else {
				return null;
			}
			
			if (myhost instanceof HostSystem) {
				host = (HostSystem) myhost;
			} else if (myhost instanceof ComputeResource) {
				HostSystem[] hosts = ((ComputeResource) myhost).getHosts();
				if (hosts != null && hosts.length > 0) {
					// For a compute resource the first host is used; one with no hosts makes the
					// move fail.
					host = hosts[0];
				}
			}
			if (host == null) {
				return null;
			}
			
			if((dc = help.getDatacenter(host)) == null) {
				return null;	
			}
			
			// Templates need no resource pool; other VMs without one cannot be moved.
			if (!isTemplate) {
				if(myComputeResource instanceof ResourcePool) {
					poolFolder = (ResourcePool) myComputeResource;
				}else {
					return null;
			    }
			}
			
			if (myDatastore instanceof Datastore) {
				ds = (Datastore) myDatastore;
			}else {
				return null;
			}
					
		} catch(Exception e) {
			return null;	
		}
		
		// The move is refused when the target host does not support this VM's hardware version.
		if (!help.getConnection().supportsConfigOption(hwVersion, help.getComputeResource(host), host))
			return null;

		String rpPath = "";
		String findPath = "";

		// update my dcRef
		specs.remove(datacenterRef);
		datacenterRef = new InventoryLink(help, dc);
		
		// update my folderRef
		specs.remove(entityRef);
		entityRef = new InventoryLink(help, vmFolder);
		findPath = help.getMappedPath(vmFolder, null, null);

		// update my hostRef
		specs.remove(hostRef);
		hostRef = new InventoryLink(help, host);
		if (poolFolder != null && !this.isTemplate) {
			specs.remove(resourcePoolRef);
			resourcePoolRef = new InventoryLink(help, poolFolder);
			// moving into a vApp, the path is relative to the vApp
			if (help.getVirtualApp(myComputeResource) != null) {
				rpPath = help.getMappedPath(poolFolder, null, null);
				findPath = rpPath;
			}

		}

		// specific to VM and its datastore info
		String vmxPathName = help.getConnection().datastorePathOf(newname, ds);
		// Keeps the file name with its leading slash, e.g. "[ds1] a/b.vmx" gives "/b.vmx".
		String vmxFileName = vmxPath.substring(vmxPath.lastIndexOf("/"));
		vmxPath = vmxPathName + vmxFileName;
		this.setAlias(newname);
		setName2(VmInventoryHelper.decodeUrl(newname));
		// A separator is added only when there is a folder path, so a root move gives just the new
		// name.
		findPath = (findPath.length() > 0) ? findPath + "/" : findPath;
		entityId = findPath + newname;

		return getEntityId();
	}

	/**
	 * isVmx() - Static member access to detect Vmx files
	 * 
	 * @return based on the input string
	 */
	public static boolean isVmx(String name) {
		return (name.endsWith(".vmx"));
	}

	/**
	 * isVmFile() - test if input entry name is among the VM configuration
	 * files
	 * 
	 * @param name
	 *            - a file in the VM's directory
	 * 
	 * @return based on the input string
	 */
	public final boolean isVmFile(String name) {
		if (name.endsWith(".vmx") || name.endsWith(".vmtx")
				|| name.endsWith(".vmsd") || name.endsWith(".vmxf")) {
			return true;
		}
		return false;
	}

	/**
	 * filterFile - copies a VM config file, removing excluded keys and
	 * rewriting disk file paths
	 * 
	 * @param inputF
	 *            - a source config file
	 * @param outputF
	 *            - the filtered file
	 * @param rewriteUuids
	 *            - remove the uuid keys from a vmx file
	 * @param rewritePaths
	 *            - rewrite disk file name entries
	 * @param dSource
	 *            - the original source paths for rewriting
	 * @param dTarget
	 *            - the new target paths
	 * 
	 * @return true if filtering failed
	 */
	public final boolean filterFile(String inputF, String outputF,
			boolean rewriteUuids, boolean rewritePaths, ArrayList<String> dSource,
			ArrayList<String> dTarget) throws IOException {
		boolean failed = false;
		BufferedReader in = null;
		BufferedWriter out = null;

		try 
		{ 			
			String encoding = "UTF-8";
			// detect the encoding declared in the file
			in = new BufferedReader(new InputStreamReader(new FileInputStream(inputF), encoding));
			String current;
			while ((current = in.readLine()) != null) 
			{
				String charset = VmDiskLocator.extractEncoding(current);
				if( charset != null) {
					encoding = charset;
					break;
				}
			}
			in.close();

			ArrayList<String> appendFile = new ArrayList<String>();

			ArrayList<String> removeEntries = new ArrayList<String>();
			// Keys are removed only from .vmx files; other config files are copied with only their
			// path rewrites.
			if (inputF.endsWith(".vmx"))
				addExcludedKeys(rewriteUuids, rewritePaths, removeEntries);

			in = new BufferedReader( new InputStreamReader(new FileInputStream(inputF), encoding) );
			out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(outputF), encoding));
			String str;

			while ((str = in.readLine()) != null) {
				if (rewritePaths) {
					// Look for disk entries with fileName entries to rewrite
					if (str.contains(".fileName =")) {

						int refCount = 0;
						boolean found = false;

						// Stops at the first source path contained in the line; later sources are
						// not tried even if they would also match.
						for (; found == false && refCount < dSource.size(); refCount++) {
							if (str.contains(dSource.get(refCount))) {
								found = true;
							}
						}

						// replace the first matching source path
						if (found) {
							// refCount was incremented once more after the match ended the loop,
							// so refCount - 1 is the index of the first source path found in this
							// line; only its first occurrence is replaced.
							str = StringUtil.replace(str, dSource.get(refCount - 1), dTarget.get(refCount - 1), 1);

							refCount = 0;
							found = false;
						}

						// The offset 11 is the length of ".fileName =", so fn starts just after
						// the equals sign, e.g. the text " \"/vmfs/...\"" for a quoted path.
						String fn = str.substring(str.indexOf(".fileName =") + 11);
						try {
							// Drops everything up to and including the opening quote; a line
							// without a quote keeps fn from its first character, since indexOf
							// returns -1 and -1 + 1 is 0.
							fn = fn.substring(fn.indexOf("\"") + 1);
							if (fn.indexOf("\"") >= 0)
								fn = fn.substring(0, fn.indexOf("\""));
							// local vmfs paths are replaced by datastore paths
							if (fn.startsWith("/vmfs")) {
								String dn = getHelper().getConnection().getLogicalPath(fn);
								getHelper().getConnection();
								str = StringUtil.replace(str, fn, VMHostVCenter.findVmxPath(dn), 1);
							}
						} catch (Exception ex) {
							// the entry is kept unchanged
						}
					} else if (appendFile.size() > 0) {
						appendFile.remove(str);
					}
				}

				boolean skipIt = false;
				for (String elem : removeEntries) {
					// Matching is by substring, so a line is dropped if any excluded key appears
					// anywhere in it, not only as the key name.
					if (str.contains(elem)) {
						skipIt = true;
						break;
					}
				}

				if (!skipIt) {
					out.write(str + "\n");
				}
			}

			for (String elem : appendFile) {
				out.write(elem + "\n");
			}

		} catch (Exception ex) {
			// Any failure, including an open or read error, is reported through the return value
			// rather than thrown; only closing the streams can throw IOException.
			failed = true;
		} finally { // cleanup
			// Close the input stream
			if (in != null)
				in.close();
			// Close the output stream
			if (out != null)
				out.close();
		}
		return failed;
	}

	protected void addExcludedKeys(boolean rewriteUuids, boolean rewritePaths,
			ArrayList<String> removeEntries) {
		if (rewriteUuids && VmConfig.uuidKeys != null) {
			for (String key : uuidKeys) {
				removeEntries.add(key);
			}
		}
	}

	/**
	 * getDatastoreName - determines the first part of the VM's datastore path
	 * 
	 * @param vmxPath
	 *            - the datastore path to the VM's config (vmx) file
	 * 
	 * @return datastoreName - the part before the first "/"
	 */
	private String getDatastoreName(String vmxPath) {
		this.getHelper().getConnection();
		String fullPath = VMHostVCenter.findVmxPath(vmxPath);
		// The name is the part before the first slash; a path without one throws, as indexOf
		// returns -1.
		fullPath = fullPath.substring(0, fullPath.indexOf("/"));
		return fullPath;
	}

	public final void setStartOnPower() {
		startOnPower = true;
	}
	
	/**
	 * isSnapshotSupportedFlag - asks the connection whether snapshots are
	 * supported for this VM
	 */
	public final boolean isSnapshotSupportedFlag() {
		return getHelper().getConnection().hasSnapshotSupport();
	}
	
	public final String getSnapshotName() {
		return snapshotName;
	}
	
	public final String getSnapshotDescription() {
		return snapshotDescription;
	}
	
	public final void setSnapshot(String name, String description) {
		snapshotName = name;
		snapshotDescription = description;
	}
	
	public final VirtualMachineSnapshot findSnapshot() {
		if (machine == null) {
			return null;
		}
		VirtualMachineSnapshotInfo snapshotInfo = machine.getSnapshot();
		if (snapshotInfo == null) {
			return null;
		}
		VirtualMachineSnapshotTree[] rootSnapshotList = snapshotInfo
				.getRootSnapshotList();
		return findSnapshotIn(rootSnapshotList, snapshotName, snapshotDescription);
	}
	
	private VirtualMachineSnapshot findSnapshotIn(
			VirtualMachineSnapshotTree[] rootChildren, 
			String target, String matchDesc) {
		if (rootChildren != null && target != null) {
			// Depth-first search: a node is checked before its children, and the first match in
			// tree order is returned.
			for (VirtualMachineSnapshotTree snap : rootChildren) {
				if (target.equals(snap.getName())) {
					// without a description any name match will do
					if( matchDesc == null || matchDesc.equals(snap.getDescription())) {
						return (VirtualMachineSnapshot) MorUtil
								.createExactManagedObject(getServiceInstance().getServerConnection(),snap.getSnapshot());
					}
				}
				VirtualMachineSnapshot findMatch = findSnapshotIn(snap.getChildSnapshotList(),
						target, matchDesc);
				if (findMatch != null) {
					return findMatch;
				}
			}
		}
		return null;
	}
	
	public boolean isDiskBacked() {
		return false;
	}

	@Override
	public final String getSecondaryName() {
		if( isTemplate ) {
			return "";
		}
		// Templates have no secondary name; for others it is the name and id joined by " * ".
		String s = " * "; // default divider string
		return vmName + s + vmId;
	}
	

	@Override
	public final boolean applyEntity(ManagedEntity inEntity, boolean update,
			boolean refresh) {
		return updateFrom((VirtualMachine) inEntity, update, refresh);
	}

	@Override
	public final ManagedEntity getEntity2() {
		return (ManagedEntity)this.machine;
	}

	@Override
	public final ExtensibleManagedObject getManagedObject() {
		return this.machine;
	}

	/**
	 * The resource pool link of the VM; the VM is restored into it and its VDDK disks are
	 * recreated through it.
	 */
	public final InventoryLink getVmLink() {
		return resourcePoolRef;
	}

	/**
	 * Takes over the snapshot and start-on-power state of another config of the same VM.
	 */
	public final void copyFrom(VmConfig other) {
		setSnapshot(other.getSnapshotName(), other.getSnapshotDescription());
		startOnPower = other.startOnPower;
	}

	public final boolean isSuspended() {
		return getPermissionLevel() == EntityStatus.Suspended;
	}

	/**
	 * Independent disks are left out of the disk list when disks are not checked.
	 */
	public final boolean excludesIndependentDisks() {
		return !checkDisks;
	}
}
