/*
 * Record of one created log, holding the log time, job ID, optional end time, and the backup set
 * and destination IDs. One constructor rebuilds a record from a parsed line and takes the two IDs
 * from the file through splitFileKey. The other builds a new pending record for root's log file.
 * getLines gives the columns in the same order the parser reads them.
 */
package com.alrero.backup;

import java.io.File;
import java.util.Date;

public final class CreateLogRecord extends Record {

    private File file;
    private boolean dirty = false;
    private long createTime = 0;
    private Date logTime;

    /** Parses a record from the columns of one log line. */
    CreateLogRecord(File f, String[] cols) throws RecordParseException {
        // file is set first because every error message below names its path.
        file = f;

        if (cols == null)
            throw new RecordParseException("[RestoreStatisticsRecord.parse]" + RestoreStatisticsManager.getResource()
                    .getMessage("REPORT_PARSE_LINE_NULL", file.getAbsolutePath()));

        if (cols.length < 2)
            throw new RecordParseException("[RestoreStatisticsRecord.parse]" + RestoreStatisticsManager.getResource()
                    .getMessage("REPORT_COLUMNS_LESS_ERROR", file.getAbsolutePath()));

        // Column 0 is epoch milliseconds and column 1 the job ID; column 2, the end time, is read
        // only when present. Any failure here, including a bad number or a key array with fewer
        // than two parts, is rethrown as RecordParseException.
        try {
            logTime = new Date(Long.parseLong(cols[0]));
            jobId = cols[1];

            if (cols.length > 2)
                endTime = Long.parseLong(cols[2]);

            String key[] = splitFileKey(file);
            backupSetId = key[0];
            destinationId = key[1];
        }
        catch (Exception e) {
            throw new RecordParseException("[RestoreStatisticsRecord.parse]" + RestoreStatisticsManager.getResource()
                    .getMessage("REPORT_UNKNOWN_ERROR", file.getAbsolutePath(), e.getMessage()));
        }
    }

    public CreateLogRecord(File root, Date date, String bSetId, String destId, String job, EventLogger _logger, long et) {
        backupSetId = bSetId;
        destinationId = destId;
        jobId = job;
        file = getLogFile(root);
        logTime = date;

        // New records start pending, with createTime set to now, which getModifiedTime returns.
        dirty = true;
        createTime = System.currentTimeMillis();
        endTime = et;
    }

    public final File getFile() {
        return file;
    }

    public final Date getDate() {
        return logTime;
    }

    public final boolean isPending() {
        return dirty;
    }

    public final void setPending(boolean f) {
        dirty = f;
    }

    public final long getModifiedTime() {
        return createTime;
    }

    /**
     * Always three columns, so endTime is written even when the source line had only two.
     */
    public final String[] getLines() {
        return new String[] {
            Long.toString(logTime.getTime()),
            jobId,
            Long.toString(endTime)
        };
    }

    /**
     * Equal when backup set, job, destination and end time all match; the log time is not
     * compared.
     */
    public final boolean equals(Object o) {
        if (!(o instanceof CreateLogRecord))
            return false;

        CreateLogRecord crec = (CreateLogRecord)o;
        if (!backupSetId.equals(crec.getBackupSetId()))
            return false;

        if (!jobId.equals(crec.getJobId()))
            return false;

        if (!destinationId.equals(crec.destinationId))
            return false;

        if (endTime != crec.endTime)
            return false;

        return true;
    }

    public final String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("Create Log Time = ").append(BackupDateUtil.formatDateTime(logTime)).append(", ");
        buf.append("BSet ID = ").append(backupSetId).append(", ");
        buf.append("Destination ID = ").append(destinationId).append(", ");
        buf.append("Job = ").append(jobId).append(", ");
        buf.append("End Time = ").append(endTime);

        return buf.toString();
    }
}
