package com.alrero.backup;

/**
 * Kind of bootable device in a VM boot order, as tagged in a serialized VM config spec. The tag is the ordinal, so
 * the order must not change.
 */
public enum BootDeviceKind {
	Null,
	Cdrom,
	Disk,
	Ethernet,
	Floppy,
	Base;

	/**
	 * Positional decode of a stored tag; a negative tag (no value) gives Null.
	 */
	public static BootDeviceKind fromCode(short code) {
		return code < 0 ? Null : constants[code];
	}

	private static final BootDeviceKind[] constants = BootDeviceKind.values().clone();
}
