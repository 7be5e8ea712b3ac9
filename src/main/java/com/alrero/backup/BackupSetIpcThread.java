/*
 * Runs the inherited marker-and-stop loop for a backup set, in an "ipc/BackupSet" folder under the
 * project's setting home, with the running file "BackupSetRunning" and the default stop file name.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

public class BackupSetIpcThread extends BackupIpcThread
{
	private static String ipcSubdir = new StringBuffer("ipc")
										.append( File.separator)
										.append( "BackupSet").toString();

	public BackupSetIpcThread(String name, ProjectInfo projInfo, String sRunningStatus, BackupSetEvent backupSetEvent)
	{
		this(name, new File(projInfo.getSettingHome(), ipcSubdir), sRunningStatus, backupSetEvent);
	}

	private BackupSetIpcThread(String name, File fIpcHome, String sRunningStatus, BackupSetEvent backupSetEvent)
	{
		super(name, fIpcHome, sRunningStatus, backupSetEvent);
	}

	/**
	 * This empty override means a detected stop file still ends the loop but fires no interrupt
	 * event.
	 */
	protected final void onInterrupted(){}

	protected String getRunningFileName()
	{
		return "BackupSetRunning";
	}
}
