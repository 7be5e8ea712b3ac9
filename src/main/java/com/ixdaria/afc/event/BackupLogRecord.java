package com.ixdaria.afc.event;

/**
 * Data of a logged line of command output for a path; -1 in size means not known.
 */
public class BackupLogRecord
{
	public String text = "";
	public String path = "";
	public long size = -1;

	public String toString()
	{
		return text;
	}
}
