/*
 * Managed object kinds decoded by position from a cached values() copy; fromOrdinal(10) gives MOR,
 * the last valid ordinal.
 */
package com.alrero.backup;

public enum ManagedObjectType {
	Null, 
	Base, 
	ResPool, 
	Cluster, 
	VMConfig, 
	VMRelocate, 
	VMClone, 
	VMMove, 
	Host, 
	StoragePod, 
	MOR;

	public static ManagedObjectType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final ManagedObjectType[] constants = ManagedObjectType.values().clone();
}
