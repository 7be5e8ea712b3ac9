package com.ixdaria.afc.event;

/**
 * Data of a backup log line sent through BackupSetEvent.fireLogBackupEvent; -1 in a number field
 * means not set.
 */
public class BackupLogEvent
{
	public String title = "";
	public String message = "";
	public String detail = "";
	public String path = "";
	public String fullPath = "";
	public String jobName = "";
	public String source = "";
	public int percent = -1;
	public int progress = -1;
	public int status = -1;
	public int code = -1;
	public int count = -1;
	public int truncatedErrorCount = -1;

	public String toString()
	{
		return message + (path == null || "".equals(path) ? "" : " " + path);
	}
}
