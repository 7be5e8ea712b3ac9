/*
 * Runs the marker loop in "ipc/ShadowCopy" under the common application folder, not under the
 * setting home. A stop file ends the loop without firing the interrupt event.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

public final class ShadowCopyIpcThread extends BackupIpcThread
{
	private static String threadName = "[Thread][ShadowCopyIpcThread]";
	private static String ipcSubdir = new StringBuffer("ipc")
											.append( File.separator)
											.append( "ShadowCopy").toString();
	public ShadowCopyIpcThread(ProjectInfo app, String sRunningStatus, BackupSetEvent backupSetEvent)
	{
		this(threadName, app, sRunningStatus, backupSetEvent);
	}
	private ShadowCopyIpcThread(String name, ProjectInfo app, String sRunningStatus, BackupSetEvent backupSetEvent)
	{
		super(name, new File(ProjectInfo.getCommonAppFolder(app.getAppHome()), ipcSubdir), sRunningStatus, backupSetEvent);
	}

	/**
	 * Example: type "T" and name "S" give
	 * "[BNAME=S][BTYPE=T][BSTATUS=SHADOW_COPY_RUNNING_STATUS]".
	 */
	public static String formatStatus(String sBackupType, String sBackupSetName)
	{
		return BackupSetIpcThread.formatBackupSetStatus(sBackupType, sBackupSetName, "SHADOW_COPY_RUNNING_STATUS");
	}
	
	protected final void onInterrupted(){}
}
