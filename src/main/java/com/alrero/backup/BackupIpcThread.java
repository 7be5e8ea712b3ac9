package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;

public class BackupIpcThread extends IpcThread
{
	public BackupIpcThread(String name, File fIpcHome, String sRunningStatus, BackupSetEvent backupSetEvent)
	{
		super(name, fIpcHome, sRunningStatus, backupSetEvent);
	}

	public BackupIpcThread(File fIpcHome, String sRunningStatus, BackupSetEvent backupSetEvent) {
		this("[Thread][BackupIpcThread]", fIpcHome, sRunningStatus, backupSetEvent);
	}

	protected void onError(Throwable t)
	{
		if(backupSetEvent != null)
		{
			backupSetEvent.fireLogErrorEvent(new StringBuffer("[BackupIpcThread.doRunException] error: ")
														   .append(t.toString())
														   .append(" Message: ")
														   .append(t.getMessage()).toString());
		}
	}

	protected void onInterrupted()
	{
		if (backupSetEvent == null) return;

		String sMessage = "";
		try
		{
			sMessage = getStopContent();
		}
		catch (Throwable t)
		{
			// do nothing
		}

		// signal backup monitor to stop
		backupSetEvent.fireInterruptedByIPC(sMessage);
	}

	public static String formatBackupSetStatus(String sBackupType, String sBackupSetName, String sStatus)
	{
		return new StringBuffer().append("[BNAME=").append(sBackupSetName).append("][").	// backup set name
								append("BTYPE=").append(sBackupType).append("][").	// backup type
								append("BSTATUS=").append(sStatus).append("]").		// status if any 
								toString();
	}

}
