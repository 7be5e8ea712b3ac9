/*
 * License data kinds with no Null entry, so fromOrdinal(0) returns Base; ordinals beyond 3 throw.
 */
package com.alrero.backup;

public enum LicenseDataType {
	Base, 
	KeyValue, 
	License, 
	KeyValueArray;

	public static LicenseDataType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final LicenseDataType[] constants = LicenseDataType.values().clone();
}
