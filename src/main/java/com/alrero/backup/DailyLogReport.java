package com.alrero.backup;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * <p>
 * Report whose record files are kept one per day. This also holds a record
 * cache for the report.
 */
public abstract class DailyLogReport extends AbstractLogFile
{
    private static ObcRes messages = ProjectInfo.getResource();
    /**
     * Directory in which the log files are stored under.
     */
    private File statsDir;

    /**
     * {@link EventLogger} used for sending debugging messages.
     */
    protected EventLogger reportQueue;

    /**
     * {@link LruCache} for report entries.
     */
    protected LruCache cache = new DefaultCache(200);

    /**
     * This is a cache separate from cache, and it is the one flushed and cleared below.
     */
    protected LruCache records = new DefaultCache(200);

    /**
     * @param dir base directory; the log files are kept under its "statistics" sub directory
     * @param subDirName sub directory name under the statistics directory
     */
    public DailyLogReport(File dir, String subDirName, EventLogger eventProcessor)
    {
        // The first argument, 60000, is in milliseconds, which is one minute. Files are read as
        // UTF-8.
        super(60000L, 1024, "UTF-8", null);
        // The layout is dir/statistics/subDirName.
        statsDir = new File(BackupSetActions.resolveChildFile(dir, "statistics"), subDirName);
        this.reportQueue = eventProcessor;
    }

    public final File getDir()
    {
        return statsDir;
    }

    /**
     * Returns Report records cache.
     * 
     * @return Report records cache, {@link #records}
     */
    public final LruCache getRecords()
    {
        return records;
    }

    /**
     * @return the name of the report, used for debugging messages.
     */
    public abstract String getReportName();

    /**
     * Load records for a particular day so that it could be read for reporting
     * purposes.
     * 
     * @param queryDate the date for the statistics to retrieve.
     * @param result resulting log summary.
     */
    private synchronized void loadDay(Date queryDate, LogSummary result)
    {
        loadRange(queryDate, queryDate, result);
    }

    /**
     * Load records from a day or records from the date range specified. It
     * reads the file for each day and then merges records that are equal,
     * keeping the latest one.
     * 
     * @param from earliest date of the range to load records into.
     * @param to latest date of the range to load records into.
     * @param result already in which to read records into.
     */
    @SneakyThrows
    protected final synchronized void loadRange(Date from, Date to, LogSummary result)
    {
        // from must not be after to. The IOException is rethrown without being declared, through
        // SneakyThrows.
        if (from.after(to))
        {
            throw new IOException("[" + getReportName()
                    + ".read]" + messages.getMessage("REPORT_START_DATE_ERROR"));
        }

        // The range is widened to whole days, from 00:00:00.000 on the first day to 23:59:59.999
        // on the last. For example, 10:00 on day 1 to 08:00 on day 3 reads three files.
        Calendar startDate = LogUtil.getCalendar();
        startDate.setTime(from);
        BackupDateUtil.setTimeOfDay(startDate, 0, 0, 0, 0);
        Date scanStart = startDate.getTime();
        Calendar endDate = LogUtil.getCalendar();
        endDate.setTime(to);
        BackupDateUtil.setTimeOfDay(endDate, 23, 59, 59, 999);
        Date scanEnd = endDate.getTime();

        int totol = 0;

        // load records one day at a time
        for (Date day = scanStart; day.getTime() < scanEnd.getTime(); day = BackupDateUtil.addOneDay(day, 1))
        {
            Calendar date = LogUtil.getCalendar();
            date.setTime(day);
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH) + 1;
            int dayOfMonth = date.get(Calendar.DATE);

            // construct the log file name based on date
            String fileName = statsDir.getAbsolutePath() + File.separator + 
                    Integer.toString(year) + "-" + 
                    (month < 10 ? "0" : "") + Integer.toString(month) + "-" +
                    (dayOfMonth < 10 ? "0" : "") + Integer.toString(dayOfMonth) + ".log";
            File logFile = new File(fileName);

            Vector<ReportRecord> records = new Vector<ReportRecord>(256, 256);
            // Every day is filtered with scanStart, the beginning of the first day, as the lower
            // time bound.
            totol += read(logFile, records, -1, Integer.MAX_VALUE, scanStart.getTime(), Long.MAX_VALUE);

            result.addRecords(records);
        }
        result.setTotal(totol);

        // Merging happens after the total is set, so duplicates are taken off the total.
        DailyLogReport.mergeRecords(result);
    }

    /**
     * Merge the summary records so that there is only one record (the latest
     * one) for each group of equal records.
     */
    private static void mergeRecords(LogSummary result)
    {
        Vector<ReportRecord> mergedRecords = new Vector<ReportRecord>(256, 256);
        long total = result.getTotal();
        for (ReportRecord rec : result.getRecords())
        {
            // Each duplicate lowers the total by one. For example, 5 read records with 2
            // duplicates give a total of 3.
            int pos = mergedRecords.indexOf(rec);
            if (pos < 0)
            {
                mergedRecords.add(rec);
            }
            else
            {
                total--;
                ReportRecord current = (ReportRecord) mergedRecords.get(pos);
                if (current.getDate().before(rec.getDate()))
                {
                    mergedRecords.remove(pos);
                    mergedRecords.add(pos, rec);
                }
            }
        }
        
        result.setTotal(total);
        result.setRecords(mergedRecords);
    } // mergeRecords()

    /**
     * Load the records for the particular day for the record containing the key
     * specified.
     * 
     * @param rc record cache for checking spot cache for records.
     * @param key key used to identify a particular record.
     * @param date date used to search for the record.
     * @return the first record found with the key specified, may return null if
     *         the key could not be matched to a record.
     */
    protected final ReportRecord loadRecord(LruCache rc, String key, Date date)
    {
        if (rc == null)
        {
            return null;
        }
        // Locking rc serializes lookups that share a cache. loadDay also holds this object's
        // monitor.
        synchronized (rc)
        {
            Object reportObject = rc.remove(key);
            if (reportObject == null)
            {
                LogSummary result = new LogSummary();
                loadDay(date, result);
                Vector<ReportRecord> ent = result.getRecords();

                // just do a linear search of the records to find the record
                for (Iterator<ReportRecord> it = ent.iterator(); it.hasNext();)
                {
                    ReportRecord mLogRe = (ReportRecord) it.next();

                    if (mLogRe.getKey().equals(key))
                    {
                        rc.putEntry(key, mLogRe);
                        reportObject = mLogRe;
                        return (ReportRecord) reportObject;
                    }
                }
                return null;
            }
            else
            {
                return (ReportRecord) reportObject;
            }
        }
    }

    /**
     * Finished records are written and then marked unfinished, so they are not written again at
     * the next flush.
     */
    public final void onFlush()
    {
        synchronized (records)
        {
            // write finished records and drop records that have timed out
            for (Iterator<Map.Entry<String, ReportRecord>> recSet = records.entrySet().iterator(); recSet.hasNext();)
            {
                Map.Entry<String, ReportRecord> key = recSet.next();
                String id = (String) key.getKey();
                ReportRecord entry = (ReportRecord) key.getValue();

                if (entry.isFinished())
                {
                    if (DebugFlags.reportDebug)
                    {
                        reportQueue.dispatchDebug(getReportName() + ".preFlush", "Remove record '" + id + "' after end " + getReportName() + ".");
                    }
                    write(entry);
                    entry.setFinished(false);
                }
                else if (BackupDateUtil.isExpired(entry.getTimestamp(), 259200000L))
                {
                    if (DebugFlags.reportDebug)
                    {
                        reportQueue.dispatchDebug(getReportName() + ".preFlush", "Remove record " + id + " after timeout.");
                    }
                    records.get(id);

                }
            }
        }
    } // onFlush()
    
    public final void clearRecords()
    {
        synchronized (records)
        {
            records.clear();
        }
    }
}
