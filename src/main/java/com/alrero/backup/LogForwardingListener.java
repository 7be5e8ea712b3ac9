/*
 * Relays info, warning and error events to the owning BackupSetCmd's event channel. File errors
 * are logged as permission warnings only for paths the backup set selects fully or partly, and are
 * dropped otherwise.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.util.UtilEventAdapter;

public final class LogForwardingListener extends UtilEventAdapter
{
  private final BackupSetCmd job;

  public LogForwardingListener(BackupSetCmd paramBackupSetCmd)
  {
    this.job = paramBackupSetCmd;
  }

  public final void onInfo(FiredEvent paramFiredEvent) { this.job.event.fireLogInfoEvent(paramFiredEvent); }

  public final void onWarn(FiredEvent paramFiredEvent)
  {
    this.job.event.fireLogWarnEvent(paramFiredEvent);
  }

  public final void onError(FiredEvent paramFiredEvent) { this.job.event.fireLogErrorEvent(paramFiredEvent); }

  /**
   * paramString1 is the path checked against the backup set's selection and also passed into the
   * warning message.
   */
  public final void onFileError(String paramString1, String paramString2)
  {
    if ((this.job.backupSet.isSelected(paramString1)) || (this.job.backupSet.isPartial(paramString1))) {
      this.job.event.fireLogWarnEvent(BackupTask.resource.getMessage("BS_FILE_PERMISSION_ERROR", paramString1, paramString2));
    }
  }
}
