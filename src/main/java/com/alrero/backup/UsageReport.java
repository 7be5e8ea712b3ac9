/*
 * Keeps daily usage records per backup set and destination, stored by the DailyLogReport base
 * under keys built by joinKey from a day string, an account ID and a destination ID. recordUsage
 * applies one usage change to the record for the timestamp's day. When that day has no record, it
 * starts a new one whose TOTAL is carried over from the most recent earlier record found, with
 * transfer counters starting at zero. getUsageMap reads a date range back out and fills days
 * without a record the same way, or with zeros when nothing earlier exists. UsageRecord uses the
 * shared message resource here to build its parse-error messages.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeMap;

/**
 * Usage Report for saving the daily backup set usage per destination.
 * <p>
 * There are four usage types: <ul>
 * <li>TOTAL: total used space of the destination</li>
 * <li>BACKUP: total data transfer for the backup of the destination</li>
 * <li>RESTORE: total data transfer for the restore of the destination</li>
 * <li>UTILITIES: total data transfer for the utilities of the destination</li>
 * </ul>
 *
 */
public final class UsageReport extends DailyLogReport {
    /**
     * Message resource that UsageRecord uses for its parse-error text.
     */
    private static ObcRes resource = ProjectInfo.getResource();

    public UsageReport(File dir, EventLogger reportQueue) {
        super(dir, "Usage", reportQueue);
    }

    /**
     * Called by the base class for each parsed line; LogParseException from UsageRecord passes
     * straight through.
     */
    protected final LogEntry parseEntry(File file, String[] items)
            throws LogParseException {
        UsageRecord u = new UsageRecord(file, items);
        return u;
    }

    public final String getReportName() {
        return "UsageReport";
    }

    /**
     * Key format shared with UsageRecord.getKey; both must stay identical for lookups to hit.
     */
    static public String joinKey(String dateStr, String accountId,
            String destId) {
        return dateStr + "+" + accountId + "+" + destId;
    }

    /**
     * Builds the day's key and passes it, with the parsed day, to loadRecord over the shared
     * records map.
     */
    private ReportRecord findRecord(String dateStr, String accountId,
            String destId) {
        String key = joinKey(dateStr, accountId, destId);
        ReportRecord record = loadRecord(getRecords(), key,
                BackupDateUtil.parseDate(dateStr));
        return record;
    }

    /**
     * Looks for the first record for this account and destination on a day before dateStr,
     * scanning the report directory's files.
     */
    private ReportRecord findEarlierRecord(String dateStr, String accountId,
            String destId) {
        File[] files = getDir().listFiles();
        // listFiles returns null when the directory is missing or cannot be read; that is treated
        // as no earlier record.
        if (files == null) {
            return null;
        }
        // Files are visited in fileNameDescComparator order, and the first earlier file holding a
        // record for this key wins.
        Arrays.sort(files, BackupComparators.fileNameDescComparator);

        for (File file : files) {
            String bn = BackupDateUtil.getLogFileBaseName(file);
            // The comparison is on strings, so it matches calendar order only while base names
            // have a fixed-width, zero-padded date layout.
            if (bn.compareTo(dateStr) >= 0) {
                continue;
            }

            String key = joinKey(bn, accountId, destId);
            ReportRecord record = loadRecord(getRecords(), key,
                    BackupDateUtil.parseDate(bn));
            if (record != null) {
                return record;
            }
        }

        return null;
    }

    /**
     * Get the bset usage of each day in date range from start date to
     * end date inclusively.
     */
    public final TreeMap<String, UsageData> getUsageMap(String dateFrom,
            String dateTo, String accountId, String destId) throws java.io.IOException {
        // flush runs before any lookup in the range.
        flush();

        TreeMap<String, UsageData> usageMap = new TreeMap();
        // The loop stops at the day after dateTo, so both ends are included; for example, a range
        // d1 to d3 yields entries for d1, d2 and d3.
        String date = BackupDateUtil.nextDayString(dateTo, 1);

        String scanDate = dateFrom;

        while (!scanDate.equals(date)) {
            ReportRecord record = this.findRecord(scanDate, accountId, destId);
            UsageRecord usage = null;

            if (record == null) {
                record = this.findEarlierRecord(scanDate, accountId, destId);
                // A day with no record gets a midnight timestamp for its synthetic record.
                String dateTime = scanDate + "-00-00-00";
                if (record == null) {
                    usage = new UsageRecord(getDir(), accountId, "", "",
                            dateTime, destId, "", "", 0, 0, 0, 0,
                            reportQueue);
                } else {
                    usage = (UsageRecord) record;
                    // Only TOTAL carries forward from the earlier day; transfer counters are 0
                    // because no transfer happened on a day without a record.
                    usage = new UsageRecord(getDir(), accountId,
                            usage.getBsetName(), usage.getBsetType(),
                            dateTime, destId, usage.getDestinationName(),
                            usage.getDestinationType(),
                            usage.getUsage("TOTAL"), 0, 0, 0, reportQueue);
                }
            } else if (record instanceof UsageRecord) {
                usage = (UsageRecord) record;
            } else {
                continue;
            }

            UsageData ud = new UsageData(accountId, usage.getBsetName(),
                    usage.getBsetType(), destId, usage.getDestinationName(),
                    usage.getDestinationType(), usage.getUsage("TOTAL"),
                    usage.getUsage("BACKUP"),
                    usage.getUsage("RESTORE"),
                    usage.getUsage("UTILITIES"));
            // Synthetic records are used only to build this entry and are never put into the
            // records map.
            usageMap.put(scanDate, ud);
            scanDate = BackupDateUtil.nextDayString(scanDate, 1);
        }

        return usageMap;
    }

    public final void recordUsage(String accountId, String bsetName,
            String bsetType, String timestamp, String destId,
            String destName, String destType, long usedSize, String usageType,
            String usageAction) {
        // Locking the records map keeps lookup, creation and insertion atomic against other
        // callers that use the same lock.
        synchronized (getRecords()) {
            UsageRecord usage = null;
            // The first ten characters of the timestamp form the day key, and a shorter timestamp
            // throws StringIndexOutOfBoundsException.
            String dateStr = timestamp.substring(0, 10);
            ReportRecord record
                    = this.findRecord(dateStr, accountId, destId);

            if (record == null) {
                record = this.findEarlierRecord(dateStr, accountId, destId);
                if (record == null) {
                    long totalSize = 0;
                    long backupSize = 0;
                    long restoreSize = 0;
                    long utilitiesSize = 0;

                    // With no history at all, usedSize goes straight into the matching counter and
                    // usageAction is not consulted.
                    if ("TOTAL".equals(usageType)) {
                        totalSize = usedSize;
                    } else if ("BACKUP".equals(usageType)) {
                        backupSize = usedSize;
                    } else if ("RESTORE".equals(usageType)) {
                        restoreSize = usedSize;
                    } else if("UTILITIES".equals(usageType)) {
                        utilitiesSize = usedSize;
                    } 
                        
                    usage = new UsageRecord(getDir(), accountId, bsetName,
                            bsetType, timestamp, destId, destName, destType,
                            totalSize, backupSize, restoreSize, utilitiesSize,
                            reportQueue);
                } else {
                    UsageRecord prev = (UsageRecord) record;
                    // With an earlier record, TOTAL starts from that record and the action is then
                    // applied; for example, an earlier TOTAL of 500 with REDUCE TOTAL 200 gives
                    // 300, and ADD BACKUP 40 gives TOTAL 500 and BACKUP 40.
                    usage = new UsageRecord(getDir(), accountId, bsetName,
                            bsetType, timestamp, destId, destName, destType,
                            prev.getUsage("TOTAL"), 0, 0, 0,
                            reportQueue);

                    if ("ADD".equals(usageAction)) {
                        usage.addUsage(usageType, usedSize);
                    } else if ("REDUCE".equals(usageAction)) {
                        usage.reduceUsage(usageType, usedSize);
                    }
                }

                String key = joinKey(dateStr, accountId, destId);
                // Storing the new record under the day's key means later calls that day take the
                // existing-record branch.
                getRecords().put(key, usage);
            } else {
                // The cast assumes every record in this report's map is a UsageRecord.
                usage = (UsageRecord) record;
                if ("ADD".equals(usageAction)) {
                    usage.addUsage(usageType, usedSize);
                } else if ("REDUCE".equals(usageAction)) {
                    usage.reduceUsage(usageType, usedSize);
                }

                // The creation date is replaced with the current time even when the action string
                // matches neither ADD nor REDUCE.
                usage.setTimestamp(new Date());
            }
        }
    }

    static ObcRes getResource() {
        return resource;
    }
}
