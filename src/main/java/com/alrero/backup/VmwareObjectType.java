/*
 * Lists the kinds of VMware inventory and file objects and resolves a short index to one of them
 * by position.
 */
package com.alrero.backup;

/**
 * Types of VMware objects.
 */
public enum VmwareObjectType
{
	Folder,
	File,
	DataCenter,
	HostSystem,
	ClusterComputeRes,
	ResourcePool,
	VirtualApp,
	DistributedVirtualSwitch,
	DistributedVirtualPortGroup,
	StoragePod,
	VirtualMachine,
	Datastore,
	Network,
	VCenterLicensing,
	VCenterServerSettings,
	VCenterCustomAttributes, 
	VCenterMessageOfTheDay,
	VCenterRoles,
	VCenterScheduledTasks,
	VCenterHostProfiles,
	VmDrive,
	VirtualMachineVddk,
	FileHostProfile,
	FileVm,
	FileVmVddkDisk,
	FileVmVddkDelta;

	/**
	 * The array repeats the declaration order. Adding or reordering a constant needs the same
	 * change here, or fromIndex returns a different constant for the same index.
	 */
	private static final VmwareObjectType[] constants = new VmwareObjectType[]{Folder, File, DataCenter, HostSystem, ClusterComputeRes, ResourcePool, VirtualApp,
																												 DistributedVirtualSwitch, DistributedVirtualPortGroup,
																												 StoragePod, VirtualMachine, Datastore, Network,
																												 VCenterLicensing, VCenterServerSettings, VCenterCustomAttributes,
																												 VCenterMessageOfTheDay, VCenterRoles, VCenterScheduledTasks,
																												 VCenterHostProfiles, VmDrive, VirtualMachineVddk,
																												 FileHostProfile, FileVm, FileVmVddkDisk, FileVmVddkDelta}.clone();

	public static VmwareObjectType fromIndex(short idx)
	{
		// Index 0 gives Folder and 25 gives FileVmVddkDelta; anything outside 0..25 throws
		// ArrayIndexOutOfBoundsException.
		return constants[idx];
	}
}
