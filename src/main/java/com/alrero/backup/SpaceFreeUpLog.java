/*
 * A log report stored under the system child of logDir, in SpaceFreeUp, named by the current date
 * and time.
 */
package com.alrero.backup;

import java.io.File;

public final class SpaceFreeUpLog extends LogReport
{
  public SpaceFreeUpLog(File logDir)
  {
    super(new File(new File(BackupSetActions.resolveChildFile(logDir, "system"), "SpaceFreeUp"), BackupDateUtil.currentDateTimeString() + ".log"));
  }
}
