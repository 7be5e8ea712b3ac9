/*
 * Folder kinds; fromOrdinal(0) gives RootFolder and fromOrdinal(2) gives VmFolder, read from a
 * cached values() array.
 */
package com.alrero.backup;

public enum FolderType {
	RootFolder, 
	HostFolder, 
	VmFolder, 
	DatastoreFolder, 
	NetworkFolder, 
	SettingsFolder;

	public static FolderType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final FolderType[] constants = FolderType.values().clone();
}
