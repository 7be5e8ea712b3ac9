/*
 * Holds one backup job's report entry: backup set, job and destination identity, start and end
 * times, five SizeStats counters (new, updated, permission-updated, deleted and moved files) and a
 * JobStatus. A record is either parsed from the 16 fields of a stored log entry or built fresh for
 * a running job, and getLines writes the same 16 fields back in the same order, so the two
 * round-trip. Every mutator except setTimestamp and setFinished calls touch, which sets the
 * pending flag and stamps modifiedTime; needsRefresh and isFinished read that state. Package-level
 * static accessors let BackupReportManager read and repoint the records it copies.
 */
package com.alrero.backup;

import java.io.File;
import java.util.Date;

public final class BackupRecord
  extends ReportRecord
{
  /**
   * Date directory of the record; updateRecord reads it through getDirectoryOf to build the log
   * file for another date.
   */
  private File directory;
  
  /**
   * Log file the record is written to; for a parsed record, the file it was read from.
   */
  private File file;
  
  /**
   * Set by touch and cleared through setFinished(false); isFinished returns this flag.
   */
  private boolean pending = false;
  /**
   * Millis of the last touch; stays 0 for a record parsed from a log, because that constructor
   * never touches.
   */
  private long modifiedTime = 0L;
  
  /**
   * Creation time of the log entry, written first by getLines as epoch millis.
   */
  private Date createTime;
  private String backupSetId = "";
  private String backupSetName = "";
  private String type = "";
  private String jobName = "";
  /**
   * Epoch millis; endTime stays 0 while a job runs, and needsRefresh treats a value of 0 or less
   * as not yet ended.
   */
  private long startTime = 0L;
  private long endTime = 0L;
  private String destinationId = "";
  private String destinationName = "";
  private String destinationType = "";
  /**
   * Each counter starts empty so addFileStat can add to it before any parse or setter runs.
   */
  private SizeStats newFiles = new SizeStats();
  private SizeStats updateFiles = new SizeStats();
  private SizeStats updatePermissionFiles = new SizeStats();
  private SizeStats deleteFiles = new SizeStats();
  private SizeStats moveFiles = new SizeStats();
  private JobStatus status = JobStatus.UNKNOWN;
  
  BackupRecord() {}
  
  /**
   * Parses the fields in getLines order. A null array or fewer than 16 fields fails before any
   * parsing; any later error, such as a non-numeric time or a bad header or status, is wrapped in
   * a LogParseException carrying the file path and the original message. Fields past the sixteenth
   * are ignored.
   */
  BackupRecord(File logFile, String[] lines)
    throws LogParseException
  {
    if (lines == null) {
      throw new LogParseException("[BackupRecord.parse]" + BackupReportManager.getResources().getMessage("REPORT_PARSE_LINE_NULL", new Object[] { logFile.getAbsolutePath() }));
    }
    if (lines.length < 16) {
      throw new LogParseException("[BackupRecord.parse]" + BackupReportManager.getResources().getMessage("REPORT_COLUMNS_LESS_ERROR", new Object[] { logFile.getAbsolutePath() }));
    }
    try
    {
      this.createTime = new Date(Long.parseLong(lines[0]));
      
      this.backupSetId = lines[1];
      this.backupSetName = lines[2];
      this.type = lines[3];
      this.jobName = lines[4];
      this.startTime = Long.parseLong(lines[5]);
      this.endTime = Long.parseLong(lines[6]);
      this.destinationId = lines[7];
      this.destinationName = lines[8];
      this.destinationType = lines[9];
      
      // Fields 10 to 14 are in the form formatHeader writes.
      this.newFiles = parseHeader(lines[10]);
      this.updateFiles = parseHeader(lines[11]);
      this.updatePermissionFiles = parseHeader(lines[12]);
      this.deleteFiles = parseHeader(lines[13]);
      this.moveFiles = parseHeader(lines[14]);
      
      this.status = JobStatus.parse(lines[15]);
    }
    catch (Exception ex)
    {
      throw new LogParseException("[BackupRecord.parse]" + BackupReportManager.getResources().getMessage("REPORT_UNKNOWN_ERROR", new Object[] { logFile.getAbsolutePath(), ex.getMessage() }));
    }
    // The directory is the log file's parent, the same date directory a live record is given.
    this.file = logFile;
    this.directory = logFile.getParentFile();
  }
  
  /**
   * Builds a live record: the log file comes from getLogFile(dateDir, jobName), createTime is now,
   * and touch marks it pending.
   */
  BackupRecord(File dateDir, String backupSetId, String backupSetName, String type, String jobName, long startTime, long endTime, String destinationId, String destinationName, String destinationType, SizeStats nFiles, SizeStats uFiles, SizeStats uPFiles, SizeStats dFiles, SizeStats mFiles, JobStatus status, EventLogger config)
  {
    this.directory = dateDir;
    this.file = getLogFile(dateDir, jobName);
    this.createTime = new Date();
    this.backupSetId = backupSetId;
    this.backupSetName = backupSetName;
    this.type = type;
    this.jobName = jobName;
    this.startTime = startTime;
    this.endTime = endTime;
    this.destinationId = destinationId;
    this.destinationName = destinationName;
    this.destinationType = destinationType;
    this.newFiles = nFiles;
    this.updateFiles = uFiles;
    this.updatePermissionFiles = uPFiles;
    this.deleteFiles = dFiles;
    this.moveFiles = mFiles;
    this.status = status;
    touch();
  }
  
  public File getFile()
  {
    return this.file;
  }
  
  public Date getDate()
  {
    return this.createTime;
  }
  
  /**
   * Returns the pending flag that touch sets; the job's outcome is read through isCompleted.
   */
  public boolean isFinished()
  {
    return this.pending;
  }
  
  public void setFinished(boolean pending)
  {
    this.pending = pending;
  }
  
  /**
   * Same key form as BackupReportManager.buildKey, with the date part taken from the job name, so
   * the record can be looked up in the manager's maps.
   */
  public String getKey()
  {
    String datePart = BackupDateUtil.extractDatePart(this.jobName);
    return BackupReportManager.buildKey(datePart, this.backupSetId, this.jobName, this.destinationId);
  }
  
  /**
   * Inverse of the parsing constructor: 16 strings in the same order, with the status written by
   * name for JobStatus.parse.
   */
  public String[] getLines()
  {
    return new String[] { Long.toString(this.createTime.getTime()), this.backupSetId, this.backupSetName, this.type, this.jobName, Long.toString(this.startTime), Long.toString(this.endTime), this.destinationId, this.destinationName, this.destinationType, formatHeader(this.newFiles), formatHeader(this.updateFiles), formatHeader(this.updatePermissionFiles), formatHeader(this.deleteFiles), formatHeader(this.moveFiles), this.status.name() };
  }
  
  public String getBackupSetId()
  {
    return this.backupSetId;
  }
  
  public String getBackupSetName()
  {
    return this.backupSetName;
  }
  
  public String getType()
  {
    return this.type;
  }
  
  public String getJobName()
  {
    return this.jobName;
  }
  
  public long getStartTime()
  {
    return this.startTime;
  }
  
  public long getEndTime()
  {
    return this.endTime;
  }
  
  /**
   * touch marks the record pending so the new end time gets written.
   */
  public void setEndTime(long timestamp)
  {
    touch();
    this.endTime = timestamp;
  }
  
  /**
   * Replaces createTime only; it does not touch, so pending and modifiedTime stay as they were.
   */
  public void setTimestamp(Date ts)
  {
    this.createTime = ts;
  }
  
  public String getDestinationId()
  {
    return this.destinationId;
  }
  
  public String getDestinationName()
  {
    return this.destinationName;
  }
  
  public String getDestinationType()
  {
    return this.destinationType;
  }
  
  public SizeStats getNewFiles()
  {
    return this.newFiles;
  }
  
  public SizeStats getUpdateFiles()
  {
    return this.updateFiles;
  }
  
  public SizeStats getUpdatePermissionFiles()
  {
    return this.updatePermissionFiles;
  }
  
  public SizeStats getDeleteFiles()
  {
    return this.deleteFiles;
  }
  
  public SizeStats getMoveFiles()
  {
    return this.moveFiles;
  }
  
  /**
   * Adds to the counter picked by the code NEW, UPD, UPD_PERM, DEL or MOV; any other code adds
   * nothing but still touches the record. Example: addFileStat("DEL", 100, 40, 2) changes
   * deleteFiles only.
   */
  public void addFileStat(String type, long originalSize, long compressedSize, long fileCount)
  {
    touch();
    if ("NEW".equals(type))
    {
      this.newFiles.add(originalSize, compressedSize, fileCount);
    }
    else if ("UPD".equals(type))
    {
      this.updateFiles.add(originalSize, compressedSize, fileCount);
    }
    else if ("UPD_PERM".equals(type))
    {
      this.updatePermissionFiles.add(originalSize, compressedSize, fileCount);
    }
    else if ("DEL".equals(type))
    {
      this.deleteFiles.add(originalSize, compressedSize, fileCount);
    }
    else if ("MOV".equals(type))
    {
      this.moveFiles.add(originalSize, compressedSize, fileCount);
    }
  }
  
  public JobStatus getStatus()
  {
    return this.status;
  }
  
  public void setStatus(JobStatus status)
  {
    touch();
    this.status = status;
  }
  
  public long getTimestamp()
  {
    return this.modifiedTime;
  }
  
  /**
   * modifiedTime set here is what needsRefresh measures against.
   */
  private void touch()
  {
    this.pending = true;
    this.modifiedTime = System.currentTimeMillis();
  }
  
  public boolean isCompleted()
  {
    if (this.status == JobStatus.COMPLETED) {
      return true;
    }
    return false;
  }
  
  /**
   * Only an IN_PROGRESS job with no end time can need refreshing, and it does once isExpired
   * reports modifiedTime older than the interval. A FILE job uses 43200000 and any other type
   * 604800000, so non-FILE jobs wait longer.
   */
  public boolean needsRefresh()
  {
    if ((this.endTime <= 0L) && (this.status == JobStatus.IN_PROGRESS))
    {
      long interval = 43200000L;
      if (!"FILE".equals(this.type)) {
        interval = 604800000L;
      }

      return BackupDateUtil.isExpired(this.modifiedTime, interval);
    }
    return false;
  }
  
  /**
   * Field-by-field copy; the five SizeStats objects are shared, not duplicated, so addFileStat on
   * either record changes both.
   */
  protected BackupRecord copyRecord()
  {
    BackupRecord record = new BackupRecord();
    record.directory = this.directory;
    record.file = this.file;
    record.pending = this.pending;
    record.modifiedTime = this.modifiedTime;
    record.createTime = this.createTime;
    record.backupSetId = this.backupSetId;
    record.backupSetName = this.backupSetName;
    record.type = this.type;
    record.jobName = this.jobName;
    record.startTime = this.startTime;
    record.endTime = this.endTime;
    record.destinationId = this.destinationId;
    record.destinationName = this.destinationName;
    record.destinationType = this.destinationType;
    record.newFiles = this.newFiles;
    record.updateFiles = this.updateFiles;
    record.updatePermissionFiles = this.updatePermissionFiles;
    record.deleteFiles = this.deleteFiles;
    record.moveFiles = this.moveFiles;
    record.status = this.status;
    return record;
  }
  
  /**
   * Identity is backup set, job name and destination; times, counters and status are ignored, so
   * an updated record still equals its earlier state.
   */
  public boolean equals(Object target)
  {
    if (!(target instanceof BackupRecord)) {
      return false;
    }
    BackupRecord br = (BackupRecord)target;
    if (this.backupSetId.equals(br.backupSetId)) {
      return (this.jobName.equals(br.jobName)) && (this.destinationId.equals(br.destinationId));
    }
    return false;
  }
  
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Create Log Time = ").append(BackupDateUtil.formatDateTime(this.createTime));
    buffer.append(", BSet ID = ").append(this.backupSetId);
    buffer.append(", BSet Name = ").append(this.backupSetName);
    buffer.append(", Type = ").append(this.type);
    buffer.append(", Job = ").append(this.jobName);
    buffer.append(", Start = ").append(BackupDateUtil.formatDateTimeMillis(this.startTime)).append("(").append(this.startTime).append(")");
    buffer.append(", End = ").append(BackupDateUtil.formatDateTimeMillis(this.endTime)).append("(").append(this.endTime).append(")");
    buffer.append(", Destination ID = ").append(this.destinationId);
    buffer.append(", Destination Name = ").append(this.destinationName);
    buffer.append(", Destination Type = ").append(this.destinationType);
    buffer.append(", New file = ").append(this.newFiles.toString());
    buffer.append(", Update file = ").append(this.updateFiles.toString());
    buffer.append(", Update Permission file = ").append(this.updatePermissionFiles.toString());
    buffer.append(", Delete file = ").append(this.deleteFiles.toString());
    buffer.append(", Move file = ").append(this.moveFiles.toString());
    buffer.append(", Status = ").append(this.status.name());
    return buffer.toString();
  }
  
  /**
   * Returns the shallow copy from copyRecord rather than going through Object.clone.
   */
  protected Object clone()
  {
    return copyRecord();
  }
  
  /**
   * Static accessors used by BackupReportManager.updateRecord to read a record and repoint a copy
   * at another log file.
   */
  static long getStartTimeOf(BackupRecord r)
  {
    return r.startTime;
  }
  
  static File setFileOf(BackupRecord r, File f)
  {
    r.file = f;return f;
  }
  
  static File getDirectoryOf(BackupRecord r)
  {
    return r.directory;
  }
  
  static String getBackupSetIdOf(BackupRecord r)
  {
    return r.backupSetId;
  }
  
  static String getJobNameOf(BackupRecord r)
  {
    return r.jobName;
  }
  
  static String getDestinationIdOf(BackupRecord r)
  {
    return r.destinationId;
  }
}
