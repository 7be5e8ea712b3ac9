package com.alrero.backup;

import java.io.File;

public final class MissedBackupReminderReport extends CachedReport
{
	/**
	 * Records go under the "MissedBackupReminder" subdirectory.
	 */
	public MissedBackupReminderReport(File baseDir, EventLogger logQueue)
	{
		super(baseDir, "MissedBackupReminder", logQueue);
	}

	/**
	 * Each record holds the creation time and the last update time of a reminder.
	 */
	protected final RecordEntry parseEntry(File file, String[] lines) throws RecordParseException
	{
		return new StorageAlertSummaryRecord(file, lines);
	}

	public final String getLogName()
	{
		return "MissedBackupReminderSummary";
	}
}
