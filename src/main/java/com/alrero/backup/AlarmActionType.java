/*
 * Enumerates alarm action kinds; fromOrdinal maps a short back to its constant by declaration
 * position.
 */
package com.alrero.backup;

public enum AlarmActionType {
	Null, 
	Create, 
	Method, 
	RunScript, 
	SendEmail, 
	SendSNMP;

	public static AlarmActionType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final AlarmActionType[] constants = AlarmActionType.values().clone();
}
