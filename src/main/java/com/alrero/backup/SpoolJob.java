/*
 * Abstract destination job whose spool folder is "SpoolArea" inside a folder named after the
 * backup set id, under the canonical working directory. When a snapshot is needed, the start of
 * the shadow copy deletes the spool through the subclass's deleteSpoolDir. This happens only if
 * jobControl requests it for this destination and the job is not stopping. Post commands run only
 * when CloudBackupSetCmd.isEnabled is true and jobControl.markStarted returns true. Most other
 * steps do nothing.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;

public abstract class SpoolJob extends DestinationBackupJob implements JobDescriptor
{
  protected File spoolDir;

  protected abstract void deleteSpoolDir();

  public SpoolJob(BackupSet paramBackupSet, String paramString1, String paramString2, BackupSetEvent paramBackupSetEvent, String paramString3, CloudBackupSetCmd paramCloudBackupSetCmd, AbstractDestination paramAbstractDestination)
    throws IOException
  {
    super(paramBackupSet, paramString1, paramString2, paramBackupSetEvent, paramString3, paramCloudBackupSetCmd, paramAbstractDestination);

    String str;

    try
    {
      // If resolving the canonical path throws, the raw working directory string is used instead;
      // for example, working directory /work and id 42 give /work/42/SpoolArea.
      str = new File(paramBackupSet.getWorkingDir()).getCanonicalPath();
    } catch (Exception localException) {
      str = paramBackupSet.getWorkingDir();
    }

    File localFile = new File(str, paramBackupSet.getID());
    this.spoolDir = new File(localFile, "SpoolArea");
  }

  /**
   * Returns the spool folder.
   */
  public final File getBackupTypeName() { return this.spoolDir; }

  protected final void startShadowCopy()
  {
    synchronized (this.jobControl) {
      // Both conditions are checked under the jobControl lock, so the decision and the delete
      // happen together.
      if ((this.jobControl.isRunStartShadowCopy(destination.getId())) && 
        (!isStopState())) {
        deleteSpoolDir();
      }
    }
  }

  protected final boolean needsBackupFinish() {
    return false;
  }


  protected final boolean shouldRunPostCommands()
  {
    synchronized (this.jobControl) {
      if (!CloudBackupSetCmd.isEnabled(this.jobControl)) {
        return false;
      }

      // The result of markStarted decides, and it is read under the same lock as the enabled
      // check.
      return this.jobControl.markStarted();
    }
  }

  protected final void cleanTempFiles() {}

  protected final void prepareRemoteFiles()
  {
    // The shadow-copy step, and with it the spool delete, happens only when needsSnapshot returns
    // true.
    if (needsSnapshot()) {
      startShadowCopy();
    }
  }

  protected final void uploadBackupFiles() {}

  protected final void finishBackup() {}

  protected final void stopMonitors() {}

  protected final void logFinalStatus() {}

  protected final void notifyFinish() {}

  protected final void releaseDestinationState() {}

  public void execute() { super.execute(); }

  public void interrupt() {
    super.interrupt();
  }

  public final void startSession() { super.startSession(); }
}
