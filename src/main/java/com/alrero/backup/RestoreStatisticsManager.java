/*
 * Keeps restore statistics as one CreateLogRecord per backup set, source and job, held in the
 * inherited cache of a directory-backed store named "Restore". An entry is written when a job
 * starts and rewritten under the same key when a count arrives. Stored lines parse back into the
 * same record type.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.util.Date;

public final class RestoreStatisticsManager extends RecordStore
{
	private static ObcRes resource = ProjectInfo.getResource();

	/**
	 * Constructor used to initialize an object of the RestoreStatisticsManager class.
	 * 
	 * @param dir
	 * @param notifier
	 */
	public RestoreStatisticsManager(File dir, EventLogger notifier)
	{
		super(dir, "Restore", notifier);
	}

	protected final RecordEntry parseEntry(File file, String[] lines) throws RecordParseException
	{
		CreateLogRecord record = new CreateLogRecord(file, lines);
		return record;
	}

	/**
	 * Retrieve the report name for this class.
	 * 
	 * @return The report name.
	 */
	public final String getTypeName()
	{
		return "RestoreStatistics";
	}

	/**
	 * Key parts are joined with "+"; for bset B1, source D1 and job J it is the date part of J,
	 * then B1, D1 and J.
	 */
	private static String buildKey(String bsetId, String sourceId, String jobId)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(BackupDateUtil.extractDatePart(jobId)).append("+").append(bsetId).append("+").append(sourceId).append("+").append(jobId);
		return sb.toString();
	}

	public final void addRecord(String bsetId, String sourceId, String jobId)
	{
		// Holding the cache lock makes creating and putting the entry one step for other writers.
		synchronized (getCache())
		{
			// A count of -1 marks a job with no count yet; addRecordWithCount replaces it under
			// the same key.
			CreateLogRecord record = new CreateLogRecord(getDirectory(), new Date(), bsetId, sourceId, jobId, config, -1);
			getCache().putEntry(buildKey(bsetId, sourceId, jobId), record);
		}
	}

	/**
	 * @param bsetId
	 * @param sourceId
	 * @param jobId
	 * @param count
	 */
	public final void addRecordWithCount(String bsetId, String sourceId, String jobId, long count)
	{
		synchronized (getCache())
		{
			CreateLogRecord record = new CreateLogRecord(getDirectory(), new Date(), bsetId, sourceId, jobId, config, count);
			getCache().putEntry(buildKey(bsetId, sourceId, jobId), record);
		}
	}

	static ObcRes getResource()
	{
		return resource;
	}
}
