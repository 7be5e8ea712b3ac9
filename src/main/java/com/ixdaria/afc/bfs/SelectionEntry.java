package com.ixdaria.afc.bfs;

import com.ixdaria.afc.bfs.cloud.BackupFileType;

/**
 * A path the user selected or deselected for restore; a file choice also names the version by
 * its type and backup jobs.
 */
public final class SelectionEntry
{
	private String path;

	private BackupFileType type;

	private String inBackupJob;

	private String backupJob;

	public SelectionEntry(BackupFileType type, String inBackupJob, String backupJob, String path)
	{
		this.path = path;
		this.type = type;
		this.inBackupJob = inBackupJob;
		this.backupJob = backupJob;
	}

	public final String getPath()
	{
		return path;
	}

	public final BackupFileType getType()
	{
		return type;
	}

	public final String getInBackupJob()
	{
		return inBackupJob;
	}

	public final String getBackupJob()
	{
		return backupJob;
	}

	public final String toString()
	{
		return "SelectionEntry{path=" + path + ", type=" + type + ", inBackupJob=" + inBackupJob + ", backupJob=" + backupJob + "}";
	}
}
