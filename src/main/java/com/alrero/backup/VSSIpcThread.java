/*
 * A backup-set IPC thread with a fixed thread name and the running file "VSSBackupSetRunning" in
 * the shared ipc/BackupSet folder. Like its parent, it fires no event when a stop file appears.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;

public final class VSSIpcThread extends BackupSetIpcThread
{
	private static String threadName = "[Thread][VSSIpcThread]";

	public VSSIpcThread(ProjectInfo projInfo, String runningStatus, BackupSetEvent backupSetEvent) {
		this(threadName, projInfo, runningStatus, backupSetEvent);
	}

	private VSSIpcThread(String name, ProjectInfo projInfo, String runningStatus, BackupSetEvent backupSetEvent)
	{
		super(name, projInfo, runningStatus, backupSetEvent);		
	}

	/**
	 * A separate name keeps this running marker apart from the other backup-set markers in the
	 * same folder.
	 */
	protected final String getRunningFileName()
	{
		return "VSSBackupSetRunning";
	}

}
