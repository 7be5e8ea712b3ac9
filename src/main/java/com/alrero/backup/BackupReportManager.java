/*
 * Manages backup report records: it parses stored entries into BackupRecord, keeps a running job's
 * record in the cache, and moves it into the records map when the job ends. Keys join the date
 * part, backup set, job name and destination with '+'. createRecord and updateStatusCount create
 * or grow running records; updateRecord sets the final status and end time, takes the record out
 * of the cache and stores it in records, adding a copy under the end date when start and end fall
 * on different dates. queryRecords filters the loaded records and pages them into report rows.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

public final class BackupReportManager
  extends DailyLogReport
{
  /**
   * Message bundle BackupRecord uses for its parse error texts.
   */
  private static ObcRes resources = ProjectInfo.getResource();
  
  public BackupReportManager(File backupSetDir, EventLogger config)
  {
    super(backupSetDir, "Backup", config);
  }
  
  /**
   * A LogParseException from the BackupRecord constructor reaches the caller unchanged.
   */
  protected LogEntry parseEntry(File logFile, String[] lines)
    throws LogParseException
  {
	// initial the backup record instance
    return new BackupRecord(logFile, lines);
  }
  
  public String getReportName()
  {
    return "BackupReport";
  }
  
  /**
   * Example: buildKey("D", "S1", "J1", "X1") returns "D+S1+J1+X1". BackupRecord.getKey calls this
   * with the job name's date part, so both sides produce one key per record.
   */
  public static String buildKey(String dateStr, String backupSetId, String jobName, String destinationId)
  {
	// build the key by date + backupsetid + jobname + destination id
    StringBuffer sb = new StringBuffer();
    sb.append(dateStr).append("+").append(backupSetId).append("+").append(jobName).append("+").append(destinationId);
    return sb.toString();
  }
  
  /**
   * Loads the range into logSummary, then walks its records once: records that fail a filter are
   * removed from logSummary's list and its total, and matching ones become rows only for the
   * requested page. The result holds at most getLimit() rows.
   */
  public synchronized ArrayList<BackupReportRow> queryRecords(Date scheduledTime, Date timeStamp, ArrayList<String> backupIds, String backupSetId, String destinationId, JobStatus jobStatus, LogSummary logSummary) throws java.io.IOException
  {
    loadRange(scheduledTime, timeStamp, logSummary);
    ArrayList<BackupReportRow> reportRows = new ArrayList<>();
    
    long index = 0L;
    long index2 = 0L;
    
    // Pages count from 1: with count 3 and limit 20, end is 40, so the first 40 matching records
    // are skipped; a count of 1 or less skips none.
    long page = logSummary.getCount();
    long end = index2;
    if (page - 1L > 0L) {
      end = (page - 1L) * logSummary.getLimit();
    }
    long total = logSummary.getTotal();
    
    // Sorted before paging, so which records land on a page depends on this comparator's order.
    Collections.sort(logSummary.getRecords(), BackupComparators.startTimeDescComparator);
    for (Iterator<ReportRecord> it = logSummary.getRecords().iterator(); it.hasNext();)
    {
	   int removeRecord = 0;

      ReportRecord r = (ReportRecord)it.next();
      if (!(r instanceof BackupRecord))
      {
        removeRecord = 1;
      }
      else
      {
    	BackupRecord record = (BackupRecord) r;
        // A null backupIds list applies no set restriction; "ALL" does the same for the set and
        // destination filters, and JobStatus.ALL for status.
        if ((backupIds != null) && (!backupIds.contains(record.getBackupSetId())))
        {
          // filter by the backup sets allowed to be displayed
          removeRecord = 1;
        }
        else if ((!"ALL".equals(backupSetId)) && (!backupSetId.equals(record.getBackupSetId())))
        {
          // filter by backupsetid
          removeRecord = 1;
        }
        else if ((!"ALL".equals(destinationId)) && (!destinationId.equals(record.getDestinationId())))
        {
          // filter by destination
          removeRecord = 1;
        }
        else if ((JobStatus.ALL != jobStatus) && (jobStatus != record.getStatus()))
        {
          // filter by job status
          removeRecord = 1;
        }
      }
      // Removing through the iterator shrinks logSummary's own list, so it ends up holding only
      // matching records.
      if (removeRecord != 0)
      {
        it.remove();
        
        //update page total count
        total -= 1L;
      }
      else
      {
        // index counts matching records seen, index2 the rows added. Records before the page start
        // or after the page is full are counted and skipped, but they stay in the list and in the
        // total.
        if ((index < end) || (index2 >= logSummary.getLimit()))
        {
          index++; // if still not matched pagination
          continue;
        }
        index++; 
        BackupRecord record = (BackupRecord)r;
        
        // new file summary data
        FileCountSummary fcsNewFile = new FileCountSummary(record.getNewFiles().getCompressedSize(), record.getNewFiles().getOriginalSize(), record.getNewFiles().getFileCount());
        
        // Update File summary data
        FileCountSummary fcsUpdFile = new FileCountSummary(record.getUpdateFiles().getCompressedSize(), record.getUpdateFiles().getOriginalSize(), record.getUpdateFiles().getFileCount());
        
        // FileCountSummary takes compressed size first and original size second, the reverse of
        // the size order SizeStats.add uses.
        FileCountSummary fcsUpdPermFile = new FileCountSummary(record.getUpdatePermissionFiles().getCompressedSize(), record.getUpdatePermissionFiles().getOriginalSize(), record.getUpdatePermissionFiles().getFileCount());
        
        // Delete FIle Summary data
        FileCountSummary fcsDelFile = new FileCountSummary(record.getDeleteFiles().getCompressedSize(), record.getDeleteFiles().getOriginalSize(), record.getDeleteFiles().getFileCount());
        
        // Move File Summary data
        FileCountSummary fcsMoveFile = new FileCountSummary(record.getMoveFiles().getCompressedSize(), record.getMoveFiles().getOriginalSize(), record.getMoveFiles().getFileCount());
        
        // set report summary row
        BackupReportRow row = new BackupReportRow(record.getDate(), record.getBackupSetId(), record.getBackupSetName(), record.getType(), record.getJobName(), record.getStartTime(), record.getEndTime(), record.getDestinationId(), record.getDestinationName(), record.getDestinationType(), fcsNewFile, fcsUpdFile, fcsUpdPermFile, fcsDelFile, fcsMoveFile, record.getStatus());
        // A row equal to one already added is dropped and does not count toward the page limit,
        // though it has already advanced index.
        if (!reportRows.contains(row))
        {
          reportRows.add(row);
          
          index2++; // count of rows added to this page
        }
      }
    }
    // The total now excludes every removed record, matching the filtered list.
    logSummary.setTotal(total);
    return reportRows;
  }
  
  /**
   * Returns the record from the cache or as loaded for that date; callers treat null as not found.
   */
  public synchronized ReportRecord findRecord(LruCache cache, String dateStr, String backupSetId, String jobName, String destinationId)
  {
    String key = buildKey(dateStr, backupSetId, jobName, destinationId);
    return findRecordByKey(cache, dateStr, key);
  }
  
  /**
   * Locks on the manager; updateStatusCount and updateRecord call it while already holding the
   * cache lock.
   */
  private synchronized ReportRecord findRecordByKey(LruCache cache, String dateStr, String key)
  {
    Date date = BackupDateUtil.parseDate(dateStr);
    return loadRecord(cache, key, date);
  }
  
  /**
   * Registers a starting job as an IN_PROGRESS record under its key in both the records map and
   * the cache. The start time is read from the job name with the pattern yyyy-MM-dd-HH-mm-ss, and
   * the end time stays 0 until updateRecord sets it.
   */
  public BackupRecord createRecord(String backupSetId, String backupSetName, String type, String jobName, String destinationId, String destinationName, String destinationType)
  {
    String dateStr = BackupDateUtil.extractDatePart(jobName);
    String key = buildKey(dateStr, backupSetId, jobName, destinationId);
    long startTime = BackupDateUtil.parseWithPattern(jobName, "yyyy-MM-dd-HH-mm-ss").getTime();
    BackupRecord recoder;
    // The records lock is held while the cache lock is taken, so both maps get the same instance
    // together.
    synchronized (this.records)
    {
    	recoder = new BackupRecord(getDir(), backupSetId, backupSetName, type, jobName, startTime, 0L, destinationId, destinationName, destinationType, new SizeStats(), new SizeStats(), new SizeStats(), new SizeStats(), new SizeStats(), JobStatus.IN_PROGRESS, reportQueue);
    	this.records.putEntry(key, recoder);
    	synchronized (this.cache)
        {
    		this.cache.putEntry(key, recoder);
        }
    }
    
    return recoder; 
  }
  
  /**
   * Adds one operation's counts to the running record in the cache. If none is found, a new
   * IN_PROGRESS record holding only these counts is put in the cache, not in records; an unknown
   * operation code leaves all five counters at zero.
   */
  public void updateStatusCount(String backupSetId, String backupSetName, String type, String jobName, String operation, long originalSize, long compressedSize, long fileCount, String destinationId, String destinationName, String destinationType)
  {
    String dateStr = BackupDateUtil.extractDatePart(jobName);
    String key = buildKey(dateStr, backupSetId, jobName, destinationId);
    synchronized (this.cache)
    {
      ReportRecord record = findRecordByKey(this.cache, dateStr, key);
      if (record == null)
      {
    	// Create New one
        SizeStats nStats = new SizeStats();
        SizeStats uStats = new SizeStats();
        SizeStats uPStats = new SizeStats();
        SizeStats dStats = new SizeStats();
        SizeStats mStats = new SizeStats();
        
        // Update the log summary
        if ("NEW".equals(operation)) {
          nStats.add(originalSize, compressedSize, fileCount);
        } else if ("UPD".equals(operation)) {
          uStats.add(originalSize, compressedSize, fileCount);
        } else if ("UPD_PERM".equals(operation)) {
          uPStats.add(originalSize, compressedSize, fileCount);
        } else if ("DEL".equals(operation)) {
          dStats.add(originalSize, compressedSize, fileCount);
        } else if ("MOV".equals(operation)) {
          mStats.add(originalSize, compressedSize, fileCount);
        }
        long startTime = BackupDateUtil.parseWithPattern(jobName, "yyyy-MM-dd-HH-mm-ss").getTime();
        BackupRecord backupRecord = new BackupRecord(getDir(), backupSetId, backupSetName, type, jobName, startTime, 0L, destinationId, destinationName, destinationType, nStats, uStats, uPStats, dStats, mStats, JobStatus.IN_PROGRESS, this.reportQueue);
        this.cache.putEntry(key, backupRecord);
        
      }
      else if (record instanceof BackupRecord)
      {
        ((BackupRecord)record).addFileStat(operation, originalSize, compressedSize, fileCount);
        // setTimestamp replaces createTime with now; addFileStat has already marked the record
        // pending.
        record.setTimestamp(new Date());
      }
    }
  }
  
  /**
   * Finishes a job: sets status and end time on the found record, or builds a complete record if
   * none exists, then stores it in records.
   */
  public void updateRecord(String backupSetId, String backupSetName, String type, String jobName, long endTime, JobStatus status, String destinationId, String destinationName, String destinationType)
  {
    String dateStr = BackupDateUtil.extractDatePart(jobName);
    String key = buildKey(dateStr, backupSetId, jobName, destinationId);
    BackupRecord backup;
    synchronized (this.cache){
	    ReportRecord record = findRecordByKey(this.cache, dateStr, key);
	    if (record == null)
	    {
	      long startTime = BackupDateUtil.parseWithPattern(jobName, "yyyy-MM-dd-HH-mm-ss").getTime();
	      backup =  new BackupRecord(getDir(), backupSetId, backupSetName, type, jobName, startTime, endTime, destinationId, destinationName, destinationType, new SizeStats(), new SizeStats(), new SizeStats(), new SizeStats(), new SizeStats(), status, this.reportQueue);
	    }
	    else{
		    // Anything other than a BackupRecord under this key is left as it is, and nothing is
		    // stored.
		    if (!(record instanceof BackupRecord)) {
		        return;
		      }
		    backup = (BackupRecord)record;
		    backup.setStatus(status);
		    backup.setEndTime(endTime);
		    backup.setTimestamp(new Date());
		    // From here on, the record is held only in records, not in the cache.
		    this.cache.remove(key);
	    }
    }
    
    // The records lock is taken only after the cache lock has been released.
    synchronized (this.records)
    {
      this.records.putEntry(key, backup);
      // The two dates are compared as formatted strings; a job that starts late one day and ends
      // early the next gets differing strings and a second entry.
      String recordDate = BackupDateUtil.formatDate(new Date(BackupRecord.getStartTimeOf(backup)));
      String endDate = BackupDateUtil.formatDate(new Date(endTime));
      if (!StringUtil.isEqual(recordDate, endDate))
      {
        // The copy points at the end date's log file and is stored under the end-date key, so the
        // job appears for both dates; it shares its SizeStats with the first entry.
        backup = backup.copyRecord();
        BackupRecord.setFileOf(backup, ReportRecord.getLogFile(BackupRecord.getDirectoryOf(backup), endDate));
        
        String endKey = buildKey(endDate, BackupRecord.getBackupSetIdOf(backup), BackupRecord.getJobNameOf(backup), BackupRecord.getDestinationIdOf(backup));
        this.records.putEntry(endKey, backup);
      }
    }
  }
  
  static ObcRes getResources()
  {
    return resources;
  }
}
