package com.ixdaria.afc.event;

/**
 * Data of a backup log line with a progress value sent through BackupSetEvent.fireLogBackupEvent;
 * -1 in a number field means not set.
 */
public class LogBackupEvent
{
	public String message = "";
	public String detail = "";
	public int progress = -1;
	public int code = -1;

	public String toString()
	{
		return message;
	}
}
