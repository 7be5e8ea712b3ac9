/*
 * A backup-set IPC thread with a fixed thread name and its own running file,
 * "MSSvr08BackupSetRunning". It uses the same ipc/BackupSet folder and the same default stop file
 * name as the other backup-set threads.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;

public final class MSSvr08BackupSetIpcThread extends BackupSetIpcThread
{
	private static String threadName = "[Thread][MSSvr08BackupSetIpcThread]";

	public MSSvr08BackupSetIpcThread(ProjectInfo projInfo, String runningStatus, BackupSetEvent backupSetEvent) {
		this(threadName, projInfo, runningStatus, backupSetEvent);
	}

	private MSSvr08BackupSetIpcThread(String name, ProjectInfo projInfo, String runningStatus, BackupSetEvent backupSetEvent)
	{
		super(name, projInfo, runningStatus, backupSetEvent);		
	}

	/**
	 * A separate name keeps this marker apart from the plain "BackupSetRunning" file.
	 */
	protected final String getRunningFileName()
	{
		return "MSSvr08BackupSetRunning";
	}
}
