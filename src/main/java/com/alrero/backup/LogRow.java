/*
 * Converts between a LogRow and its four stored columns: epoch milliseconds, job ID, destination
 * ID and message.
 */
package com.alrero.backup;

import java.io.File;
import java.util.Date;

/**
 * A single row of a log report: time, job, destination and message.
 */
public class LogRow implements LogEntry {
    
    protected File file;
    protected Date date;
    protected String jobId;
    protected String destinationId;
    protected String message;
    
    public LogRow(File f, String[] cols) {
        file = f;
        parseColumns(cols);
    }
    
    public LogRow(File f, Date date, String jobId, String destId, String msg) {
        file = f;
        this.date = date;
        this.jobId = jobId;
        destinationId = destId;
        message = msg;
    }
    
    /**
     * This never throws. A null or short line prints to standard output and leaves every field
     * except file null.
     */
    public void parseColumns(String[] cols) {
        if (cols == null) {
            System.out.println("[Row.parse] Parse error, file = '" + file.getAbsolutePath() + "' and error = '" + "Parse line is null'");
            return;
        }
        
        if (cols.length < 4) {
            System.out.println("[Row.parse] Parse error, file = '" + file.getAbsolutePath() + "' and error = '" + "Parse line has less columns than expected.'");
            return;
        }
        
        // Only column 0 is parsed as a number. If it is not one, the date becomes new Date(-1) and
        // the message is replaced by a resource error text. jobId and destinationId stay null,
        // because they are assigned after the failing parse.
        try {
            date = new Date(Long.parseLong(cols[0]));
            jobId = cols[1];
            destinationId = cols[2];
            message = cols[3];
        }
        catch (Exception e) {
            date = new Date(-1);
            message = LogReport.getResource().getMessage("REPORT_PARSE_LOG_ERROR", e.getMessage());
        }
    }
    
    /**
     * Column order matches parseColumns, so a written row reads back into the same fields.
     */
    public String[] getLines() {
        return new String[] {
            Long.toString(date.getTime()),
            jobId, destinationId, message
        };
    }
    
    public final File getFile() {
        return file;
    }
    
    public final Date getDate() {
        return date;
    }
    
}
