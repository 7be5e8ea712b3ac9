/*
 * markSpoolFailed writes a SpoolFailed status to the backup set's stop marker file and logs an
 * error if that write fails. run adds a listener to the event, raises backup privilege and lowers
 * the thread priority before doing the work.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.io.IOException;

public final class SpoolStopTask extends BackupTask {
   private boolean stopped;

   public SpoolStopTask(com.ixdaria.obc.core.ProjectInfo info, BackupSetEvent event) {
	  super(info, event);
   }

   public static void markSpoolFailed(BackupSet bs, ObcRes res, BackupSetEvent event) {
	  FileStatusMarker fsm = new FileStatusMarker(new File(bs.getIpcDir(), "stop"));
	  String msg = null;

	  try {
		 fsm.writeStatus("SpoolFailed");
	  } catch (java.io.IOException e) {
		 // Only the Windows System Backup and System State types pick a message key, filled with
		 // the IO error's text.
		 if ("Microsoft Windows System Backup".equals(bs.getType())) {
			msg = res.getMessage("BS_MSWIN_SYSTEM_GENERATE_BACKUPIMAGE_FAILED", e.getMessage());
		 } else if ("System State".equals(bs.getType())) {
			msg = res.getMessage("BS_SYSSTATE_GENERATE_BACKUPIMAGE_FAILED", e.getMessage());
		 }

		 event.fireLogErrorEvent(msg);
		 event.fireLogLocalErrorEvent(msg);
	  }
   }

   public final void run() {
	  event.addListener(null);
	  try {
		 stopped = false;
		 enableBackupPrivilege();
		 Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		 doRun();
	  } finally {
		 // The listener is removed in finally, so it goes even when the work throws.
		 event.removeListener(null);
	  }
   }

   //--------------------------------------------------------------------------
   //    private methods
   //--------------------------------------------------------------------------
   private void doRun() {
	  boolean enabled;

	  connectNetworkPath(null, ((File) null).getAbsolutePath());

	  // Turns the Windows utility off if it was on.
	  if (enabled = windowsUtil.isEnabled())
		 windowsUtil.setEnabled(false);
   }
}
