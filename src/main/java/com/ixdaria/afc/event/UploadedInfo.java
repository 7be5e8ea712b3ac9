package com.ixdaria.afc.event;

/**
 * Totals uploaded so far, sent through BackupSetEvent.fireSetUploadedInfoEvent.
 */
public class UploadedInfo
{
	public long bytes = 0L;
	public long fileCount = 0L;
	public long directoryCount = 0L;
	public long fsoCount = 0L;

	public String toString()
	{
		return bytes + " bytes, " + fileCount + " files, " + directoryCount + " directories, " + fsoCount + " objects";
	}
}
