package com.alrero.backup;

/**
 * Kind of virtual device, as tagged in a serialized VM config spec. The tag is the ordinal, so
 * the order must not change.
 */
public enum VirtualDeviceType {
	Null,
	ParaVirtScsiCtlr,
	VirtBusLogCtlr,
	VirtCdrom,
	VirtDisk,
	VirtE1000,
	VirtE1000e,
	VirtEnsoniq1371,
	VirtFloppy,
	VirtHdAudCard,
	VirtIDECtlr,
	VirtKeyboard,
	VirtLsiLogCtlr,
	VirtLsiLogSASCtlr,
	VirtMachVMCIDev,
	VirtMachVMIROM,
	VirtMachVidCard,
	VirtPciCtlr,
	VirtPciPT,
	VirtPCNet32,
	VirtPS2Ctlr,
	VirtParaPort,
	VirtPointDev,
	VirtScsiPT,
	VirtSioCtlr,
	VirtSerPort,
	VirtSndBstr16,
	VirtUsb,
	VirtUsbCtlr,
	VirtUsbXHCICtlr,
	VirtVmxnet2,
	VirtVmxnet3,
	VirtEthCard,
	VirtCtlr,
	VirtScsiCtlr,
	VirtSndCard,
	VirtVmxnet,
	Base;

	/**
	 * Positional decode of a stored tag; a negative tag (no value) gives Null.
	 */
	public static VirtualDeviceType fromCode(short code) {
		return code < 0 ? Null : constants[code];
	}

	private static final VirtualDeviceType[] constants = VirtualDeviceType.values().clone();
}
