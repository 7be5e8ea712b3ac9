/*
 * Deletes all stored data of one backup set from one destination, or from each member destination
 * in turn when the destination is pooled. The constructor resolves the destination from the backup
 * set and keeps the listener, report scheduler and report manager. run first makes sure the local
 * index folder exists. For each target it then builds a cloud manager, asks CloudFileManager to
 * delete the set, and waits for and shuts down that manager before moving on. Any failure ends the
 * run and is kept for getErrorMessage, and the listener is sent a cancel notice at the end either
 * way.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.FileSummaryCalculator;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;

public final class CloudDeleteAllFilesTask implements JobDescriptor
{
  private AbstractDestination destination;
  private BackupSet backupSet;
  private CloudEventSource listener;
  private ReportManager reportManager;
  /**
   * Stays empty unless run fails, so an empty string from getErrorMessage means no failure was
   * recorded.
   */
  private String status = "";
  private ReportScheduler options;

  /**
   * A null backup set is rejected at once; paramString2 is the destination id looked up in that
   * backup set.
   */
  public CloudDeleteAllFilesTask(String paramString1, BackupSet paramBackupSet, String paramString2, CloudEventSource paramCloudEventSource, ReportScheduler paramReportScheduler)
  {
    if (paramBackupSet == null) {
      throw new RuntimeException("[CloudDeleteAllFilesCmd] BackupSet cannot be null.");
    }
    this.backupSet = paramBackupSet;
    this.destination = paramBackupSet.getDestination(paramString2);
    this.listener = paramCloudEventSource;
    this.options = paramReportScheduler;
    this.reportManager = paramBackupSet.getProjectInfo().getReportManager();
    new FileSummaryCalculator();
  }

  public final void interrupt() { }

  public final String getDestinationName() {
    return this.destination.getId();
  }

  public final String getErrorMessage() { return this.status; }

  public final void run()
  {
    try
    {
      // The index folder is created before any delete starts, so its path exists for the delete
      // calls below.
      String str1 = CloudFileIndex.getIndexFolder(this.backupSet, this.destination);
      FileUtil.ensureDir(str1);
      CloudManager localCloudManager;
      // Each member of a pooled destination gets its own access info and its own cloud manager,
      // created from the member's id.
      if ((this.destination instanceof PooledDestination)) {
        PooledDestination localPooledDestination = (PooledDestination)this.destination;
        // A failure on one member leaves the loop through the outer catch, so later members are
        // not processed.
        for (AbstractDestination localAbstractDestination : localPooledDestination.getDestinations()) {
          String str2 = localAbstractDestination.getId();
          localCloudManager = this.backupSet.getProjectInfo().getCloudManager(this.backupSet, this.backupSet.getAccessInfo(str2), localAbstractDestination, this.listener);

          try {
            CloudFileManager.deleteBackupSet(this.backupSet, localAbstractDestination, localCloudManager, new RemoverLogger(), this.reportManager, this.options);

          }
          finally
          {
            // The nested finally makes shutdown2 run even when waitForTasks throws, so no manager
            // stays open; each one is shut down before the next member's manager is built.
            try
            {
              localCloudManager.waitForTasks();
            } finally {
              localCloudManager.shutdown2();
            }
          }
        }
      } else {
        String str3 = this.destination.getId();
        localCloudManager = this.backupSet.getProjectInfo().getCloudManager(this.backupSet, this.backupSet.getAccessInfo(str3), this.destination, this.listener);

        try {
          CloudFileManager.deleteBackupSet(this.backupSet, this.destination, localCloudManager, new RemoverLogger(), this.reportManager, this.options);
        }
        finally
        {
          try {
            localCloudManager.waitForTasks();
          } finally {
            localCloudManager.shutdown2();
          }
        }
      }
    } catch (Exception localException) {
      String msg = localException.getMessage();
      // Falls back to toString when the exception has no message, so a failed run never leaves
      // status empty.
      this.status = (msg != null) ? msg : localException.toString();
      if (this.listener != null) {
        this.listener.fireFileSkip(msg);
      }
      // The finally block below still runs after this return, so the cancel notice is sent on
      // failure too.
      return;
    } finally {
      if (this.listener != null)
        this.listener.fireFileCancel(this);
    }
  }
}
