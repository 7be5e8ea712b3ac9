package com.alrero.backup;

import java.util.Date;

/**
 * One row of the backup report: one job of a backup set to one destination, with its times,
 * status and file counts.
 */
public final class BackupReportRow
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
	private final FileCountSummary newFiles;
	private final FileCountSummary updatedFiles;
	private final FileCountSummary updatedPermissions;
	private final FileCountSummary deletedFiles;
	private final FileCountSummary movedFiles;
	private final JobStatus status;

	public BackupReportRow(Date date, String backupSetId, String backupSetName, String backupSetType, String jobId, long startTime, long endTime,
			String destinationId, String destinationName, String destinationType, FileCountSummary newFiles, FileCountSummary updatedFiles,
			FileCountSummary updatedPermissions, FileCountSummary deletedFiles, FileCountSummary movedFiles, JobStatus status)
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
		this.newFiles = newFiles;
		this.updatedFiles = updatedFiles;
		this.updatedPermissions = updatedPermissions;
		this.deletedFiles = deletedFiles;
		this.movedFiles = movedFiles;
		this.status = status;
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

	/** The job name, which is the time the job started (yyyy-MM-dd-HH-mm-ss). */
	public final String getJobId()
	{
		return jobId;
	}

	public final long getStartTime()
	{
		return startTime;
	}

	/** When the job ran: its start time in epoch milliseconds. */
	public final long getBackupTime()
	{
		return startTime;
	}

	public final long getEndTime()
	{
		return endTime;
	}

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

	public final FileCountSummary getNewFiles()
	{
		return newFiles;
	}

	public final FileCountSummary getUpdatedFiles()
	{
		return updatedFiles;
	}

	public final FileCountSummary getUpdatedPermissions()
	{
		return updatedPermissions;
	}

	public final FileCountSummary getDeletedFiles()
	{
		return deletedFiles;
	}

	public final FileCountSummary getMovedFiles()
	{
		return movedFiles;
	}

	public final JobStatus getStatus()
	{
		return status;
	}

	/** Rows are the same when they are for the same job of the same set to the same destination. */
	@Override
	public final boolean equals(Object obj)
	{
		if (!(obj instanceof BackupReportRow))
		{
			return false;
		}
		BackupReportRow o = (BackupReportRow) obj;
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
