package com.alrero.backup;

import java.io.File;
import java.util.Date;

/**
 * One restore job line in a daily report. getLines and the 13-column parse constructor must keep
 * the same field order.
 */
public final class RestoreRecord extends ReportRecord
{
	private boolean dirty;
	private long lastModified;
	private Date createTime;
	private String bsetId;
	private String bsetName;
	private String type;
	private String jobId;
	private long startTime;
	private long endTime;
	private String sourceId;
	private String sourceName;
	private String sourceType;
	private long downloadSize;
	private long downloadFiles;
	private JobStatus status;
	private File parentDir;
	private File file;

	/**
	 * Constructor used to initialize an object of the RestoreRecord class.
	 */
	RestoreRecord()
	{
		dirty = false;
		lastModified = 0;
		bsetId = "";
		bsetName = "";
		type = "";
		jobId = "";
		startTime = 0;
		endTime = 0;
		sourceId = "";
		sourceName = "";
		sourceType = "";
		downloadSize = 0;
		downloadFiles = 0;
		status = JobStatus.UNKNOWN;
	}

	/**
	 * Constructor used to initialize an object of the RestoreRecord class.
	 *
	 * @param dir
	 * @param sBSetId
	 * @param sBSetName
	 * @param sType
	 * @param sJobId
	 * @param iStartTime
	 * @param iEndTime
	 * @param sSrcId
	 * @param sSrcName
	 * @param sSrcType
	 * @param iTotalSize
	 * @param iTotalNoFiles
	 * @param iStatus
	 * @param notifier
	 */
	RestoreRecord(File dir, String sBSetId, String sBSetName, String sType, String sJobId, long iStartTime, long iEndTime, String sSrcId, String sSrcName, String sSrcType, long iTotalSize, long iTotalNoFiles,
			JobStatus iStatus, EventLogger notifier)
	{
		parentDir = dir;
		file = getLogFile(dir, sJobId);
		createTime = new Date();
		bsetId = sBSetId;
		bsetName = sBSetName;
		type = sType;
		jobId = sJobId;
		startTime = iStartTime;
		endTime = iEndTime;
		sourceId = sSrcId;
		sourceName = sSrcName;
		sourceType = sSrcType;
		downloadSize = iTotalSize;
		downloadFiles = iTotalNoFiles;
		status = iStatus;
		// A new record starts out modified, with lastModified set to now.
		markModified();
	}

	/**
	 * Constructor used to initialize an object of the RestoreRecord class.
	 * 
	 * @param file
	 * @param lines
	 * @throws LogParseException
	 */
	RestoreRecord(File file, String[] lines) throws LogParseException
	{
		// A line needs at least 13 columns. Extra columns are ignored.
		if (lines == null)
		{
			throw new LogParseException(
					new StringBuffer().append("[RestoreRecord.parse]").append(RestoreReportManager.getResource().getMessage("REPORT_PARSE_LINE_NULL", file.getAbsolutePath())).toString());
		}
		else if (lines.length < 13)
		{
			throw new LogParseException(
					new StringBuffer().append("[RestoreRecord.parse]").append(RestoreReportManager.getResource().getMessage("REPORT_COLUMNS_LESS_ERROR", file.getAbsolutePath())).toString());
		}

		try
		{
			createTime = new Date(Long.parseLong(lines[0]));
			bsetId = lines[1];
			bsetName = lines[2];
			type = lines[3];
			jobId = lines[4];
			startTime = Long.parseLong(lines[5]);
			endTime = Long.parseLong(lines[6]);
			sourceId = lines[7];
			sourceName = lines[8];
			sourceType = lines[9];
			downloadSize = Long.parseLong(lines[10]);
			downloadFiles = Long.parseLong(lines[11]);
			status = JobStatus.parse(lines[12]);
		}
		catch (Exception e)
		{
			// Any number or status parse error is wrapped in LogParseException, along with the
			// file path.
			throw new LogParseException(new StringBuffer().append("[RestoreRecord.parse]").append(RestoreReportManager.getResource().getMessage("REPORT_UNKNOWN_ERROR", file.getAbsolutePath(), e.getMessage())).toString());
		}
		this.file = file;
		// A parsed record has its parent directory taken from the file it came from.
		parentDir = file.getParentFile();
	}

	public final File getFile()
	{
		return file;
	}

	public final Date getDate()
	{
		return createTime;
	}

	public final boolean isFinished()
	{
		return dirty;
	}

	public final void setFinished(boolean finished)
	{
		dirty = finished;
	}

	/**
	 * Generate the key used for caching.
	 *
	 * @return The string presentation of the key.
	 */
	public final String getKey()
	{
		return RestoreReportManager.buildKey(BackupDateUtil.extractDatePart(jobId), bsetId, jobId);
	}

	/**
	 * Retrieve the string presentation of the record.
	 *
	 * @return The string array presentation of this instance.
	 */
	public final String[] getLines()
	{
		// Column order: create time, set ID, set name, type, job ID, start, end, source ID, name
		// and type, size, files, status.
		return new String[] { Long.toString(createTime.getTime()), bsetId, bsetName, type, jobId, Long.toString(startTime), Long.toString(endTime), sourceId, sourceName, sourceType, Long.toString(downloadSize),
				Long.toString(downloadFiles), status.name() };
	}

	/**
	 * Returns Backup Set ID.
	 * <p>
	 * Method use to return Backup Set ID.
	 * </p>
	 *
	 * @return Backup Set ID.
	 *
	 */
	public final String getBsetId()
	{
		return bsetId;
	}

	/**
	 * Returns Backup Set Name.
	 * <p>
	 * Method use to return Backup Set Name.
	 * </p>
	 *
	 * @return Backup Set Name.
	 *
	 */
	public final String getBsetName()
	{
		return bsetName;
	}

	/**
	 * Returns Backup Type.
	 * <p>
	 * Method use to return Backup Type (IMAGE or FILE).
	 * </p>
	 *
	 * @return Backup Type.
	 *
	 */
	public final String getType()
	{
		return type;
	}

	/**
	 * Returns Job ID.
	 * <p>
	 * Method use to return Job ID.
	 * </p>
	 *
	 * @return Job ID.
	 *
	 */
	public final String getJobId()
	{
		return jobId;
	}

	/**
	 * Returns backup start time.
	 * <p>
	 * Method use to return backup start time.
	 * </p>
	 *
	 * @return Start time.
	 *
	 */
	public final long getStartTime()
	{
		return startTime;
	}

	/**
	 * Returns backup end time.
	 * <p>
	 * Method use to return backup end time.
	 * </p>
	 *
	 * @return End time.
	 *
	 */
	public final long getEndTime()
	{
		return endTime;
	}

	public final void setEndTime(long iEndTime)
	{
		markModified();
		endTime = iEndTime;
	}

	public final void setTimestamp(Date date)
	{
		// Changes only the create time. The record is not marked modified.
		createTime = date;
	}

	/**
	 * Returns Destination ID.
	 * <p>
	 * Method use to return Destination ID.
	 * </p>
	 *
	 * @return Destination.
	 *
	 */
	public final String getSourceId()
	{
		return sourceId;
	}

	/**
	 * Returns Destination Name.
	 * <p>
	 * Method use to return Destination Name.
	 * </p>
	 *
	 * @return Destination Name.
	 *
	 */
	public final String getSourceName()
	{
		return sourceName;
	}

	/**
	 * Returns Destination Type.
	 * <p>
	 * Method use to return Destination Type (ONE_TIME or CONTINUOUS).
	 * </p>
	 *
	 * @return Destination Type.
	 *
	 */
	public final String getSourceType()
	{
		return sourceType;
	}

	/**
	 * Returns the downloaded size.
	 *
	 * @return Downloaded size.
	 *
	 */
	public final long getDownloadSize()
	{
		return downloadSize;
	}

	public final void addDownload(long totalNoFiles, long totalSize)
	{
		// Values are added, so repeated calls add up, for example 10 files then 5 files gives 15.
		markModified();
		downloadSize += totalSize;
		downloadFiles += totalNoFiles;
	}

	/**
	 * Returns the no. of files downloaded.
	 * 
	 * @return No. of files downloaded.
	 */
	public final long getDownloadFiles()
	{
		return downloadFiles;
	}

	/**
	 * Returns status of the restore.
	 * <p>
	 * Warning: Status will not be correct if the restore is still pending.
	 * </p>
	 *
	 * @return Status of the restore.
	 *
	 */
	public final JobStatus getStatus()
	{
		return status;
	}

	public final void setStatus(JobStatus iStatus)
	{
		markModified();
		status = iStatus;
	}

	public final long getTimestamp()
	{
		return lastModified;
	}

	private void markModified()
	{
		dirty = true;
		lastModified = System.currentTimeMillis();
	}

	/** Whether an in-progress record without end time has gone stale. */
	public final boolean isDue()
	{
		long MAX_STALE_TIME;

		// Only a record still IN_PROGRESS with no end time can go stale.
		if ((endTime > 0) || (status != JobStatus.IN_PROGRESS))
		{
			return false;
		}

		// 12 hours
		MAX_STALE_TIME = 43200000L;

		/** Types other than FILE get 7 days */
		if (!"FILE".equals(type))
		{
			// 43,200,000 ms times 14 is 604,800,000 ms, which is 7 days.
			MAX_STALE_TIME = MAX_STALE_TIME * 14;
		}

		// Staleness counts from the last change, not from the start time.
		return BackupDateUtil.isExpired(lastModified, MAX_STALE_TIME);
	}

	/**
	 * Method used to create a new object from current object.
	 * 
	 * @return
	 */
	protected final RestoreRecord copy()
	{
		// The copy has the same fields, including the file and the dirty flag.
		RestoreRecord record = new RestoreRecord();
		record.parentDir = parentDir;
		record.file = file;
		record.dirty = dirty;
		record.lastModified = lastModified;
		record.createTime = createTime;
		record.bsetId = bsetId;
		record.bsetName = bsetName;
		record.type = type;
		record.jobId = jobId;
		record.startTime = startTime;
		record.endTime = endTime;
		record.sourceId = sourceId;
		record.sourceName = sourceName;
		record.sourceType = sourceType;
		record.downloadSize = downloadSize;
		record.downloadFiles = downloadFiles;
		record.status = status;
		return record;
	}

	public final boolean equals(Object obj)
	{
		if (!(obj instanceof RestoreRecord))
		{
			return false;
		}

		RestoreRecord record = (RestoreRecord) obj;

		// Equality uses only the backup set ID and job ID, so filterRestoreRecords treats rows for
		// the same job as duplicates.
		if (!(bsetId.equals(record.bsetId) && jobId.equals(record.jobId)))
		{
			return false;
		}

		return true;
	}

	public final String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Create Log Time = ").append(BackupDateUtil.formatDateTime(createTime)).append(", ");
		sb.append("BSet ID = ").append(bsetId).append(", ");
		sb.append("BSet Name = ").append(bsetName).append(", ");
		sb.append("Type = ").append(type).append(", ");
		sb.append("Job ID = ").append(jobId).append(", ");
		sb.append("Start = ").append(BackupDateUtil.formatDateTimeMillis(startTime)).append("(").append(startTime).append("), ");
		sb.append("End = ").append(BackupDateUtil.formatDateTimeMillis(endTime)).append("(").append(endTime).append("), ");
		sb.append("Source ID = ").append(sourceId).append(", ");
		sb.append("Source Name = ").append(sourceName).append(", ");
		sb.append("Source Type = ").append(sourceType).append(", ");
		sb.append("Download Size = ").append(downloadSize).append(", ");
		sb.append("Download Files = ").append(downloadFiles).append(", ");
		sb.append("Status = ").append(status.name());
		return sb.toString();
	}

	protected final Object clone()
	{
		return this.copy();
	}

	static long startTimeOf(RestoreRecord x0)
	{
		return x0.startTime;
	}

	static File setParentDir(RestoreRecord x0, File x1)
	{
		return x0.file = x1;
	}

	static File fileOf(RestoreRecord x0)
	{
		return x0.parentDir;
	}

	static String bsetIdOf(RestoreRecord x0)
	{
		return x0.bsetId;
	}

	static String jobIdOf(RestoreRecord x0)
	{
		return x0.jobId;
	}
}
