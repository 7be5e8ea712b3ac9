/*
 * A VMware IPC thread for one instance, kept in "VMware/ipc" under the common application folder.
 * create builds the thread and returns null when BackupTask.deleteAndVerify reports true;
 * otherwise it starts the thread. It also returns null if the fail flag, which only onError sets,
 * is true when checked right after start.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

public final class VMwareIpcThread extends BackupIpcThread 
{
	private String sInstanceId = null;
	private boolean fail = false;
	
	private String suffix()
	{
		// Example: id "7" turns "running" and "stop" into "running_7" and "stop_7"; a null or
		// empty id adds nothing.
		return ((sInstanceId != null) && !"".equals(sInstanceId) ? ("_" + sInstanceId) : "");
	}
	
	protected final String getRunningFileName()
	{
		return super.getRunningFileName() + suffix();
	}

	protected final String getStopFileName()
	{
		return super.getStopFileName() + suffix();
	}
	
	private VMwareIpcThread(ProjectInfo app, String sRunningStatus, BackupSetEvent backupSetEvent, String product, String sInstanceId)
	{
		super("[VMwareIpcThread][" + product + "IpcThread]", new File(ProjectInfo.getCommonAppFolder(app.getAppHome()), product + File.separator + "ipc"), sRunningStatus, backupSetEvent);
		// This is assigned after super() returns, which works because IpcThread's constructor
		// never resolves the marker file names.
		this.sInstanceId = sInstanceId;
	}
	protected final void onError(Throwable t)
	{
		// Errors are only recorded here, not logged through the event.
		fail = true;
	}

	public static VMwareIpcThread create(ProjectInfo app, String sRunningStatus, BackupSetEvent backupSetEvent, String sInstanceId)
	{
		VMwareIpcThread thread = new VMwareIpcThread(app, sRunningStatus, backupSetEvent, "VMware", sInstanceId);
		if (BackupTask.deleteAndVerify(thread, new NamePair())) return null;
		thread.start();
		if (DEBUG){System.out.println("createIpcThreads : " + sInstanceId + " @ Success: " + !thread.fail);}
		if (thread.fail) return null;
		return thread;
	}

	public static void stop(VMwareIpcThread thread)
	{
		// A null thread is ignored, so callers can pass the result of create directly.
		if (thread != null) thread.stopRunning2();
	}
}
