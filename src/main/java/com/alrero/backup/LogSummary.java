package com.alrero.backup;

import java.util.Date;
import java.util.Vector;

/**
 * Summary of report records loaded from log files.
 */
public final class LogSummary
{
    /**
     * Total number of records.
     */
    private long               total;

    /**
     * Number of records served in this response
     */
    private long               count;

    /**
     * limit of number of results to include per response
     */
    private long               limit;

    /**
     * a vector of report records.
     */
    private Vector<ReportRecord> records;

    public LogSummary()
    {
        // The dates and the trailing total are ignored by the full constructor.
        this(0, 100, new Vector<ReportRecord>(1), new Date(0), new Date(0), 0);
    }

    public LogSummary(int start, int limit_, Vector<ReportRecord> records_, Date from, Date to, long total_)
    {
        count = start;
        limit = limit_;
        records = records_;
        // total_ is ignored, and total always starts at 0.
        total = 0;
    }

    public final void setTotal(long total_)
    {
        total = total_;
    }

    public final long getTotal()
    {
        return total;
    }

    public final long getCount()
    {
        return count;
    }

    public final long getLimit()
    {
        return limit;
    }

    public final void setRecords (Vector<ReportRecord> vec)
    {
        records = vec;
    }

    public final Vector<ReportRecord> getRecords()
    {
        return records;
    }

    /**
     * Appends to the current vector, so it fails if setRecords was given null.
     */
    public final void addRecords(Vector<ReportRecord> vec)
    {
        records.addAll(vec);
    }
}
