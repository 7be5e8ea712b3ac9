/*
 * Holds one statistics entry: backup set, destination, job id, end time and creation time. A
 * stored entry has up to three fields (creation millis, job id, optional end time), while the set
 * and destination come from the log file's location; getLines writes all three fields back.
 * Entries built for the store start pending, with the current time as modifiedTime.
 */
package com.alrero.backup;

import java.io.File;
import java.util.Date;

public final class BackupStatisticsRecord
  extends Record
{
  private File file;
  
  private boolean pending = false;
  private long modifiedTime = 0L;
  
  private Date createTime;
  
  /**
   * Parsed entries are not pending and keep modifiedTime 0. A null array or fewer than 2 fields
   * fails at once; any number or path error is wrapped with the file path.
   */
  BackupStatisticsRecord(File logFile, String[] lines)
    throws RecordParseException
  {
    this.file = logFile;
    if (lines == null) {
      throw new RecordParseException("[BackupStatisticsRecord.parse]" + BackupStatisticsManager.getResources().getMessage("REPORT_PARSE_LINE_NULL", new Object[] { this.file.getAbsolutePath() }));
    }
    if (lines.length < 2) {
      throw new RecordParseException("[BackupStatisticsRecord.parse]" + BackupStatisticsManager.getResources().getMessage("REPORT_COLUMNS_LESS_ERROR", new Object[] { this.file.getAbsolutePath() }));
    }
    try
    {
      this.createTime = new Date(Long.parseLong(lines[0]));
      
      this.jobId = lines[1];
      // A two-field line leaves endTime at 0.
      if (lines.length > 2) {
        this.endTime = Long.parseLong(lines[2]);
      }
      // getLogFile places the file at dateDir/backupSetId/destinationId.log, so the parent folder
      // name gives the set and the file's base name gives the destination.
      String[] keys = splitFileKey(this.file);
      this.backupSetId = keys[0];
      this.destinationId = keys[1];
    }
    catch (Exception ex)
    {
      throw new RecordParseException("[BackupStatisticsRecord.parse]" + BackupStatisticsManager.getResources().getMessage("REPORT_UNKNOWN_ERROR", new Object[] { this.file.getAbsolutePath(), ex.getMessage() }));
    }
  }
  
  public BackupStatisticsRecord(File dateDir, Date ts, String backupSetId, String destinationId, String jobId, EventLogger config, long endTime)
  {
    this.backupSetId = backupSetId;
    this.destinationId = destinationId;
    this.jobId = jobId;
    
    // The path is built from the set and destination assigned above, so they must be set first.
    this.file = getLogFile(dateDir);
    this.createTime = ts;
    this.pending = true;
    this.modifiedTime = System.currentTimeMillis();
    this.endTime = endTime;
  }
  
  public File getFile()
  {
    return this.file;
  }
  
  public Date getDate()
  {
    return this.createTime;
  }
  
  public boolean isPending()
  {
    return this.pending;
  }
  
  public void setPending(boolean pending)
  {
    this.pending = false;
  }
  
  public long getModifiedTime()
  {
    return this.modifiedTime;
  }
  
  public String[] getLines()
  {
    return new String[] { Long.toString(this.createTime.getTime()), this.jobId, Long.toString(this.endTime) };
  }
  
  /**
   * Unlike BackupRecord, equality here also compares endTime.
   */
  public boolean equals(Object target)
  {
    if (!(target instanceof BackupStatisticsRecord)) {
      return false;
    }
    BackupStatisticsRecord statisticsRecord = (BackupStatisticsRecord)target;
    if ((this.backupSetId.equals(statisticsRecord.getBackupSetId())) && (this.jobId.equals(statisticsRecord.getJobId()))) {
      return (this.destinationId.equals(statisticsRecord.getDestinationId())) && (this.endTime == statisticsRecord.getEndTime());
    }
    return false;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Create Log Time = ").append(BackupDateUtil.formatDateTime(this.createTime));
    buffer.append(", BSet ID = ").append(this.backupSetId);
    buffer.append(", Destination ID = ").append(this.destinationId);
    buffer.append(", Job = ").append(this.jobId);
    buffer.append(", End Time = ").append(this.endTime);
    return buffer.toString();
  }
}
