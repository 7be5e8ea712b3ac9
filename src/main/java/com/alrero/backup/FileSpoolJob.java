/*
 * Abstract destination job that backs up from a spool directory and turns off pre-commands,
 * snapshots, monitors and start logging. A listener registered on the backup set event maps four
 * event callbacks to the INTERRUPTED state, each with its own message key. Whether post commands
 * run and whether the spool is deleted at the end is decided per destination under the jobControl
 * lock. deleteSpoolDir either prunes the spool or logs and cleans it, depending on the backup
 * set's temp-file setting. The upload source reads from spoolDir.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;

public abstract class FileSpoolJob extends DestinationBackupJob implements JobDescriptor
{
  /**
   * Each callback moves the job to INTERRUPTED with a different message key: stopped by user,
   * quota exceeded, scheduler stop or still running.
   */
  private EventListener stopListener = new EventAdapter()
  {
    public final synchronized void onFinished() {
      FileSpoolJob.this.setState(JobStatus.INTERRUPTED, "BS_STOP_BY_USER");
    }


    public final synchronized void onResume(FiredEvent paramAnonymousFiredEvent)
    {
      FileSpoolJob.this.setState(JobStatus.INTERRUPTED, "BS_STOP_BY_QUOTA_EXCEEDED");
    }


    public final synchronized void onReset()
    {
      FileSpoolJob.this.setState(JobStatus.INTERRUPTED, "BS_STOP_BY_SCHEDULER");
    }


    public final synchronized void onRetry(FiredEvent paramAnonymousFiredEvent)
    {
      FileSpoolJob.this.setState(JobStatus.INTERRUPTED, "BS_STILL_RUNNING");
    }
  };
  private FileUtil fileCleaner;
  protected File spoolDir;

  public FileSpoolJob(BackupSet paramBackupSet, String paramString1, String paramString2, BackupSetEvent paramBackupSetEvent, String paramString3, CloudBackupSetCmd paramCloudBackupSetCmd, AbstractDestination paramAbstractDestination, File paramFile) throws IOException
  {
    super(paramBackupSet, paramString1, paramString2, paramBackupSetEvent, paramString3, paramCloudBackupSetCmd, paramAbstractDestination);
    this.fileCleaner = new FileUtil();
    this.spoolDir = paramFile;
    // The listener is attached during construction, so stop events can change the job's state from
    // then on.
    paramBackupSetEvent.addListener(this.stopListener);
  }


  protected final void logStartBackup() {}

  protected final void logStartMessages() {}

  protected final boolean shouldRunPreCommands()
  {
    return false;
  }

  /**
   * When CloudBackupSetCmd.isEnabled reports true, post commands are skipped; otherwise jobControl
   * decides for this destination's id, with both reads made under the lock.
   */
  protected final boolean shouldRunPostCommands()
  {
    synchronized (this.jobControl) {
      if (CloudBackupSetCmd.isEnabled(this.jobControl)) {
        return false;
      }

      return this.jobControl.isRunPostUpload(destination.getId());
    }
  }

  protected final boolean needsSnapshot() { return false; }


  protected final void startMonitors() {}

  /**
   * The spool is deleted only when jobControl reports end-of-shadow-copy for this destination, and
   * the check and delete happen under the same lock.
   */
  protected final void finishShadowCopy()
  {
    synchronized (this.jobControl) {
      if (!this.jobControl.isRunEndShadowCopy(destination.getId())) {
        return;
      }

      deleteSpoolDir();
    }
  }

  protected final boolean checkJobState(NamePair paramNamePair)
  {
    // The upload state is recognised by the name of the pair.
    return paramNamePair != null && "UPLOAD".equals(paramNamePair.getName());
  }

  // Stops at the first error entry; warnings only update the state
  protected boolean isBackupReady()
  {
    // Every logged entry is read, from index 0 up to Integer.MAX_VALUE with an empty filter. A
    // warning sets the warning state, but a later error replaces it. After an error the result is
    // false unless this job is a MySQLSpoolTask.
    boolean isOk = true;
    ArrayList localArrayList = new ArrayList();
    this.jobLogger.countEntries(localArrayList, 0, Integer.MAX_VALUE, "");
    for (Iterator localIterator = localArrayList.iterator(); localIterator.hasNext();) {
      SpoolEntry localSpoolEntry = (SpoolEntry)localIterator.next();
      if ("erro".equals(localSpoolEntry.level)) {
        isOk = (this instanceof MySQLSpoolTask);
        setState(JobStatus.COMPLETED_WITH_ERROR, "BS_STOP_SUCCESS_WITH_ERROR");
        break;
      }
      if ("warn".equals(localSpoolEntry.level))
      {
        setState(JobStatus.COMPLETED_WITH_WARNING, "BS_STOP_SUCCESS_WITH_WARNING");
      }
    }

    return isOk;
  }

  protected final void notifyStart() {}

  /**
   * Always returns an empty list.
   */
  protected final ArrayList getSourcePaths(BackupSet paramBackupSet) {
    ArrayList localArrayList = new ArrayList(1);
    return localArrayList;
  }

  protected void deleteSpoolDir()
  {
    // When temp files are kept, the spool is only pruned with removeOlderFiles against startTime,
    // and nothing is logged.
    if (!this.backupSet.isDeleteTempFile()) {
      this.fileCleaner.removeOlderFiles(this.spoolDir, this.startTime, true);
      return;
    }

    // The removal is reported to the backup log, the local info log, the job log and the server
    // info log before the clean starts.
    String str1 = resource.getMessage("BS_DELETE_TEMP_FILE");
    BackupLogEvent localLogEvent = new BackupLogEvent();
    String str2 = this.spoolDir.getAbsolutePath();
    localLogEvent.message = str1;
    localLogEvent.path = str2;
    localLogEvent.code = -1;
    this.event.fireLogBackupEvent(localLogEvent);
    String str3 = resource.getMessage("BS_GENERAL_MSG", str1, str2);
    this.event.fireLogLocalInfoEvent(str3);
    logInfo((Object) str3);
    this.event.fireLogServerInfoEvent(str3);

    // The cutoff passed here is startTime + 1, one more than the value used in the pruning branch
    // above.
    this.fileCleaner.clean(this.spoolDir, true, this.startTime + 1L);
  }

  protected UploadProvider createBackupFileSource()
  {
    // The collector reads from spoolDir using this job's start time and working directory.
    return new BackupFileCollector(resource, this.backupSet, this.event, this.startTime, true, this.workingDirPath, this.spoolDir);
  }



  public void execute() { super.execute(); }

  public void interrupt() {
    super.interrupt();
  }

  public final void startSession() { super.startSession(); }
}
