/*
 * Profile kinds; fromOrdinal maps 0 to Null, 1 to Base and 2 to VmWare.
 */
package com.alrero.backup;

public enum ProfileKind {
	Null, 
	Base, 
	VmWare;

	public static ProfileKind fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final ProfileKind[] constants = ProfileKind.values().clone();
}
