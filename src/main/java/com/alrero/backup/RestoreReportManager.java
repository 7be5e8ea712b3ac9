package com.alrero.backup;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

/**
 * Daily restore log report. Records are keyed by date part, backup set ID and job ID.
 */
public final class RestoreReportManager extends DailyLogReport
{
	private static ObcRes resource = ProjectInfo.getResource();

	/**
	 * Constructor used to initialize an object of the RestoreReportManager
	 * class.
	 * 
	 * @param dir
	 * @param notifier
	 */
	public RestoreReportManager(File dir, EventLogger notifier)
	{
		super(dir, "Restore", notifier);
	}

	/**
	 * Method used to parse a line of log into target object.
	 * 
	 * @param file
	 * @param lines
	 * @return
	 * @throws LogParseException
	 */
	protected final LogEntry parseEntry(File file, String[] lines) throws LogParseException
	{
		RestoreRecord record = new RestoreRecord(file, lines);
		return record;
	}

	/**
	 * Retrieve the report name for this class.
	 * 
	 * @return The report name.
	 */
	public final String getReportName()
	{
		return "RestoreReport";
	}

	public static String buildKey(String datePart, String bsetID, String jobId)
	{
		// The key is datePart+bsetID+jobId, joined with "+". Every lookup and put must build it
		// the same way, or entries will not match.
		return new StringBuffer().append(datePart).append("+").append(bsetID).append("+").append(jobId).toString();
	}

	/**
	 * Filter restore reports by backup date range.
	 * 
	 * @param beginDate
	 * @param endDate
	 * @param permBSetIds
	 * @param bsetID
	 * @param destId
	 * @param status
	 * @param summary
	 */
	public final synchronized ArrayList<BSetReportRow> filterRestoreRecords(Date beginDate, Date endDate, ArrayList<String> permBSetIds, String bsetID, String destId, JobStatus status, LogSummary summary) throws java.io.IOException
	{
		// Loads the date range into summary, whose record list this method then sorts and prunes
		// in place.
		loadRange(beginDate, endDate, summary);

		/** Scan reports for the matching records. */
		ArrayList<BSetReportRow> rows = new ArrayList<BSetReportRow>();
		long readCount = 0;
		long recCount = 0;
		long pageCount = summary.getCount();
		long pageSize = summary.getLimit();
		// Pages start at 1, and page 0 or 1 both start at row 0. With page 3 and size 20, rows 40
		// to 59 are returned.
		long fromRow = (pageCount - 1 > 0) ? (pageCount - 1) * pageSize : 0;

		long total = summary.getTotal();

		// Newest jobs come first, so paging is stable by start time.
		Collections.sort(summary.getRecords(), BackupComparators.startTimeDescComparator);
		for (Iterator iter = summary.getRecords().iterator(); iter.hasNext();)
		{
			ReportRecord entry = (ReportRecord) iter.next();
			boolean ignore;

			if (!(entry instanceof RestoreRecord))
			{
				ignore = true;
			}
			else
			{
				RestoreRecord record = (RestoreRecord) entry;

				if (permBSetIds != null && !permBSetIds.contains(record.getBsetId()))
				{
					ignore = true;
				}
				else if (!"ALL".equals(bsetID) && !bsetID.equals(record.getBsetId()))
				{
					ignore = true;
				}
				else if (!"ALL".equals(destId) && !destId.equals(record.getSourceId()))
				{
					ignore = true;
				}
				else if (!(JobStatus.ALL == status || status == record.getStatus()))
				{
					ignore = true;
				}
				else
				{
					ignore = false;
				}
			}
			if (ignore)
			{
				// Records that do not match are removed from summary, and its total is lowered so
				// it counts only matches.
				total--;
				iter.remove();
				continue;
			}

			// readCount counts every matching record, including skipped ones. recCount counts only
			// rows returned, up to pageSize.
			if (readCount >= fromRow && recCount < pageSize)
			{
				readCount++;

				RestoreRecord record = (RestoreRecord) entry;
				BSetReportRow row = new BSetReportRow(record.getDate(), record.getBsetId(), record.getBsetName(), record.getType(), record.getJobId(), record.getStartTime(), record.getEndTime(), record.getSourceId(), record.getSourceName(), record.getSourceType(), record.getDownloadSize(), record.getDownloadFiles(), record.getStatus());

				// Rows equal to one already returned are not returned twice, so a page can hold
				// fewer than pageSize rows.
				if (!rows.contains(row))
				{
					rows.add(row);
					recCount++;
				}
			}
			else
			{
				readCount++;
			}
		}
		// The total written back counts every record that matched, not just this page.
		summary.setTotal(total);

		return rows;
	}

	/**
	 * Find restore record by restore date, backup set ID and job ID.
	 * 
	 * @param bsetID
	 * @param jobId
	 * @return
	 */
	public final synchronized ReportRecord findRecord(LruCache cache, String datePart, String bsetID, String jobId)
	{
		String key = buildKey(datePart, bsetID, jobId);
		return findRecordByKey(cache, datePart, key);
	}

	private synchronized ReportRecord findRecordByKey(LruCache cache, String datePart, String key)
	{
		// datePart must parse as a date. It picks which daily report loadRecord reads.
		Date date = BackupDateUtil.parseDate(datePart);
		ReportRecord record = loadRecord(cache, key, date);
		return record;
	}

	/**
	 * Add a new restore record.
	 * 
	 * @param bsetID
	 *            Backup Set ID.
	 * @param bsetName
	 *            Backup Set Name.
	 * @param type
	 *            Backup Type (IMAGE or FILE).
	 * @param jobId
	 *            Job ID.
	 * @param sourceId
	 *            Destination ID.
	 * @param sourceName
	 *            Destination Name.
	 * @param sourceType
	 *            Destination Type (ONE_TIME or CONTINUOUS).
	 */
	public final void addRecord(String bsetID, String bsetName, String type, String jobId, String sourceId, String sourceName, String sourceType)
	{
		String datePart = BackupDateUtil.extractDatePart(jobId);

		String key = buildKey(datePart, bsetID, jobId);

		// The job ID must start with yyyy-MM-dd-HH-mm-ss. Its parsed time becomes the start time.
		long startTime = BackupDateUtil.parseDateWithPattern(jobId, "yyyy-MM-dd-HH-mm-ss").getTime();

		// The lock on records is taken first, then the lock on cache, so the record is written to
		// both together.
		synchronized (records)
		{
			RestoreRecord record = new RestoreRecord(getDir(), bsetID, bsetName, type, jobId, startTime, 0, sourceId, sourceName, sourceType, 0, 0, JobStatus.IN_PROGRESS, reportQueue);
			records.putEntry(key, record);

			synchronized (cache)
			{
				cache.putEntry(key, record);
			}
		}
	}

	/**
	 * Update a restore record download count.
	 * 
	 * @param bsetID
	 *            Backup Set ID.
	 * @param bsetName
	 *            Backup Set Name.
	 * @param type
	 *            Backup Type (IMAGE or FILE).
	 * @param jobId
	 *            Job ID.
	 * @param totalNoFiles
	 *            Total no. of files downloaded.
	 * @param totalSize
	 *            Total size of Download.
	 * @param sourceId
	 *            Destination ID.
	 * @param sourceName
	 *            Destination Name.
	 * @param sourceType
	 *            Destination Type (ONE_TIME or CONTINUOUS).
	 */
	public final void updateRecordCounts(String bsetID, String bsetName, String type, String jobId, long totalNoFiles, long totalSize, String sourceId, String sourceName, String sourceType)
	{
		String datePart = BackupDateUtil.extractDatePart(jobId);
		String key = buildKey(datePart, bsetID, jobId);

		synchronized (cache)
		{
			// If no record exists yet, a fresh one is seeded with these counts and put into the
			// cache only, not into records.
			ReportRecord summary = findRecordByKey(cache, datePart, key);

			if (summary == null)
			{
				long startTime = BackupDateUtil.parseDateWithPattern(jobId, "yyyy-MM-dd-HH-mm-ss").getTime();
				RestoreRecord record = new RestoreRecord(getDir(), bsetID, bsetName, type, jobId, startTime, 0, sourceId, sourceName, sourceType, totalSize, totalNoFiles, JobStatus.IN_PROGRESS, reportQueue);
				String key1 = buildKey(datePart, bsetID, jobId);
				cache.putEntry(key1, record);
			}
			else if (summary instanceof RestoreRecord)
			{
				RestoreRecord record = (RestoreRecord) summary;
				// Counts are added to the totals, so callers pass increments.
				record.addDownload(totalNoFiles, totalSize);
				record.setTimestamp(new Date());
			}
		}
	}

	/**
	 * Update a completed restore record.
	 * 
	 * <p>
	 * Method use to complete a restore record.
	 * </p>
	 * 
	 * @param bsetID
	 *            Backup Set ID.
	 * @param bsetName
	 *            Backup Set Name.
	 * @param type
	 *            Backup Type (IMAGE or FILE).
	 * @param jobId
	 *            Job ID.
	 * @param endTime
	 *            Time for complete event.
	 * @param status
	 *            Backup Status.
	 * @param sourceId
	 *            Destination ID.
	 * @param sourceName
	 *            Destination Name.
	 * @param sourceType
	 *            Destination Type (ONE_TIME or CONTINUOUS).
	 */
	public final void addRecordWithStatus(String bsetID, String bsetName, String type, String jobId, long endTime, JobStatus status, String sourceId, String sourceName, String sourceType)
	{
		String datePart = BackupDateUtil.extractDatePart(jobId);
		String key = buildKey(datePart, bsetID, jobId);

		RestoreRecord record;

		synchronized (cache)
		{
			ReportRecord summary = findRecordByKey(cache, datePart, key);

			if (summary == null)
			{
				long startTime = BackupDateUtil.parseDateWithPattern(jobId, "yyyy-MM-dd-HH-mm-ss").getTime();
				record = new RestoreRecord(getDir(), bsetID, bsetName, type, jobId, startTime, endTime, sourceId, sourceName, sourceType, 0, 0, status, reportQueue);
			}
			else if (summary instanceof RestoreRecord)
			{
				record = (RestoreRecord) summary;
				record.setEndTime(endTime);
				record.setStatus(status);
				record.setTimestamp(new Date());
				// Looking the key up again refreshes its place in the LRU cache.
				cache.get(key);
			}
			else
			{
				// A non-restore record under this key is left alone, and nothing is written.
				return;
			}
		}

		synchronized (records)
		{
			// The cache lock is released before the lock on records is taken, so the two locks are
			// never held together here.
			records.putEntry(key, record);

			String startday = BackupDateUtil.formatDate(new Date(RestoreRecord.startTimeOf(record)));
			String endday = BackupDateUtil.formatDate(new Date(endTime));

			// A restore that ends on a later day is also written to the end day's report, so a
			// query for either day finds it.
			if (!StringUtil.isEqual(startday, endday))
			{
				/** now we need to save the same result to the next day */
				record = record.copy();
				File dir = RestoreRecord.fileOf(record);
				File dir2 = ReportRecord.getLogFile(dir, endday);
				RestoreRecord.setParentDir(record, dir2);

				/** Also log under the end day */
				String key1 = buildKey(endday, RestoreRecord.bsetIdOf(record), RestoreRecord.jobIdOf(record));
				records.putEntry(key1, record);
			}
		}
	}

	static ObcRes getResource()
	{
		return resource;
	}
}
