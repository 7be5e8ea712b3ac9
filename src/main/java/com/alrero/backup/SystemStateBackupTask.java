package com.alrero.backup;

import com.ixdaria.afc.event.BackupLogRecord;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.EventListener;

/**
 * Job that runs the MS Windows System Backup or System State backup of a backup set.
 */
public class SystemStateBackupTask
    extends SpoolJob {
  /**
   * Each stop reason stops this job and also kills the external system state process, so that no
   * backup keeps running after the job ends.
   */
  private EventListener listener3 = new EventAdapter() {
    public final synchronized void onFinished()
    {
      //stop job and kill the system state job
      setState(JobStatus.INTERRUPTED, "BS_STOP_BY_USER");
      BackupTask.stopSystemStateJob();
    }

    public final synchronized void onResume(FiredEvent e)
    {
      setState(JobStatus.INTERRUPTED, "BS_STOP_BY_QUOTA_EXCEEDED");
      BackupTask.stopSystemStateJob();
    }

    public final synchronized void onReset()
    {
      setState(JobStatus.INTERRUPTED, "BS_STOP_BY_SCHEDULER");
      BackupTask.stopSystemStateJob();
    }

    public final synchronized void onRetry(FiredEvent e)
    {
      setState(JobStatus.INTERRUPTED, "BS_STILL_RUNNING");
      BackupTask.stopSystemStateJob();
    }
  };

  private BackupJobRunner runner;

  /**
   * Instantiates a backup job for the specified MS Windows System backup set.
   *
   * @param backupSet the BackupSet to be backed up
   * @param event backup event to be registered with
   * @param runner the runner providing the command context and the system backup engine
   */
  public SystemStateBackupTask(
      BackupSet backupSet, String jobName, String backupType, BackupSetEvent event, String master, BackupJobRunner runner,
      AbstractDestination dest)
      throws IOException {
    super(backupSet, jobName, backupType, event, master, runner.context, dest);
    this.runner = runner;
    // The engine must be set on the runner before this constructor runs, or the call throws.
    String targetDir = runner.engine.getTargetPath();
    this.spoolDir = new File(targetDir);
  }

  public final void interruptByUser()
  {
    runner.interruptByUser();
  }

  /**
   * Left empty: execute() runs the backup itself and never reaches startShadowCopy, and the spool
   * directory here is the backup target, which the temp-file job cleans.
   */
  protected final void deleteSpoolDir()
  {
  }

  public final void execute()
  {
    // The listener is added before any work and removed in the outer finally, so stop events only
    // reach this job while execute() runs.
    event.addListener(listener3);
    try {
      if (runner.engine != null) {
        runner.engine.prepareRun();
      }

      // prepareRun() may take long enough for a stop to arrive, so the stop state is checked again
      // before connecting.
      if (!isStopState()) {
        // connect to remote windows sharing; a failed connection is only logged by
        // connectNetworkPath and the backup still goes ahead against the local path.
        connectNetworkPath(backupSet, spoolDir.getAbsolutePath());
        // impersonate user to backup file to network (windows sharing)
        boolean enable = windowsUtil.isImpersonationEnabled();
        // Tracks whether impersonation really took effect, so the finally block only reverts what
        // was changed.
        boolean impersonated = false;
        if (enable) {
          impersonated = windowsUtil.impersonate(false);
        }

        if (runner.engine != null) {

	  String runLogString = "";
	  String endLogString = "";
	  String outputLogString = "";
          // Only the two supported set types run; any other type logs an error and returns without
          // running the backup.
          if ("Microsoft Windows System Backup".equals(backupSet.getType())) {
	    runLogString = resource.getMessage("BS_MSWIN_SYSTEM_BACKUP_START", runner.engine.getWindowsImageBackupPath());
	    endLogString = resource.getMessage("BS_MSWIN_SYSTEM_BACKUP_END");
	    outputLogString = "BS_MSWIN_SYSTEM_BACKUP_OUTPUT";
          } else if ("System State".equals(backupSet.getType())) {
	    runLogString = resource.getMessage("BS_SYS_STATE_BACKUP_START", runner.engine.getWindowsImageBackupPath());
	    endLogString = resource.getMessage("BS_SYS_STATE_BACKUP_END");
	    outputLogString = "BS_SYS_STATE_BACKUP_OUTPUT";
          } else {
	    String errMsg = resource.getMessage("NO_SELECTED_MS_SERVER_SYS_BACKUP");
            logInfo(errMsg);
            event.fireLogLocalErrorEvent(errMsg);
            if (enable && impersonated) {
              windowsUtil.impersonate(true);
            }
	    
            return;
          }

          LogMessageListener listener = new LogMessageListener(this, event, resource, outputLogString, runLogString);

          // redirect output from command to log listener
          LineCommandNotifier notifier = new LineCommandNotifier();
          notifier.addListener(listener);

          try {
            // log file 'SystemState'
            BackupLogRecord log = new BackupLogRecord();
            log.text = runLogString;
            log.path = "";
            log.size = -1;
            event.fireLogBackupEvent(log);
	    
	    event.fireLogLocalInfoEvent(runLogString);
            logInfo(runLogString);
	    event.fireLogServerInfoEvent(runLogString);

            // backup file
            int code = runBackup(backupSet, runner.engine, notifier);
            // A negative exit code counts as failure; if a stop was requested it is treated as an
            // interrupt and not reported as an error.
            if (code < 0) {
              if (isStopState()) {
                throw new InterruptedException("");
              }

              String errMsg = listener.getLastMessage();
              // Falls back to a generic message when the command printed no error line.
              if ("".equals(errMsg)) {
                errMsg = resource.getMessage(outputLogString, "[Error]");
              }
              throw new IOException(errMsg);
            }

            // log file 'SystemState'
            log = new BackupLogRecord();
            log.text = endLogString;
            log.path = "";
            log.size = -1;
            event.fireLogBackupEvent(log);
	    event.fireLogLocalInfoEvent(endLogString);
          logInfo(endLogString);
	  event.fireLogServerInfoEvent(endLogString);
          }
          catch (InterruptedException e) {
            // do nothing
          }
          catch (IOException e) {
            logError(e.getMessage());
            event.fireLogLocalErrorEvent(e.getMessage());
            SpoolStopTask.markSpoolFailed(backupSet, resource, event);
          }
	  catch (UnsupportedDestinationDriveException e) {
            logWarn(resource.getMessage("BS_MSWIN_SYSTEM_DESTDRIVE_TYPE_NOT_SUPPORTED", runner.engine.getTargetRoot()));
          }
          catch (SystemBackupException e) {
            SpoolStopTask.markSpoolFailed(backupSet, resource, event);
          }
          finally {
            // remove log listener from command
            notifier.removeListener(listener);
            // Impersonation is reverted even when the backup throws, so the thread does not keep
            // the impersonated identity.
            if (enable && impersonated) {
              windowsUtil.impersonate(true);
            }
          }
        }
      }
    }
    finally {
      event.removeListener(listener3);
    }
  }
}
