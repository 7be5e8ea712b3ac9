/*
 * Daily storage report over records keyed by log date plus destination ID. updateRecord creates or
 * changes the record for a day. buildSummaries turns a date range into one StorageSummary per day.
 * Days with no record are filled from the latest earlier day, or from zeros when there is none.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeMap;

public final class StorageReport extends DailyLogReport {

    private static ObcRes resource = ProjectInfo.getResource();

    public StorageReport(File backupHome, EventLogger _logger) {
        super(backupHome, "DestinationStorage", _logger);
    }

    protected final LogEntry parseEntry(File logfile, String[] cols) throws LogParseException {
        StorageRecord re = new StorageRecord(logfile, cols);

        return re;
    }

    public final String getReportName() {
        return "StorageReport";
    }

    /**
     * Example: date D and destination X give D+X. StorageRecord.getKey builds the same form from
     * its file name.
     */
    public static String joinKeys(String date, String destId) {
        StringBuffer buf = new StringBuffer();
        buf.append(date).append("+");
        buf.append(destId);
        return buf.toString();
    }

    private ReportRecord findRecord(String date, String destId) {
        String v = joinKeys(date, destId);
        return loadRecord(getRecords(), v, BackupDateUtil.parseDate(date));
    }

    /**
     * Scans the report directory in descending name order and skips names at or after date in
     * string order. It returns the first earlier day that holds a record for destId. It returns
     * null when there is none or when the directory cannot be listed.
     */
    private ReportRecord findPreviousRecord(String date, String destId) {
        File dir[] = getDir().listFiles();
        if (dir == null)
            return null;
        else
            Arrays.sort(dir, BackupComparators.fileNameDescComparator);

        for (int i = 0; i < dir.length; i++) {
            File f = dir[i];
            String logFileName = BackupDateUtil.getLogFileBaseName(f);

            if (logFileName.compareTo(date) >= 0) //only select date less than
                continue;

            String k = joinKeys(logFileName, destId);
            Date thisDate = BackupDateUtil.parseDate(logFileName);
            ReportRecord rec = loadRecord(getRecords(), k, thisDate);
            if (rec == null)
                continue;
            else
                return rec;
        }

        return null;
    }

    /**
     * Builds a storage summary for each day from startDate to endDate, inclusive, for the given destination.
     */
    public final TreeMap<String, StorageSummary> buildSummaries(String startDate, String endDate, String destId) {
        flush();
        TreeMap<String, StorageSummary> m = new TreeMap<String, StorageSummary>();

        // An end before the start gives an empty map.
        if (BackupDateUtil.parseDate(endDate).before(BackupDateUtil.parseDate(startDate)))
            return m;

        // The end date is moved one day forward so the loop includes it.
        endDate = BackupDateUtil.nextDayString(endDate, 1);

        // The loop stops only when dateStr equals the shifted end string, so nextDayString must
        // produce matching strings. For start D1 and end D3 it visits D1, D2 and D3.
        for (String dateStr = startDate; !dateStr.equals(endDate); dateStr = BackupDateUtil.nextDayString(dateStr, 1)) {
            ReportRecord r = findRecord(dateStr, destId);
            StorageRecord src = null;

            boolean generateFromOthers = false;
            // A missing day borrows the previous record's capacities and uses that record's date
            // as its time. With no earlier record, the day gets zeros and time -1. The newly built
            // record is not put into the record map here.
            if (r == null) {
                ReportRecord r2 = findPreviousRecord(dateStr, destId);
                if (r2 == null) {
                    src = new StorageRecord(getDir(), dateStr, destId, 0L, 0L, reportQueue);
                    generateFromOthers = true;
                }
                else
                    src = new StorageRecord(getDir(), r2.getDate(), dateStr, destId, ((StorageRecord)r2).getTotalCapacity(), ((StorageRecord)r2).getUsedCapacity(), reportQueue);
            }
            else if (r instanceof StorageRecord) {
                StorageRecord srec = (StorageRecord)r;
                src = srec;
            }
            else {
                // A record of any other type is skipped, so that day has no entry in the map.
                continue;
            }

            long ts = generateFromOthers ? -1 : src.getDate().getTime();
            StorageSummary sm = new StorageSummary(ts, src.getDestinationId(), src.getTotalCapacity(), src.getUsedCapacity());

            m.put(dateStr, sm);
        }

        return m;
    }

    /**
     * Holds the records lock so the lookup and the insert happen together. A missing record is
     * created and stored under its joined key. An existing record gets the new capacities, which
     * marks it dirty, and its timestamp is set to now.
     */
    public final void updateRecord(String dateString, String destId, long totalCapacity, long usedSpace) {
        synchronized (getRecords()) {
            ReportRecord r = findRecord(dateString, destId);
            if (r == null) {
                r = new StorageRecord(getDir(), dateString, destId, totalCapacity, usedSpace, reportQueue);
                String key = joinKeys(dateString, destId);
                getRecords().putEntry(key, r);
            }
            else {
                StorageRecord rec = (StorageRecord)r;
                rec.setTotalCapacity(totalCapacity);
                rec.setUsedCapacity(usedSpace);
                rec.setTimestamp(new Date());
            }
        }
    }
    
    static ObcRes getResource() {
        return resource;
    }
}
