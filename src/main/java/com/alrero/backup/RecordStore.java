/*
 * Keeps Record entries in a DefaultCache and writes them as log files under a recordName folder
 * inside the backup set's system directory, which BackupSetActions resolves, with one subdirectory
 * per date string. flushRecords writes pending cache entries and evicts stale ones; shutdown runs
 * it before the inherited flush. The query methods read the last entry of each log file in a date
 * directory to find job ids and end times, treating a missing directory, file or entry as no
 * value.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * RecordStore keeps records in a cache and stores them as log files under its directory.
 *
 * @see RecordEntry
 *
 */
public abstract class RecordStore extends AbstractRecordFile
{
  private File directory;
  
  protected EventLogger config;
  private LruCache cache = new DefaultCache(200);
  
  public RecordStore(File backupSetDir, String recordName, EventLogger config)
  {
    super(60000L, 1024, "UTF-8", null);
    
    this.directory = new File(BackupSetActions.resolveChildFile(backupSetDir, "system"), recordName);
    this.config = config;
  }
  
  public abstract String getTypeName();
  
  public final File getDirectory()
  {
    return this.directory;
  }
  
  public final LruCache getCache()
  {
    return this.cache;
  }
  
  private File resolveDirectory(String dateStr)
  {
    return new File(this.directory.getAbsolutePath(), dateStr);
  }
  
  private File resolveLogFile(String dateStr, String key)
  {
    return new File(resolveDirectory(dateStr), key + ".log");
  }
  
  /**
   * Writes and drops each pending record; a record that is not pending is dropped once isExpired
   * reports its modifiedTime older than 259200000, and kept otherwise. The cache lock is the same
   * one BackupStatisticsManager takes when adding, so adds wait for the pass to finish.
   */
  public final void flushRecords()
  {
    synchronized (this.cache)
    {
      Set entries = this.cache.entrySet();
      for (Iterator it = entries.iterator(); it.hasNext();)
      {
        Map.Entry entry = (Map.Entry) it.next();
        String key = (String) entry.getKey();
        Record record = (Record) entry.getValue();
        if (record.isPending())
        {
          if (DebugFlags.reportDebug) {
            this.config.dispatchDebug(getTypeName() + ".preFlush", "Remove record '" + key + "' after updated.");
          }
          // The record is written before it is cleared and removed, so it leaves the cache only
          // after writeRecord returns.
          writeRecord(record);
          record.setPending(false);
          this.cache.remove(key);
        }
        else if (BackupDateUtil.isExpired(record.getModifiedTime(), 259200000L))
        {
          if (DebugFlags.reportDebug) {
            this.config.dispatchDebug(getTypeName() + ".preFlush", "Remove record " + key + " after timeout.");
          }
          this.cache.remove(key);
        }
      }
    }
  }
  
  /**
   * The last record written to a log file, which holds the latest state of its job; null when
   * the file holds none.
   */
  protected final RecordEntry readRecord(File logFile) throws IOException
  {
    ArrayList<RecordEntry> entries = new ArrayList<RecordEntry>();
    read(logFile, entries, 0, Integer.MAX_VALUE);
    return entries.isEmpty() ? null : entries.get(entries.size() - 1);
  }
  
  /**
   * Job id of the last entry in <dateStr>/<logKey>.log, or "" when the directory, file or entry is
   * missing; a read failure is rethrown as a new IOException carrying only the message.
   */
  public final String getJobId(String dateStr, String logKey)
    throws IOException
  {
    File dateDir = resolveDirectory(dateStr);
    if (!FileUtil.exists(dateDir)) {
      return "";
    }
    File logFile = resolveLogFile(dateStr, logKey);
    if (!FileUtil.exists(logFile)) {
      return "";
    }
    try
    {
      Record record = (Record) readRecord(logFile);
      if (record == null) {
        return "";
      }
      return record.getJobId();
    }
    catch (IOException ex)
    {
      if (DebugFlags.reportDebug) {
        this.config.dispatchDebug(getTypeName() + ".getJobID", "Fail to read " + logFile.getAbsolutePath() + ", error = " + ex.getMessage() + ".");
      }
      throw new IOException(ex.getMessage());
    }
  }
  
  public final String getLatestJobId(String dateStr)
    throws IOException
  {
    String latestJobId = "";
    File dateDir = new File(this.directory, dateStr);
    if (!FileUtil.exists(dateDir)) {
      return latestJobId;
    }
    File[] cachefiles = dateDir.listFiles();
    if (cachefiles == null) {
      return latestJobId;
    }
    // Keeps the greatest non-empty job id by String.compareTo; files that yield "" are ignored.
    for (File file : cachefiles)
    {
      String key = getLogBaseName(file);
      
      String jobId = getJobId(dateStr, key);
      if ((!"".equals(jobId)) && 
      
        ("".equals(latestJobId)) || (jobId.compareTo(latestJobId) > 0)) {
        latestJobId = jobId;
      }
    }
    return latestJobId;
  }
  
  /**
   * Returns the log base names in the date directory whose last entry's job id equals jobId; a
   * missing directory gives an empty list.
   */
  public final ArrayList<String> listJobIds(String dateStr, String jobId)
    throws IOException
  {
    ArrayList<String> ids = new ArrayList<>();
    File dateDir = new File(this.directory, dateStr);
    if (!FileUtil.exists(dateDir)) {
      return ids;
    }
    File[] cachefiles = dateDir.listFiles();
    if (cachefiles == null) {
      return ids;
    }
    for (File file : cachefiles)
    {
      String key = getLogBaseName(file);
      
      String recordJobId = getJobId(dateStr, key);
      if ((!"".equals(recordJobId)) && 
      
        (jobId.equals(recordJobId))) {
        ids.add(key);
      }
    }
    return ids;
  }
  
  /**
   * flushRecords runs first so pending cache entries reach writeRecord before the inherited flush
   * runs.
   */
  public final void shutdown()
  {
    flushRecords();
    try
    {
      flush();
      return;
    }
    finally {}
  }
  
  /**
   * Cuts at the first ".log": "X1.log" gives "X1", "a.log.bak" gives "a", and a name without
   * ".log" gives "".
   */
  public static String getLogBaseName(File logFile)
  {
    String filename = FileUtil.getFileName(logFile.getAbsolutePath());
    if (!filename.contains(".log")) {
      return "";
    }
    return filename.substring(0, filename.indexOf(".log"));
  }
  
  /**
   * End time of the last entry in the log, or -1 when the directory, file or entry is missing.
   */
  private long getJobTimestamp(String dateStr, String logKey)
    throws IOException
  {
    File dateDir = resolveDirectory(dateStr);
    if (!FileUtil.exists(dateDir)) {
      return -1L;
    }
    File logFile = resolveLogFile(dateStr, logKey);
    if (!FileUtil.exists(logFile)) {
      return -1L;
    }
    try
    {
      Record record = (Record)readRecord(logFile);
      if (record == null) {
        return -1L;
      }
      return record.getEndTime();
    }
    catch (IOException ex)
    {
      if (DebugFlags.reportDebug) {
        this.config.dispatchDebug(getTypeName() + ".getJobID", "Fail to read " + logFile.getAbsolutePath() + ", error = " + ex.getMessage() + ".");
      }
      throw new IOException(ex.getMessage());
    }
  }
  
  /**
   * Largest end time across the date directory's logs; -1 values, whether from a missing entry or
   * stored as -1, are skipped, and -1 is returned when nothing else remains. Example: end times
   * -1, 500 and 300 give 500.
   */
  public final long getLatestTimestamp(String dateStr)
    throws IOException
  {
    long latestTimestamp = -1L;
    File dateDir = new File(this.directory, dateStr);
    if (!FileUtil.exists(dateDir)) {
      return -1L;
    }
    File[] cachefiles = dateDir.listFiles();
    if (cachefiles == null) {
      return -1L;
    }
    for (File file : cachefiles)
    {
      String key = getLogBaseName(file);
      
      long endTime = getJobTimestamp(dateStr, key);
      if ((endTime != -1L) && 
      
        ((latestTimestamp == -1L) || (endTime > latestTimestamp))) {
        latestTimestamp = endTime;
      }
    }
    return latestTimestamp;
  }
}
