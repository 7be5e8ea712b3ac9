package com.ixdaria.afc.bfs;

import com.ixdaria.afc.event.GeneralEvent;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The backup files of a backup set handed out one by one from a listing, with the set's name,
 * event listener and file system. Each file is passed to processBackupFile first; a file it
 * refuses is skipped. Subclasses name the storage pool the files are kept in.
 */
public class BackupSetContext implements ClosableIterator
{
	private String backupSetName;

	/**
	 * ID of the backup set, or the index folder of a cloud backup set.
	 */
	private String backupSetId;

	/**
	 * Path the listing was made for, or the root folder of a cloud backup set.
	 */
	private String path;

	private GeneralEvent event;

	private BackupSetFileSystem fileSystem;

	private Iterator files;

	private BackupFile nextFile;

	public BackupSetContext(String backupSetName, String backupSetId, String job, boolean caseSensitive, GeneralEvent event, BackupSetFileSystem fileSystem, Iterator files, String path)
	{
		this.backupSetName = backupSetName;
		this.backupSetId = backupSetId;
		this.event = event;
		this.fileSystem = fileSystem;
		this.files = files;
		this.path = path;
	}

	public BackupSetContext(String backupSetName, String indexDir, boolean isBackupSetAccessed, GeneralEvent event, BackupSetFileSystem fileSystem, Iterator files, String rootDir, boolean zipFile)
	{
		this(backupSetName, indexDir, "Current", false, event, fileSystem, files, rootDir);
	}

	public boolean hasNext()
	{
		while (nextFile == null && files != null && files.hasNext())
		{
			BackupFile bf = (BackupFile)files.next();
			if (processBackupFile(bf.getFullPath(), bf))
			{
				nextFile = bf;
			}
		}
		return nextFile != null;
	}

	public Object next()
	{
		if (!hasNext())
		{
			throw new NoSuchElementException("[BackupSetContext.next] No more files in " + backupSetName);
		}
		BackupFile bf = nextFile;
		nextFile = null;
		return bf;
	}

	public void remove()
	{
		throw new UnsupportedOperationException("[BackupSetContext.remove] Files cannot be removed");
	}

	public void close()
	{
		files = null;
		nextFile = null;
	}

	/**
	 * Called for each file before it is handed out; false skips the file.
	 */
	public boolean processBackupFile(String path, BackupFile backupFile)
	{
		return true;
	}

	public String getPoolName()
	{
		return "";
	}

	public String getPoolType()
	{
		return "";
	}

	public String getPoolDescription()
	{
		return "";
	}

	public final String getBackupSetName()
	{
		return backupSetName;
	}

	public final String getBackupSetId()
	{
		return backupSetId;
	}

	public final GeneralEvent getEvent()
	{
		return event;
	}

	public final BackupSetFileSystem getFileSystem()
	{
		return fileSystem;
	}

	/**
	 * Backup set reported as the origin of a file error.
	 */
	public final String getErrorSource()
	{
		return backupSetName;
	}

	/**
	 * Path reported as the place of a file error.
	 */
	public final String getErrorTarget()
	{
		return path;
	}
}
