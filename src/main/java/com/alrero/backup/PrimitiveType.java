/*
 * Primitive type tags decoded by position; String is 2, before the numeric kinds Byte through
 * Float.
 */
package com.alrero.backup;

public enum PrimitiveType {
	Null, 
	Boolean, 
	String, 
	Byte, 
	Short, 
	Integer, 
	Long, 
	Float;

	public static PrimitiveType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final PrimitiveType[] constants = PrimitiveType.values().clone();
}
