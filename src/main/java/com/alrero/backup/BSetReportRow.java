package com.alrero.backup;

import java.util.Date;

/**
 * One row of the restore report: one restore job of a backup set from one destination, with its
 * times, status and what was downloaded.
 */
public final class BSetReportRow
{
	private final Date date;
	private final String backupSetId;
	private final String backupSetName;
	private final String backupSetType;
	private final String jobId;
	private final long startTime;
	private final long endTime;
	private final String destinationId;
	private final String destinationName;
	private final String destinationType;
	private final long downloadedSize;
	private final long downloadedFileCount;
	private final JobStatus status;

	public BSetReportRow(Date date, String backupSetId, String backupSetName, String backupSetType, String jobId, long startTime, long endTime,
			String destinationId, String destinationName, String destinationType, long downloadedSize, long downloadedFileCount, JobStatus status)
	{
		this.date = date;
		this.backupSetId = backupSetId;
		this.backupSetName = backupSetName;
		this.backupSetType = backupSetType;
		this.jobId = jobId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.destinationId = destinationId;
		this.destinationName = destinationName;
		this.destinationType = destinationType;
		this.downloadedSize = downloadedSize;
		this.downloadedFileCount = downloadedFileCount;
		this.status = status;
	}

	/** The date of the restore record. */
	public final Date getRestoreTime()
	{
		return date;
	}

	public final String getBackupSetId()
	{
		return backupSetId;
	}

	public final String getBackupSetName()
	{
		return backupSetName;
	}

	public final String getBackupSetType()
	{
		return backupSetType;
	}

	public final String getJobId()
	{
		return jobId;
	}

	public final long getStartTime()
	{
		return startTime;
	}

	public final long getEndTime()
	{
		return endTime;
	}

	/** The destination restored from. */
	public final String getDestinationId()
	{
		return destinationId;
	}

	public final String getDestinationName()
	{
		return destinationName;
	}

	public final String getDestinationType()
	{
		return destinationType;
	}

	public final long getDownloadedSize()
	{
		return downloadedSize;
	}

	public final long getDownloadedFileCount()
	{
		return downloadedFileCount;
	}

	public final JobStatus getStatus()
	{
		return status;
	}

	public final JobStatus getJobStatus()
	{
		return status;
	}

	/** Rows are the same when they are for the same job of the same set from the same destination. */
	@Override
	public final boolean equals(Object obj)
	{
		if (!(obj instanceof BSetReportRow))
		{
			return false;
		}
		BSetReportRow o = (BSetReportRow) obj;
		return same(backupSetId, o.backupSetId) && same(jobId, o.jobId) && same(destinationId, o.destinationId);
	}

	@Override
	public final int hashCode()
	{
		return (backupSetId == null ? 0 : backupSetId.hashCode()) ^ (jobId == null ? 0 : jobId.hashCode());
	}

	private static boolean same(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
