/*
 * Runs the marker loop in "ipc/Scheduler" under the given setting home. The status is null, so the
 * running file is only touched. With no event, debug output goes to standard output, and the stop
 * and error hooks stay empty.
 */
package com.alrero.backup;

import java.io.File;

public final class SchedulerIpcThread extends IpcThread
{
	private static final String ipcSubdir = new StringBuffer()
												.append( "ipc")
												.append( File.separator)
												.append( "Scheduler").toString();
	
	public SchedulerIpcThread(File fSettingHome)
	{
		this( "[RunningUpdater + StopDetector]", fSettingHome);
	}

	private SchedulerIpcThread(String name, File fSettingHome)
	{
		super( name, new File( fSettingHome, ipcSubdir), null, null);
	}
}
