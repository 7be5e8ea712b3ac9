package com.alrero.backup;

/**
 * State of a VMware inventory item: connection state of a host, state and power state of a
 * virtual machine, and the kind of a virtual disk.
 */
public enum EntityStatus
{
	None,
	Unknown,
	Connected,
	Disconnected,
	NotResponse,
	InActive,
	Orphaned,
	InAccessible,
	InValid,
	PowerOn,
	PowerOff,
	Suspended,
	Running,
	Stopped,
	RawDisc,
	IndependentDisc,
	NormalDisc
}
