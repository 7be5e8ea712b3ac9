package com.alrero.backup;

import java.io.File;

public final class BackupAlertReport extends CachedReport
{
	/**
	 * Records go under the "BackupAlert" subdirectory.
	 */
	public BackupAlertReport(File baseDir, EventLogger logQueue)
	{
		super(baseDir, "BackupAlert", logQueue);
	}

	/**
	 * Like the missed backup reminders, each record holds the creation time and the last update
	 * time of an alert.
	 */
	protected final RecordEntry parseEntry(File file, String[] lines) throws RecordParseException
	{
		return new StorageAlertSummaryRecord(file, lines);
	}

	public final String getLogName()
	{
		return "BackupAlertSummary";
	}
}
