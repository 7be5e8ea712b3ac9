/*
 * Wraps one SurveyJob made at construction and forwards calls to it: run hands its arguments to
 * runStatisticsUpdate, and getTotal returns the job's getNextStart value.
 */
package com.alrero.backup;

import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.ProxySettings;

import java.util.ArrayList;

public final class CloudBackupRunner {
  private SurveyJob worker;

  /**
   * The schedule is passed both whole and through its getDir result, so a null schedule fails
   * here.
   */
  public CloudBackupRunner(ReportScheduler aSchedule, ReportManager aManager, boolean isCloudStorage) {
    this.worker = new SurveyJob(aSchedule, aSchedule.getDir(), aManager, isCloudStorage);
  }

  public final long getTotal() {
    return this.worker.getNextStart();
  }

  public final void run(String aBsArg, String aModArg, ProxySettings proxy, ArrayList<? extends BackupSet> aList) {
    this.worker.runStatisticsUpdate(aBsArg, aModArg, proxy, aList);
  }
}
