/*
 * Value type tags decoded by position; Long sits at 6 before Integer at 7, so fromOrdinal(7) is
 * Integer.
 */
package com.alrero.backup;

public enum JavaValueType {
	Null, 
	Boolean, 
	Byte, 
	Char, 
	Double, 
	Float, 
	Long, 
	Integer, 
	Short, 
	String;

	public static JavaValueType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final JavaValueType[] constants = JavaValueType.values().clone();
}
