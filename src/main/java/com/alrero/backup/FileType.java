/*
 * File kinds decoded from a short by declaration position; values outside 0 to 5 throw an index
 * exception.
 */
package com.alrero.backup;

public enum FileType {
	VmFloppyFile, 
	VmHardDiskFile, 
	VmConfigFile, 
	HostProfile, 
	VmVddkDiskFile, 
	VmVddkDeltaFile;

	public static FileType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final FileType[] constants = FileType.values().clone();
}
