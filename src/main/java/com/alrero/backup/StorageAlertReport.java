/*
 * Report that passes its base directory, "StorageAlert" and the event logger to CachedReport. Each
 * parsed entry becomes a StorageAlertSummaryRecord. The static resource bundle is shared with that
 * record for its error messages.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

public final class StorageAlertReport extends CachedReport
{
	private static ObcRes resource = ProjectInfo.getResource();

	public StorageAlertReport(File baseDir, EventLogger logQueue)
	{
		super(baseDir, "StorageAlert", logQueue);
	}

	protected final RecordEntry parseEntry(File file, String[] lines) throws RecordParseException
	{
		return new StorageAlertSummaryRecord(file, lines);
	}

	public final String getLogName()
	{
		return "StorageAlertSummary";
	}
	
	static ObcRes getResources()
	{
		return resource;
	}
}
