/*
 * Storage usage record for one destination on one log day: creation time, destination ID, and
 * total and used capacity. The package-private parser rebuilds it from four columns. The other
 * constructors build a new record for a dated log file and mark it dirty. The capacity setters
 * also mark it dirty and stamp lastUpdate, which getTimestamp returns.
 */
package com.alrero.backup;

import java.io.File;
import java.util.Date;

public final class StorageRecord extends ReportRecord {

    private File file;
    private boolean dirty = false;
    private long lastUpdate = 0;

    private Date createTime;
    private String destinationId = "";
    private long totalCapacity = 0;
    private long usedCapacity = 0;

    /** Parses a record from the columns of one log line. */
    StorageRecord(File f, String[] cols) throws LogParseException {
        // Any missing or malformed column throws LogParseException, and file is assigned only
        // after all four columns parse.
        if (cols == null)
            throw new LogParseException("[StorageRecord.parse]" + StorageReport.getResource().getMessage("REPORT_PARSE_LINE_NULL", f.getAbsolutePath()));

        if (cols.length < 4)
            throw new LogParseException("[StorageRecord.parse]" + StorageReport.getResource().getMessage("REPORT_COLUMNS_LESS_ERROR", f.getAbsolutePath()));

        try {
            createTime = new Date(Long.parseLong(cols[0]));
            destinationId = cols[1];
            totalCapacity = Long.parseLong(cols[2]);
            usedCapacity = Long.parseLong(cols[3]);
        }
        catch (Exception e) {
            throw new LogParseException("[StorageRecord.parse]" + StorageReport.getResource().getMessage("REPORT_UNKNOWN_ERROR", f.getAbsolutePath(), e.getMessage()));
        }

        file = f;
    }

    /**
     * The date string picks the log file, and the creation time is the current time.
     */
    StorageRecord(File root, String date, String destId, long total, long used, EventLogger _logger) {
        this(root, new Date(), date, destId, total, used, _logger);
    }

    /**
     * root and logDate pick the file through getLogFile, and the record starts dirty with
     * lastUpdate set to now.
     */
    StorageRecord(File root, Date date, String logDate, String destId, long total, long used, EventLogger _logger) {
        file = getLogFile(root, logDate);

        createTime = date;

        destinationId = destId;
        totalCapacity = total;
        usedCapacity = used;
        markUpdated();
    }

    public final File getFile() {
        return file;
    }

    public final Date getDate() {
        return createTime;
    }

    /**
     * Returns the dirty flag that markUpdated sets and setFinished overwrites.
     */
    public final boolean isFinished() {
        return dirty;
    }

    public final void setFinished(boolean f) {
        dirty = f;
    }

    /**
     * Joins the log file's base name and the destination ID with '+'. Base name B and destination
     * D give key B+D, the same form StorageReport.joinKeys builds.
     */
    public final String getKey() {
        return StorageReport.joinKeys(BackupDateUtil.getLogFileBaseName(file), destinationId);
    }

    public final String[] getLines() {
        return new String[] {
            Long.toString(createTime.getTime()),
            destinationId,
            Long.toString(totalCapacity),
            Long.toString(usedCapacity)
        };
    }

    /**
     * Changes only createTime; neither the dirty flag nor lastUpdate is touched.
     */
    public final void setTimestamp(Date d) {
        createTime = d;
    }

    public final String getDestinationId() {
        return destinationId;
    }

    public final long getTotalCapacity() {
        return totalCapacity;
    }

    public final void setTotalCapacity(long v) {
        markUpdated();
        totalCapacity = v;
    }

    public final long getUsedCapacity() {
        return usedCapacity;
    }

    public final void setUsedCapacity(long v) {
        markUpdated();
        usedCapacity = v;
    }

    public final long getTimestamp() {
        return lastUpdate;
    }

    private void markUpdated() {
        dirty = true;
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Equality depends only on the destination ID, so records from different days for the same
     * destination are equal.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof StorageRecord))
            return false;

        StorageRecord entry = (StorageRecord)o;

        if (!destinationId.equals(entry.destinationId))
            return false;

        return true;
    }

    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Create Log Time = ").append(BackupDateUtil.formatDateTime(createTime)).append(", ");
        buf.append("Destination ID = ").append(destinationId).append(", ");
        buf.append("Total Capacity = ").append(totalCapacity).append(", ");
        buf.append("Used Capacity = ").append(usedCapacity);
        return buf.toString();
    }

}
