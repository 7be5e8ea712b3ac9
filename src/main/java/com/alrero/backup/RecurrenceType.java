/*
 * Schedule recurrence kinds decoded by position from a cached values() copy; fromOrdinal(8) gives
 * Once, and ordinals beyond 9 throw.
 */
package com.alrero.backup;

public enum RecurrenceType {
	Null, 
	AfterStartup, 
	MonthlyByDay, 
	MonthlyByWeekday, 
	Monthly, 
	Weekly, 
	Daily, 
	Hourly, 
	Once, 
	Recurrent;

	public static RecurrenceType fromOrdinal(short ordinal) {
		return constants[ordinal];
	}

	private static final RecurrenceType[] constants = RecurrenceType.values().clone();
}
