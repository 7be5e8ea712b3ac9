package com.ixdaria.afc.bfs;

/**
 * A backup file entry recorded while files are removed: its place in the order entries were
 * decided in, path, the job it is kept in, its backup job and type.
 */
public final class FileRecord
{
	private long index;

	private String path;

	private String inBackupJob;

	private String backupJob;

	private String type;

	public FileRecord(long index, String path, String inBackupJob, String backupJob, String type)
	{
		this.index = index;
		this.path = path;
		this.inBackupJob = inBackupJob;
		this.backupJob = backupJob;
		this.type = type;
	}

	public final String toString()
	{
		return "FileRecord{index=" + index + ", path=" + path + ", inBackupJob=" + inBackupJob + ", backupJob=" + backupJob + ", type=" + type + "}";
	}
}
