/*
 * Customization kinds whose fromOrdinal looks up a cached values() copy; ordinals outside 0 to 3
 * throw.
 */
package com.alrero.backup;

public enum CustomizationType {
	Null, 
	LinuxPrep, 
	Sysprep, 
	SysprepText;

	public static CustomizationType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final CustomizationType[] constants = CustomizationType.values().clone();
}
