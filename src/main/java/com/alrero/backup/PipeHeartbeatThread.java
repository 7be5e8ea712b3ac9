/*
 * Background thread that signals a named pipe every 10 seconds until requestStop is called. It
 * sends "SCHEDULER" when the backup runs scheduled and "UI" otherwise. The pipe path is the
 * registry utility's pipe-slot path plus the name of the application home folder. Setup failures
 * are only printed in debug mode, and a missing utility makes run return at once.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

final class PipeHeartbeatThread extends Thread
{
  private static String threadName = "[Thread][RunByOtherThread]";

  private WindowsRegistryUtil windowsUtil = null;
  private String pipePath = "";
  private volatile boolean stopped = false;
  private SignalGate waiter = new SignalGate();

  public PipeHeartbeatThread(ProjectInfo paramProjectInfo) {
    super(threadName);
    try {
      this.windowsUtil = ProjectInfo.getWindowsUtil();

      if (this.windowsUtil == null) {
        throw new Exception("[RunByOtherThread] Cannot create pipe, WindowsUtil = null");
      }

      // For example, an application home of /opt/App gives the pipe-slot path, a separator, and
      // then "App".
      this.pipePath = (this.windowsUtil.getPipeSlotPath() + File.separator + paramProjectInfo.getAppHome().getCanonicalFile().getName());
    } catch (Exception localException) {
      if (DebugLog.debugEnabled) System.out.println(localException.getMessage()); }
  }

  public final void run() {
    if (this.windowsUtil == null) { return;
    }
    while (!this.stopped) {
      if (BackupSetCmd.scheduled) {
        // A scheduled run with no pipe path ends the loop; the UI branch sends even then.
        if ("".equals(this.pipePath)) break;
        this.windowsUtil.sendPipe(this.pipePath, "SCHEDULER");
      } else {
        this.windowsUtil.sendPipe(this.pipePath, "UI");
      }
      try {
        // A signal from requestStop ends the wait early, so a stop takes effect without waiting
        // the full 10 seconds; interruptions are ignored.
        this.waiter.await(10000L);
      }
      catch (Exception localException) {}
    }
  }

  public final void requestStop()
  {
    // The flag is set before the signal so the woken loop sees it and exits.
    this.stopped = true;
    this.waiter.signal();
  }
}
