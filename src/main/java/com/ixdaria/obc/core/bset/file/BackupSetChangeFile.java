/*
 * Adds backup-type rules to the change-file handling inherited from BackupSetChangeFile2. The
 * stored backupType decides whether onClose reports true and whether addToDelete passes a source
 * file to processFile. shouldSkip never skips a file; it skips a directory only when the backup
 * set reports that directory's path as related.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.HotUploadWatcher;

import java.util.ArrayList;

public class BackupSetChangeFile extends BackupSetChangeFile2
{
	/**
	 * Compared only against the literals DATABASE, COPY, DIFFERENTIAL, LOG and INCREMENTAL; null
	 * or any other value matches none of them.
	 */
	protected String backupType;

	public BackupSetChangeFile(ProjectInfo project, BackupSet backupSet, RemoteBDB remoteBdb,
	                           BackupSetEvent event, String backupType, RequestGenerator requestGenerator, String parentVersionID)
	{
		// Short form that passes false for generateLog.
		this(project, backupSet, remoteBdb, event, backupType, false, requestGenerator, parentVersionID);
	}

	public BackupSetChangeFile(ProjectInfo project, BackupSet backupSet, RemoteBDB remoteBdb,
	                           BackupSetEvent event, String backupType, boolean generateLog, RequestGenerator requestGenerator, String parentVersionID)
	{
		super(project, backupSet, remoteBdb, event, generateLog, requestGenerator, parentVersionID);
		this.backupType = backupType;

	}
	/**
	 * Returns true for database and copy backup types.
	 */
	@Override
	protected boolean onClose()
	{
		if ("DATABASE".equals(backupType) ||
		    "COPY".equals(backupType))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean shouldSkip(BackupFile changeFile)
	{
		// Only directories related to the backup set are skipped
		if (changeFile.isFile())
		{
			return false;
		}

		String path = changeFile.getFullPath();

		// isRelated is given the directory's full path.
		if (backupSet.isRelated(path))
		{
			return true;
		}

		return false;
	}

	/**
	 * Returns whether the file was handed to processFile. A null backupType, or one not named
	 * below (for example DATABASE), falls through to the delete path.
	 */
	public final boolean addToDelete(BackupFileLocal sourceFile, ArrayList<Integer> namespaceList)
	{

		// Differential jobs only delete files that are deletable
		if ("DIFFERENTIAL".equals(backupType))
		{
			// isDeletable is the hook subclasses can override; here it always returns true, so a
			// DIFFERENTIAL job deletes everything this method sees.
			if (!isDeletable(sourceFile))
			{
				if (HotUploadWatcher.debug)
				{
					DebugLog.printDebug("BackupSetChangeFile", "addToDelete", "Skip DELETE: " + sourceFile.getFullPath() + " because is not deletable File");
				}
				return false;
			}
		}
		// Log and incremental jobs never delete
		else if ("LOG".equals(backupType))
		{
			return false;
		}
		else if ("INCREMENTAL".equals(backupType))
		{
			return false;
		}

		if (HotUploadWatcher.debug)
		{
			DebugLog.printDebug("BackupSetChangeFile", "addToDelete", "DELETE " + (sourceFile.isFile() ? "File" : "Directory") + ": " + sourceFile.getFullPath());
		}

		// Runs only after the type checks have passed, so a false return means processFile was
		// never called.
		this.processFile(sourceFile, namespaceList);

		return true;
	}
	
	/**
	 * Every file is deletable.
	 */
	public boolean isDeletable(BackupFileLocal changeFile)
	{
		return true;
	}
}
