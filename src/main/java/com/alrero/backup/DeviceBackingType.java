package com.alrero.backup;

/**
 * Kind of device backing, as tagged in a serialized VM config spec. The tag is the ordinal, so
 * the order must not change.
 */
public enum DeviceBackingType {
	Null,
	CdromAtapi,
	CdromIso,
	CdromPt,
	CdromRA,
	CdromRPt,
	DiskFlatV1,
	DiskFlatV2,
	DiskPartRDV2,
	DiskRDMapV1,
	DiskRDMapV2,
	DiskSparseV1,
	DiskSparseV2,
	EthCDVP,
	EthCLN,
	EthCN,
	FpyDev,
	FpyImg,
	FpyRD,
	PciPTD,
	PllPDev,
	PllPFile,
	PtDDev,
	ScsiPTDev,
	SerPDev,
	SerPFile,
	SerPPipe,
	SerPURI,
	SndCDev,
	UsbRCli,
	UsbRHost,
	UsbUsb,
	DeviceDev,
	DeviceFile,
	DevicePipe,
	DeviceRDev,
	DeviceURI,
	Base;

	/**
	 * Positional decode of a stored tag; a negative tag (no value) gives Null.
	 */
	public static DeviceBackingType fromCode(short code) {
		return code < 0 ? Null : constants[code];
	}

	private static final DeviceBackingType[] constants = DeviceBackingType.values().clone();
}
