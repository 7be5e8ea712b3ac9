/*
 * Guest OS families, with Null at ordinal 0; fromOrdinal indexes a cached values() copy.
 */
package com.alrero.backup;

public enum GuestOsFamily {
	Null, 
	Linux, 
	Win;

	public static GuestOsFamily fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final GuestOsFamily[] constants = GuestOsFamily.values().clone();
}
