package com.alrero.backup;

import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TreeMap;

/**
 * Facade over the backup, restore, usage and storage reports and the backup and restore
 * statistics. All of them share one directory and one event logger.
 */
public final class ReportManager extends ReportSupport
{
	private ReportScheduler context;
	private EventLogger notifier;
	private File pendingEmailDir;
	private LogEventWriter reportLogger;
	private BackupReportManager backupReports;
	private RestoreReportManager restoreReports;
	private UsageReport usageReports;
	private StorageReport storageReports;
	private BackupStatisticsManager backupStatistics;
	private RestoreStatisticsManager restoreStatistics;
	// Running job id and destination id of each backup set and destination name, set by addBackupRecord.
	private final java.util.HashMap<String, String[]> runningJobs = new java.util.HashMap<String, String[]>();

	/**
	 * Constructor used to initialize an object of the ReportManager class.
	 */
	public ReportManager(ReportScheduler context)
	{
		context.getDir();

		this.context = context;

		// Pending email log files live in "system/PendingEmail" under the scheduler directory.
		// addBackupRecord creates one per backup set, job and destination.
		pendingEmailDir = new File(BackupSetActions.resolveChildFile(this.context.getDir(), "system"), "PendingEmail");
		notifier = new EventLogger();

		// The "Report" writer is added as a listener before any report store is built, so every
		// store logs through it from the start.
		reportLogger = new LogEventWriter(this.context, "Report");
		notifier.addListener(reportLogger);
		backupReports = new BackupReportManager(this.context.getDir(), notifier);
		restoreReports = new RestoreReportManager(this.context.getDir(), notifier);
		usageReports = new UsageReport(this.context.getDir(), notifier);
		storageReports = new StorageReport(this.context.getDir(), notifier);
		backupStatistics = new BackupStatisticsManager(this.context.getDir(), notifier);
		restoreStatistics = new RestoreStatisticsManager(this.context.getDir(), notifier);
		(this.context).addTask(this);
	}

	/**
	 * Method used to cleanup.
	 */

	protected final void cleanup()
	{
		(this.context).runTasks("Report");
	}

	/** Method used to flush cached reports. */
	public final void flush()
	{
		// Report stores are flushed before the statistics stores are shut down. Keep statistics
		// last if more stores are added.
		backupReports.flush();
		restoreReports.flush();
		storageReports.flush();
		usageReports.flush();
		backupStatistics.shutdown();
		restoreStatistics.shutdown();
	}

	/**
	 * Method used to find backup report by bset id and job id.
	 *
	 * @param sBSetId
	 * @param sJobId
	 * @return
	 */
	public final BackupRecord findBackupRecord(String sBSetId, String sJobId, String sDestId)
	{
		// The date part of the job ID picks the daily report to search. A record of any other type
		// found there gives null, not an exception.
		ReportRecord record = backupReports.findRecord(backupReports.getRecords(), BackupDateUtil.extractDatePart(sJobId), sBSetId, sJobId, sDestId);
		return (record instanceof BackupRecord) ? (BackupRecord) record : null;
	}

	/**
	 * Get backup summary report based on filtering criteria.
	 * <p>
	 * Method use to get backup summary report based on filtering criteria.
	 * </p>
	 *
	 * @param dBeginDate
	 *            start date to return records which is after or equal to the
	 *            date.
	 * @param dEndDate
	 *            end date to return records which is before the date.
	 * @param vPermittedBSetId
	 * @param sBSetId
	 * @param sDestId
	 * @param iStatus
	 *            status of the record e.g. success fail in complete.
	 * @param logSummary
	 * @return listing of records matching the filtering criteria.
	 * @throws IOException
	 */
	public final ArrayList getBackupSummary(Date dBeginDate, Date dEndDate, ArrayList<String> vPermittedBSetId, String sBSetId, String sDestId, JobStatus iStatus, LogSummary logSummary) throws IOException {
		try
		{
			// Dates are logged as dd-MM-yyyy. The end date is exclusive, so a report that ends on
			// the 5th logs "05" but holds no records from that day.
			String sMsg = resource.getMessage("GENERATE_BACKUP_REPORT", BackupDateUtil.formatDateWithPattern(dBeginDate, "dd-MM-yyyy"), BackupDateUtil.formatDateWithPattern(dEndDate, "dd-MM-yyyy"));
			context.logInfo("ReportManager.getBackupSummary", "Report", sMsg);
			
			return backupReports.queryRecords(dBeginDate, dEndDate, vPermittedBSetId, sBSetId, sDestId, iStatus, logSummary);
		}
		catch (IOException e)
		{
			String sMsg = resource.getMessage("GENERATE_BACKUP_REPORT_FAILED", e.getMessage());
			context.logError("ReportManager.getBackupSummary", "Report", sMsg);
			// The failure is logged and then rethrown unchanged, so callers still see the
			// IOException.
			throw e;
		}
	}

	/**
	 * Get restore summary report based on filtering criteria.
	 * <p>
	 * Method use to get restore summary report based on filtering criteria.
	 * </p>
	 * 
	 * @param dBeginDate
	 *            start date to return records which is after or equal to the
	 *            date.
	 * @param dEndDate
	 *            end date to return records which is before the date.
	 * @param vPermittedBSetId
	 * @param sBSetId
	 * @param sDestId
	 * @param iStatus
	 *            status of the record e.g. success fail in complete.
	 * @param logSummary
	 * @return listing of records matching the filtering criteria.
	 * @throws IOException
	 */
	public final ArrayList getRestoreSummary(Date dBeginDate, Date dEndDate, ArrayList<String> vPermittedBSetId, String sBSetId, String sDestId, JobStatus iStatus, LogSummary logSummary) throws IOException {
		try
		{
			String sMsg = resource.getMessage("GENERATE_RESTORE_REPORT", BackupDateUtil.formatDateWithPattern(dBeginDate, "dd-MM-yyyy"), BackupDateUtil.formatDateWithPattern(dEndDate, "dd-MM-yyyy"));
			context.logInfo("ReportManager.getRestoreSummary", "Report", sMsg);
			
			// The query may drop non-matching records from logSummary and lower its total. See
			// filterRestoreRecords.
			return restoreReports.filterRestoreRecords(dBeginDate, dEndDate, vPermittedBSetId, sBSetId, sDestId, iStatus, logSummary);
		}
		catch (IOException e)
		{
			String sMsg = resource.getMessage("GENERATE_RESTORE_REPORT_FAILED", e.getMessage());
			context.logError("ReportManager.getRestoreSummary", "Report", sMsg);
			throw e;
		}
	}

	/**
	 * Add a new backup report record.
	 * <p>
	 * Method use to add a new backup record into a report.
	 * </p>
	 *
	 * @param sBSetId
	 *            Backup Set ID.
	 * @param sBSetName
	 *            Backup Set Name.
	 * @param sType
	 *            Backup Type (IMAGE or FILE).
	 * @param sJobId
	 *            Job ID.
	 * @param sDestId
	 *            Destination ID.
	 * @param sDestName
	 *            Destination Name.
	 * @param sDestType
	 *            Destination Type (ONE_TIME or CONTINUOUS).
	 */
	public final BackupRecord addBackupRecord(String sBSetId, String sBSetName, String sType, String sJobId, String sDestId, String sDestName, String sDestType) throws IOException {
		try
		{
			// The record is created first, then the statistics entry, then the pending email log.
			// If record creation fails, nothing else is written.
			BackupRecord record = backupReports.createRecord(sBSetId, sBSetName, sType, sJobId, sDestId, sDestName, sDestType);
			synchronized (runningJobs)
			{
				runningJobs.put(sBSetId + "/" + sDestName, new String[] {sJobId, sDestId});
			}
			backupStatistics.addRecord(sBSetId, sDestId, sJobId);
			BackupSetActions.ensureLogFile(pendingEmailDir, sBSetId, sJobId, sDestId);

			return record;
		}
		finally
		{
			cleanup();
		}
	}

	/**
	 * Add a complete backup record into a report.
	 * <p>
	 * Method use to add a complete backup record into a report.
	 * </p>
	 */
	public final void logBackupEvent(String sBSetId, String sBSetName, String sType, String sJobId, long iEndTimestamp, JobStatus iStatus, String sDestId, String sDestName, String sDestType) throws IOException
	{
		try
		{
			// The report record is updated before the statistics entry gets the end timestamp.
			backupReports.updateRecord(sBSetId, sBSetName, sType, sJobId, iEndTimestamp, iStatus, sDestId, sDestName, sDestType);
			backupStatistics.addRecord(sBSetId, sDestId, sJobId, iEndTimestamp);
		}
		finally
		{
			cleanup();
		}
	}

	public final void recordBackupCounts(String sBSetId, String sBSetName, String sType, String sJobId, String sDestId, long iTotalSize, long iTotalNoFiles, long iTotalNoFolders, String sDestName, String sDestType, String op)
	{
		// No cleanup() runs here, unlike the add and complete calls, so count updates do not run
		// the queued "Report" tasks.
		backupReports.updateStatusCount(sBSetId, sBSetName, sType, sJobId, sDestId, iTotalSize, iTotalNoFiles, iTotalNoFolders, sDestName, sDestType, op);
	}

	/**
	 * Add the count and sizes of one file operation (NEW, UPD, DEL, MOV or UPD_PERM) of a source
	 * to the record of the backup set's running job on the named destination. Without a running
	 * job the record is kept under the current time and the destination name.
	 */
	public final void addFileRecord(String sBSetId, String sBSetName, String sType, String sSourcePath, String op, long iNoFiles, long iSize, long iOriginalSize, String sDestName, String sDestType, String sDestPath)
	{
		String[] job;
		synchronized (runningJobs)
		{
			job = runningJobs.get(sBSetId + "/" + sDestName);
		}
		String sJobId = job != null ? job[0] : BackupDateUtil.currentDateTimeString();
		String sDestId = job != null ? job[1] : sDestName;
		backupReports.updateStatusCount(sBSetId, sBSetName, sType, sJobId, op, iOriginalSize, iSize, iNoFiles, sDestId, sDestName, sDestType);
	}

	/**
	 * Add the backed up source size and the uploaded size of a source to the usage report of
	 * today, for the running job's destination.
	 */
	public final void addSummaryRecord(String sBSetId, String sBSetName, String sType, String sSourcePath, String sDestName, String sDestType, String sDestPath, long iBackupSourceSize, long iUtlSize, String op)
	{
		String[] job;
		synchronized (runningJobs)
		{
			job = runningJobs.get(sBSetId + "/" + sDestName);
		}
		String sDestId = job != null ? job[1] : sDestName;
		addUsage(sBSetId, sBSetName, sType, BackupDateUtil.currentDateTimeString(), sDestId, sDestName, sDestType, iBackupSourceSize, iUtlSize, op);
	}

	/**
	 * Add a new restore report record.
	 * <p>
	 * Method use to add a new restore record into a report.
	 * </p>
	 *
	 * @param sBSetId
	 *            Backup Set ID.
	 * @param sBSetName
	 *            Backup Set Name.
	 * @param sType
	 *            Backup Type (IMAGE or FILE).
	 * @param sJobId
	 *            Job ID.
	 * @param sDestId
	 *            Destination ID.
	 * @param sDestName
	 *            Destination Name.
	 * @param sDestType
	 *            Destination Type (ONE_TIME or CONTINUOUS).
	 */
	public final void addRestoreRecord(String sBSetId, String sBSetName, String sType, String sJobId, String sDestId, String sDestName, String sDestType)
	{
		try
		{
			restoreReports.addRecord(sBSetId, sBSetName, sType, sJobId, sDestId, sDestName, sDestType);
			restoreStatistics.addRecord(sBSetId, sDestId, sJobId);
		}
		finally
		{
			cleanup();
		}
	}

	/**
	 * Add downloaded files and size to a restore record.
	 *
	 * @param sBSetId
	 *            Backup Set ID.
	 * @param sBSetName
	 *            Backup Set Name.
	 * @param sType
	 *            Backup Type (IMAGE or FILE).
	 * @param sJobId
	 *            Job ID.
	 * @param iTotalNoFiles
	 *            No. of files downloaded.
	 * @param iTotalSize
	 *            Size downloaded.
	 * @param sDestId
	 *            Destination ID.
	 * @param sDestName
	 *            Destination Name.
	 * @param sDestType
	 *            Destination Type (ONE_TIME or CONTINUOUS).
	 */
	public final void addRestoreCounts(String sBSetId, String sBSetName, String sType, String sJobId, long iTotalNoFiles, long iTotalSize, String sDestId, String sDestName, String sDestType)
	{
		// Counts are added to the running totals, not replaced. No cleanup() follows.
		restoreReports.updateRecordCounts(sBSetId, sBSetName, sType, sJobId, iTotalNoFiles, iTotalSize, sDestId, sDestName, sDestType);
	}

	/**
	 * Complete a restore record.
	 * <p>
	 * Method use to complete a restore record.
	 * </p>
	 *
	 * @param sBSetId
	 *            Backup Set ID.
	 * @param sBSetName
	 *            Backup Set Name.
	 * @param sType
	 *            Backup Type (IMAGE or FILE).
	 * @param sJobId
	 *            Job ID.
	 * @param sDestId
	 *            Destination ID.
	 * @param sDestName
	 *            Destination Name.
	 * @param sDestType
	 *            Destination Type (ONE_TIME or CONTINUOUS).
	 */
	public final void logRestoreEvent(String sBSetId, String sBSetName, String sType, String sJobId, long iEndTimestamp, JobStatus iStatus, String sDestId, String sDestName, String sDestType)
	{
		try
		{
			restoreReports.addRecordWithStatus(sBSetId, sBSetName, sType, sJobId, iEndTimestamp, iStatus, sDestId, sDestName, sDestType);
			// The end timestamp is passed as the statistics count argument.
			restoreStatistics.addRecordWithCount(sBSetId, sDestId, sJobId, iEndTimestamp);
		}
		finally
		{
			cleanup();
		}
	}

	/**
	 * Method used to get usage report for all individual source on a backup
	 * date.
	 * 
	 * @param sBeginDate
	 * @param sEndDate
	 * @param sBsetId
	 * @param sDestId
	 * @return
	 */
	public final TreeMap<String, UsageData> getUsageReport(String sBeginDate, String sEndDate, String sBsetId, String sDestId) throws IOException
	{
		try
		{
			// Both dates must be yyyy-MM-dd. formatReportDate turns them into dd-MM-yyyy for the
			// message.
			String sMsg = resource.getMessage("GENERATE_USAGE_REPORT", sDestId, sBsetId, formatReportDate(sBeginDate), formatReportDate(sEndDate));
			context.logInfo("ReportManager.getUsage", "Report", sMsg);
			
			return usageReports.getUsageMap(sBeginDate, sEndDate, sBsetId, sDestId);
		}
		catch (IOException e)
		{
			String sMsg = resource.getMessage("GENERATE_USAGE_REPORT_FAILED", e.getMessage());
			context.logError("ReportManager.getUsage", "Report", sMsg);
			throw e;
		}
	}

	/**
	 * Method used to add usage for a backup date and source id.
	 * 
	 * @param sBackupDate
	 * @param sBsetId
	 * @param sDestId
	 * @param iBackupSourceSize
	 * @param iUtlSize
	 */
	public final void addUsage(String sBackupDate, String sBsetId, String sDestId, String sBsetName, String sDestName, String sDestType, String sSourceName, long iBackupSourceSize, long iUtlSize, String op)
	{
		try
		{
			// Each op updates the "TOTAL" source size and a second bucket. BACKUP and RESTORE
			// write the utilisation size under their own op name; the maintenance ops write it
			// under "UTILITIES".
			if ("BACKUP".equals(op))
			{
				// BACKUP always adds the source size to TOTAL, whatever its sign.
				usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iBackupSourceSize, "TOTAL", "ADD");
				usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iUtlSize, op, "ADD");
			}
			else if ("RESTORE".equals(op))
			{
				usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iUtlSize, op, "ADD");
			}
			else if ("CRC".equals(op))
			{
				// A negative size means shrinkage. It is negated and recorded as a REDUCE, so -500
				// becomes REDUCE 500 and the stored amount stays positive.
				if (iBackupSourceSize < 0)
				{
					usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, -iBackupSourceSize, "TOTAL", "REDUCE");
				}
				else
				{
					usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iBackupSourceSize, "TOTAL", "ADD");
				}
				usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iUtlSize, "UTILITIES", "ADD");
			}
			else if ("REBUILD".equals(op))
			{
				// REBUILD always reduces TOTAL by the given size, with no sign check. A negative
				// size here would increase it.
				usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iBackupSourceSize, "TOTAL", "REDUCE");
				usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iUtlSize, "UTILITIES", "ADD");
			}
			else if ("RETENTION_POLICY".equals(op))
			{
				if (iBackupSourceSize < 0)
				{
					usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, -iBackupSourceSize, "TOTAL", "REDUCE");
				}
				else
				{
					usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iBackupSourceSize, "TOTAL", "ADD");
				}
				usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iUtlSize, "UTILITIES", "ADD");
			}
			else if ("DELTA_MERGE".equals(op))
			{
				if (iBackupSourceSize < 0)
				{
					usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, -iBackupSourceSize, "TOTAL", "REDUCE");
				}
				else
				{
					usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iBackupSourceSize, "TOTAL", "ADD");
				}
				usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iUtlSize, "UTILITIES", "ADD");
			}
			else if ("DELETE".equals(op))
			{
				if (iBackupSourceSize < 0)
				{
					usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, -iBackupSourceSize, "TOTAL", "REDUCE");
				}
				else
				{
					usageReports.recordUsage(sBackupDate, sBsetId, sDestId, sBsetName, sDestName, sDestType, sSourceName, iBackupSourceSize, "TOTAL", "ADD");
				}
			}
		}

		finally
		{
			// BACKUP and RESTORE skip cleanup. Every other op, including an unknown one that
			// records nothing, still runs it.
			if (!"BACKUP".equals(op) && !"RESTORE".equals(op))
			{
				cleanup();
			}
		}
	}

	/**
	 * Method used to get storage size report group to one size per day for each
	 * backup set and source combination.
	 * 
	 * @param sBeginDate
	 * @param sEndDate
	 * @param sDestId
	 * @return
	 */
	public final TreeMap<String, StorageSummary> getStorageReport(String sBeginDate, String sEndDate, String sDestId)
	{
		return storageReports.buildSummaries(sBeginDate, sEndDate, sDestId);
	}

	/**
	 * Method used to add storage size for a backup date.
	 * 
	 * @param sBackupDate
	 * @param dest
	 */
	public final void addStorageSize(String sBackupDate, AbstractDestination dest)
	{
		// Both arguments are checked before any work is done. Null gives IllegalArgumentException,
		// not a silent return.
		if (sBackupDate == null)
		{
			throw new IllegalArgumentException("[ReportManager.addStorageSize] sDate cannot be null.");
		}

		if (dest == null)
		{
			throw new IllegalArgumentException("[ReportManager.addStorageSize] dest cannot be null.");
		}

		// Only destinations that report delta support get a storage entry. Others return without
		// running cleanup.
		if (!dest.isDeltaSupported())
		{
			return;
		}

		long iFreeSpace = dest.getQuotaLimit();
		long total = dest.getRetentionLimit();
		// Used space is the retention limit minus the quota limit. For example, 100 and 30 give
		// total 100 and used 70.
		long iUsedSpace = total - iFreeSpace;

		try
		{
			storageReports.updateRecord(sBackupDate, dest.getId(), total, iUsedSpace);
		}
		finally
		{
			cleanup();
		}
	}

	/**
	 * Method used to add current storage size.
	 * 
	 * @param dest
	 */
	public final void addCurrentStorageSize(AbstractDestination dest)
	{
		// Records under today's date string from BackupDateUtil.
		String sBackupDate = BackupDateUtil.currentDateString();
		addStorageSize(sBackupDate, dest);
	}

	public final String getBackupStatistics(String sType, String sBsetId) throws IOException
	{
		// sType must be exactly "BACKUP_STATISTICS" or "RESTORE_STATISTICS". Anything else gives
		// "".
		if ("BACKUP_STATISTICS".equals(sType))
		{
			return backupStatistics.getLatestJobId(sBsetId);
		}
		else if ("RESTORE_STATISTICS".equals(sType))
		{
			return restoreStatistics.getLatestJobId(sBsetId);
		}
		return "";
	}

	public final String getStatisticsReport(String sType, String sBsetId, String sJobId) throws IOException
	{
		if ("BACKUP_STATISTICS".equals(sType))
		{
			return backupStatistics.getJobId(sBsetId, sJobId);
		}
		else if ("RESTORE_STATISTICS".equals(sType))
		{
			return restoreStatistics.getJobId(sBsetId, sJobId);
		}
		return "";
	}

	/**
	 * @param bsetId
	 * @param jobId
	 * @param destIds
	 */
	public final void resendBackupLogs(String bsetId, String jobId, ArrayList<String> destIds) throws IOException
	{
		// An empty job ID does nothing. A null destIds list throws NullPointerException in the
		// loop.
		if ("".equals(jobId))
		{
			return;
		}
		for (String destId : destIds)
		{
			BackupRecord record = findBackupRecord(bsetId, jobId, destId);
			// Only records flagged as needing a refresh are closed. They are marked INCOMPLETE,
			// with the current time as the end time.
			if (record != null && record.needsRefresh())
			{
				logBackupEvent(bsetId, record.getBackupSetName(), record.getType(), jobId, System.currentTimeMillis(), JobStatus.INCOMPLETE, destId, record.getDestinationName(), record.getDestinationType());
			}
		}
	}

	public final ArrayList<String> listBackupSets(String type, String bsetId) throws IOException
	{
		return backupStatistics.listJobIds(type, bsetId);
	}

	public final ArrayList<String> listRestoreSets(String type, String bsetId) throws IOException
	{
		return restoreStatistics.listJobIds(type, bsetId);
	}

	public final void resendRestoreLogs(String bsetId, String jobId, ArrayList<String> destIds) throws IOException
	{
		if ("".equals(jobId))
		{
			return;
		}
		for (String destId : destIds)
		{
			// The lookup does not use destId, so each loop pass finds the same record for the job.
			ReportRecord record = restoreReports.findRecord(restoreReports.getRecords(), BackupDateUtil.extractDatePart(jobId), bsetId, jobId);
			RestoreRecord rec = (record instanceof RestoreRecord) ? (RestoreRecord) record : null;

			if (rec != null && rec.isDue())
			{
				// Once the record is logged as INCOMPLETE it gets an end time, so isDue() is false
				// for it and a second pass does not close it again.
				logRestoreEvent(bsetId, rec.getBsetName(), rec.getType(), jobId, System.currentTimeMillis(), JobStatus.INCOMPLETE, destId, rec.getSourceName(), rec.getSourceType());
			}
		}
	}

	private static String formatReportDate(String sDate)
	{
		// Input must be yyyy-MM-dd. The output is dd-MM-yyyy, for example 2020-03-07 becomes
		// 07-03-2020.
		Date d = BackupDateUtil.parseDateWithPattern(sDate, "yyyy-MM-dd");
		return BackupDateUtil.formatDateWithPattern(d, "dd-MM-yyyy");
	}

	public final long getStatisticsValue(String type, String bsetId) throws IOException
	{
		if ("BACKUP_STATISTICS".equals(type))
		{
			return backupStatistics.getLatestTimestamp(bsetId);
		}
		else if ("RESTORE_STATISTICS".equals(type))
		{
			return restoreStatistics.getLatestTimestamp(bsetId);
		}
		// -1 marks an unknown statistics type.
		return -1;
	}
}
