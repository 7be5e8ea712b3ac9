/*
 * Stores backup statistics entries, one BackupStatisticsRecord per backup set, destination and
 * job, in the RecordStore cache. Each new record starts pending, so RecordStore.flushRecords
 * writes it out and drops it from the cache.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.util.Date;

public final class BackupStatisticsManager
  extends RecordStore
{
  private static ObcRes resources = ProjectInfo.getResource();
  
  public BackupStatisticsManager(File directory, EventLogger config)
  {
    super(directory, "Backup", config);
  }
  
  protected RecordEntry parseEntry(File logFile, String[] lines)
    throws RecordParseException
  {
    return new BackupStatisticsRecord(logFile, lines);
  }
  
  public String getTypeName()
  {
    return "BackupStatistics";
  }
  
  private static String buildKey(String backupSetId, String destinationId, String jobId)
  {
    // The part order differs from BackupReportManager.buildKey, which puts the job before the
    // destination.
    return BackupDateUtil.extractDatePart(jobId) + "+" + backupSetId + "+" + destinationId + "+" + jobId;
  }
  
  /**
   * Without an end time the record stores -1, which RecordStore.getLatestTimestamp skips.
   */
  public void addRecord(String backupSetId, String destinationId, String jobId)
  {
    synchronized (getCache())
    {
      BackupStatisticsRecord r = new BackupStatisticsRecord(getDirectory(), new Date(), backupSetId, destinationId, jobId, this.config, -1L);
      
      String key = buildKey(backupSetId, destinationId, jobId);
      getCache().putEntry(key, r);
    }
  }
  
  public void addRecord(String backupSetId, String destinationId, String jobId, long endTime)
  {
    synchronized (getCache())
    {
      BackupStatisticsRecord r = new BackupStatisticsRecord(getDirectory(), new Date(), backupSetId, destinationId, jobId, this.config, endTime);
      
      String key = buildKey(backupSetId, destinationId, jobId);
      getCache().putEntry(key, r);
    }
  }
  
  static ObcRes getResources()
  {
    return resources;
  }
}
