package com.ixdaria.afc.bfs;

import java.util.ArrayList;

/**
 * Collects what a change to the backup file system did: the backup files added to and removed
 * from the index, the ones purged from disk, the folder entries created, and the errors met on
 * the way.
 */
public final class BackupFileCollector
{
	private final ArrayList added = new ArrayList();

	private final ArrayList removed = new ArrayList();

	private final ArrayList purged = new ArrayList();

	private final ArrayList dirsAdded = new ArrayList();

	private final ArrayList errors = new ArrayList();

	public final void added(BackupFile file)
	{
		added.add(file);
	}

	public final void removed(BackupFile file)
	{
		removed.add(file);
	}

	/**
	 * A backup file deleted from disk.
	 */
	public final void purged(BackupFile file)
	{
		purged.add(file);
	}

	/**
	 * A folder entry created in the current job.
	 */
	public final void currentDirAdded(BackupFile dir)
	{
		dirsAdded.add(dir);
	}

	/**
	 * A folder entry created in a backup job.
	 */
	public final void jobDirAdded(BackupFile dir)
	{
		dirsAdded.add(dir);
	}

	public final void addError(Exception e)
	{
		errors.add(e);
	}
}
