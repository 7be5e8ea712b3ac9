/*
 * Holds one day's usage for a backup set at one destination: total stored size plus backup,
 * restore and utilities transfer, all in long counters selected by a usage-type string. A record
 * is either built from live values, which marks it modified, or rebuilt from the eleven text
 * columns that getLines writes, which leaves it unmodified. Callers adjust counters through
 * addUsage and reduceUsage; each call refreshes the modified flag and time that isFinished and
 * getTimestamp report. getKey ties the record to its log file's day, so UsageReport can find it
 * again under the same key.
 */
package com.alrero.backup;

import java.io.File;
import java.util.Date;

/**
 * A daily usage record.
 *
 */
public final class UsageRecord extends ReportRecord {
    /**
     * Log file whose base name supplies the day part of getKey.
     */
    private File file;
    /**
     * Set by touch and by setFinished; isFinished returns it as is.
     */
    private boolean dirty = false;
    /**
     * Wall-clock millis of the last touch; stays 0 for a record parsed from a file until a counter
     * is changed.
     */
    private long lastModified = 0;

    /**
     * Written as epoch millis in column 0 of getLines and read back from there when parsing.
     */
    private Date createDate;
    private String bsetId = "", bsetName = "", bsetType = "";
    private String destinationId = "", destinationName = "",
            destinationType = "";
    private long totalSize = 0;
    private long backupTransfer = 0;
    private long restoreTransfer = 0;
    private long utilitiesTransfer = 0;

    /**
     * Builds a record from live values; the file comes from the directory and timestamp, and the
     * closing touch marks the new record modified.
     */
    UsageRecord(File dir, String bsetId, String bsetName,
            String bsetType, String timestamp, String destinationId,
            String destinationName, String destinationType,
            long totalSize, long backupTransfer, long restoreTransfer, long utilitiesTransfer,
            EventLogger reportQueue) {
        this.file = getLogFile(dir, timestamp);
        this.createDate = new Date();
        this.bsetId = bsetId;
        this.bsetName = bsetName;
        this.bsetType = bsetType;
        this.destinationId = destinationId;
        this.destinationName = destinationName;
        this.destinationType = destinationType;
        this.totalSize = totalSize;
        this.backupTransfer = backupTransfer;
        this.restoreTransfer = restoreTransfer;
        this.utilitiesTransfer = utilitiesTransfer;

        touch();
    }

    /**
     * Rebuilds a record from one parsed line; the columns must follow getLines order, and any
     * columns past the eleventh are ignored.
     */
    UsageRecord(File file, String[] items)
            throws LogParseException {
        if (items == null) {
            throw new LogParseException("[UsageRecord.parse]"
                    + UsageReport.getResource().getMessage(
                    "REPORT_PARSE_LINE_NULL", file.getAbsolutePath()));
        }

        // Columns 0 to 10 are all required, so a short line fails before any field is read.
        if (items.length < 11) {
            throw new LogParseException("[UsageRecord.parse]"
                    + UsageReport.getResource().getMessage(
                    "REPORT_COLUMNS_LESS_ERROR", file.getAbsolutePath()));
        }

        // Any failure here, such as a NumberFormatException on a size column, is rethrown as
        // LogParseException with the file path and cause message.
        try {
            this.createDate = new Date(Long.parseLong(items[0]));
            this.bsetId = items[1];
            this.bsetName = items[2];
            this.bsetType = items[3];
            this.destinationId = items[4];
            this.destinationName = items[5];
            this.destinationType = items[6];
            this.totalSize = Long.parseLong(items[7]);
            this.backupTransfer = Long.parseLong(items[8]);
            this.restoreTransfer = Long.parseLong(items[9]);
            this.utilitiesTransfer = Long.parseLong(items[10]);
        } catch (Exception e) {
            throw new LogParseException("[UsageRecord.parse]"
                    + UsageReport.getResource().getMessage("REPORT_UNKNOWN_ERROR",
                    file.getAbsolutePath(), e.getMessage()));
        }

        // The file is assigned only after parsing succeeds; dirty stays false and lastModified
        // stays 0.
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public Date getDate() {
        return createDate;
    }

    public boolean isFinished() {
        return dirty;
    }

    public void setFinished(boolean bln) {
        dirty = bln;
    }

    /**
     * Joins the file's base name, bset ID and destination ID with "+"; for example "d", "acc" and
     * "dst" give "d+acc+dst".
     */
    public String getKey() {
        return UsageReport.joinKey(BackupDateUtil.getLogFileBaseName(file),
                bsetId, destinationId);
    }

    /**
     * Column order here must match the indices read by the parsing constructor, or records will
     * not round-trip.
     */
    public String[] getLines() {
        String[] items = {
            Long.toString(createDate.getTime()),
            bsetId,
            bsetName,
            bsetType,
            destinationId,
            destinationName,
            destinationType,
            Long.toString(totalSize),
            Long.toString(backupTransfer),
            Long.toString(restoreTransfer),
            Long.toString(utilitiesTransfer),};
        return items;
    }

    public String getBsetName() {
        return bsetName;
    }

    public String getBsetType() {
        return bsetType;
    }

    public String getDestinationName() {
        return destinationName;
    }

    public String getDestinationType() {
        return destinationType;
    }

    public void setTimestamp(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * An unrecognised or null type returns 0 rather than failing.
     */
    public long getUsage(String type) {
        if ("TOTAL".equals(type)) {
            return totalSize;
        } else if ("BACKUP".equals(type)) {
            return backupTransfer;
        } else if ("RESTORE".equals(type)) {
            return restoreTransfer;
        } else if ("UTILITIES".equals(type)) {
            return utilitiesTransfer;
        }

        return 0;
    }

    /**
     * An unrecognised type leaves every counter unchanged but still marks the record modified.
     */
    public void addUsage(String type, long usage) {
        touch();
        if ("TOTAL".equals(type)) {
            totalSize += usage;
        } else if ("BACKUP".equals(type)) {
            backupTransfer += usage;
        } else if ("RESTORE".equals(type)) {
            restoreTransfer += usage;
        } else if ("UTILITIES".equals(type)) {
            utilitiesTransfer += usage;
        }

        touch();
    }

    /**
     * Each counter is floored at zero, so over-reducing empties it instead of making it negative.
     */
    public void reduceUsage(String type, long usage) {
        touch();
        if ("TOTAL".equals(type)) {
            totalSize = subtractClamped(totalSize, usage);
        } else if ("BACKUP".equals(type)) {
            backupTransfer = subtractClamped(backupTransfer, usage);
        } else if ("RESTORE".equals(type)) {
            restoreTransfer = subtractClamped(restoreTransfer, usage);
        } else if ("UTILITIES".equals(type)) {
            utilitiesTransfer = subtractClamped(utilitiesTransfer, usage);
        }

        touch();
    }
    
    /**
     * For example, 100 minus 150 gives -50, which is returned as 0; 100 minus 30 gives 70.
     */
    private static long subtractClamped(long current, long delta) {
        long result = current - delta;
        return result < 0 ? 0 : result;
    }

    public long getTimestamp() {
        return lastModified;
    }

    private void touch() {
        dirty = true;
        lastModified = System.currentTimeMillis();
    }

    /**
     * Equality compares only bset ID and destination ID, so records for different days with the
     * same pair are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof UsageRecord)) {
            return false;
        }

        UsageRecord r = (UsageRecord) obj;
        return this.bsetId.equals(r.bsetId)
                && this.destinationId.equals(r.destinationId);
    }

    public String toString() {
        return "Create Log Time = " + BackupDateUtil.formatDateTime(createDate)
                + ", BSet ID = " + bsetId + ", BSet Name = " + bsetName
                + ", BSet Type = " + bsetType + ", Destination ID = "
                + destinationId + ", Destination Name = " + destinationName
                + ", Destination Type = " + destinationType
                + ", Total Used Size = " + totalSize
                + ", Backup Data Transfer = " + backupTransfer
                + ", Restore Data Transfer = " + restoreTransfer
                + ", Utilities Data Transfer = " + utilitiesTransfer;
    }
}
