package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;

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

	/**
	 * Message of a backup stopped because a job of type sRunningType is already running for the
	 * backup set.
	 */
	public static String formatInterruptMessage(String sRunningType, String sBackupType, String sBackupSetName)
	{
		return new StringBuffer().append("Backup set \"").append(sBackupSetName).append("\" (").append(sBackupType)
								 .append(") is not started: a ").append(sRunningType).append(" job of this backup set is running").toString();
	}

	public final String getStatus() throws IOException
	{
		return getRunningStatus();
	}

	public final boolean isRunning()
	{
		return isRunning2();
	}

	/** Asks the running job to stop; sStatus tells which job (e.g. "CDP"). */
	public final void sendStopRequest(String sStatus) throws IOException
	{
		writeStopStatus(sStatus);
	}

}
