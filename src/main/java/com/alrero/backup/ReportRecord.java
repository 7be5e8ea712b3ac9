package com.alrero.backup;

import java.io.File;
import java.util.Date;

public abstract class ReportRecord implements LogEntry
{
    public abstract boolean isFinished();

    public abstract long getTimestamp();

    public abstract void setFinished(boolean bFinish);

    public abstract void setTimestamp(Date time);

    public abstract String getKey();

    /**
     * Returns the log file for the day given by the first ten characters of
     * the timestamp.
     * 
     * @param dir directory containing the files.
     * @param timestamp timestamp string starting with the day.
     */
    protected static File getLogFile(File dir, String timestamp)
    {
        // The timestamp must have at least 10 characters, for example "2020-01-02...". A shorter
        // one throws StringIndexOutOfBoundsException.
        String logFileName = dir.getAbsolutePath() + File.separator + timestamp.substring(0, 10) + ".log";
        return new File(logFileName);
    } // getLogFile()

    /**
     * <p>
     * Parses header information from a line, the header contains the following
     * as a long number delimited by plus (+) signs:
     * <ol>
     * <li>compressed size</li>
     * <li>original size</li>
     * <li>number of files</li>
     * 
     * @param in the header as a string.
     * @return an instance of SizeStats that contains the size statistics for
     *         the progress.
     */
    protected static SizeStats parseHeader(String in)
    {
        String stats[] = com.ixdaria.afc.util.StringUtil.split(in, "+");
        return new SizeStats(Long.parseLong(stats[0]), Long.parseLong(stats[1]), Long.parseLong(stats[2]));
    } // parseHeader()    

    /**
     * <p>
     * Format header information by concatenating the provided SizeStats
     * information in the following format, delimited by plus (+) signs:
     * <ol>
     * <li>compressed size</li>
     * <li>original size</li>
     * <li>number of files</li>
     * 
     * @param stats statistics to format for the report record.
     * @return the record header as a string.
     */
    protected static String formatHeader(SizeStats stats)
    {
        StringBuffer line = new StringBuffer();
        line.append(stats.getCompressedSize()).append("+");
        line.append(stats.getOriginalSize()).append("+");
        line.append(stats.getFileCount());
        return line.toString();
    } // formatHeader()
}
