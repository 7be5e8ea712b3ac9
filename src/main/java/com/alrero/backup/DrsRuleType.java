/*
 * DRS rule kinds; fromOrdinal indexes a cached values() copy, so fromOrdinal(3) yields
 * ClusterAntiAffinity and reordering changes decoding.
 */
package com.alrero.backup;

public enum DrsRuleType {
	Null, 
	Base, 
	ClusterAffinity, 
	ClusterAntiAffinity, 
	ClusterVmHost, 
	VirtualDiskAntiAffinity;

	public static DrsRuleType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final DrsRuleType[] constants = DrsRuleType.values().clone();
}
