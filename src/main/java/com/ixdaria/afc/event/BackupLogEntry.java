package com.ixdaria.afc.event;

/**
 * Data of a titled backup log entry sent through BackupSetEvent.fireLogBackupEvent; -1 in a
 * number field means not set.
 */
public class BackupLogEntry
{
	public String title = "";
	public String message = "";
	public String detail = "";
	public int status = -1;
	public int code = -1;

	public String toString()
	{
		return title + " " + (message == null || "".equals(message) ? detail : message);
	}
}
