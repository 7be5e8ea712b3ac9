/*
 * NIC spec kinds decoded by declaration position; fromOrdinal(2) returns Pnic.
 */
package com.alrero.backup;

public enum NicSpecType {
	Null, 
	Base, 
	Pnic;

	public static NicSpecType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final NicSpecType[] constants = NicSpecType.values().clone();
}
