/*
 * Object kinds with Unknown at ordinal 0; fromOrdinal indexes a cached values() copy by position.
 */
package com.alrero.backup;

public enum ObjectKind {
	Unknown, 
	ManagedEntity, 
	Profile, 
	StorageResourceManager;

	public static ObjectKind fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final ObjectKind[] constants = ObjectKind.values().clone();
}
