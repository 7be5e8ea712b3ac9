package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;

/**
 * This class is to store both position and Backup File
 */
public final class BackupFileEntry
{
	/**
	 * index of the entry
	 */
	private int index;

	/**
	 * instance of BackupFile
	 */
	private BackupFile backupFile;

	/**
	 * public constructor to create a new BackupFileEntry instance
	 */
	public BackupFileEntry(int index, BackupFile backupFile)
	{
		// Index and file are stored as given, with no check for a negative index or a null file.
		this.index = index;
		this.backupFile = backupFile;
	}

	/**
	 * return the index of the entry
	 */
	public final int getIndex()
	{
		return index;
	}

	/**
	 * return an instance of BackupFile
	 */
	public final BackupFile getBackupFile()
	{
		return backupFile;
	}
}
