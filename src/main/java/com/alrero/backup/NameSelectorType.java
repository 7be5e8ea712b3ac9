/*
 * Name selector kinds; fromOrdinal maps 0, 1 and 2 to Null, Base and NameArray.
 */
package com.alrero.backup;

public enum NameSelectorType {
	Null, 
	Base, 
	NameArray;

	public static NameSelectorType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final NameSelectorType[] constants = NameSelectorType.values().clone();
}
