/*
 * Storage alert summary kept as two text lines: a creation time and a last-update time, both
 * millisecond numbers. The constructor parses them. It throws RecordParseException with a
 * localized message for a null array, fewer than two lines, or an unparsable number. getLines
 * writes both values back in the same order. Two records are equal when their lastUpdate values
 * match, whatever their creation time or file.
 */
package com.alrero.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class StorageAlertSummaryRecord extends CacheEntry4
{
	private Date createTime;
	// dirty flag when object has changed and needs to be saved
	private boolean active = false;
	private File file;
	private long lastRun = 0;	
	StorageAlertSummaryRecord(File srcFile, String[] rawData) throws RecordParseException
	{
		file = srcFile;
		if (rawData == null)
		{
			throw new RecordParseException("[StorageAlertSummaryRecord.parse]" +
					StorageAlertReport.getResources().getMessage("REPORT_PARSE_LINE_NULL", srcFile.getAbsolutePath()));
		}

		// Lines beyond the first two are ignored.
		if (rawData.length < 2)
		{
			throw new RecordParseException("[StorageAlertSummaryRecord.parse]" +
					StorageAlertReport.getResources().getMessage("REPORT_COLUMNS_LESS_ERROR", srcFile.getAbsolutePath()));
		}

		try
		{
			// Example: lines {"1000", "2000"} give a createTime 1000 ms after the epoch and a
			// lastUpdate of 2000.
			createTime = new Date(Long.parseLong(rawData[0]));
			lastUpdate = Long.parseLong(rawData[1]);
		}
		catch (Exception e)
		{
			throw new RecordParseException("[StorageAlertSummaryRecord.parse]" +
					StorageAlertReport.getResources().getMessage("REPORT_UNKNOWN_ERROR", srcFile.getAbsolutePath(), e.getMessage()));
		}
	}
	
	public final File getFile()
	{
		return file;
	}
	
	public final Date getDate()
	{
		return createTime;
	}
	
	public final boolean isDirty()
	{
		return active;
	}
	
	public final void clearDirty(boolean dirty)
	{
		active = false;
	}

	public final long getLastUpdate()
	{
		return 0;
	}

	/**
	 * The output order must match the parse order in the constructor, so a written record reads
	 * back with the same values.
	 */
	public final String[] getLines()
	{
		List<String> lines = new ArrayList<String>();
		lines.add(Long.toString(createTime.getTime()));
		lines.add(Long.toString(lastUpdate));
		return (String[]) lines.toArray(new String[lines.size()]);
	}
	
	public final boolean equals(Object obj)
	{
		if (!(obj instanceof StorageAlertSummaryRecord))
		{
			return false;
		}
		else
		{
			StorageAlertSummaryRecord summary = (StorageAlertSummaryRecord) obj;
			if (lastUpdate == summary.lastUpdate)
			{
				return true;
			}
		}
		return false;
	}

	public final String toString()
	{
		StringBuffer s = new StringBuffer();
		// lastUpdate is printed twice, formatted and raw: "... (2000)".
		s.append("Create Log Time = ").append(BackupDateUtil.formatDateTime(createTime)).append(", ");
		s.append("Last Run = ").append(BackupDateUtil.formatDateTimeMillis(lastUpdate)).append(" (").append(lastUpdate).append(")");
		
		return s.toString();
	}
}
