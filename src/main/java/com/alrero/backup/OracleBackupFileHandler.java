package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.ani.util.VersionInfo;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

public final class OracleBackupFileHandler extends BackupSetChangeFile
{

	public OracleBackupFileHandler(ProjectInfo projectInfo, BackupSet backupSet, RemoteBDB remoteBDBIndex, BackupSetEvent setEvent, String backupType, boolean hasLog, com.ixdaria.obc.core.bset.file.RequestGenerator requestGen, String bsetId)
	{
		super(projectInfo, backupSet, remoteBDBIndex, setEvent, backupType, true, requestGen, bsetId);
	}

	/**
	 * Override from <code>BackupSetChangeFile<code>. Never skips files of a database backup.
	 */
	public final boolean shouldSkip(BackupFile file)
	{
		// Files of a DATABASE backup are never skipped; other types use the base rule.
		if ("DATABASE".equals(this.backupType))
		{
			return false;
		}
		else
		{
			return super.shouldSkip(file);
		}
	}

	/**
	 * Sets the backup type used by this handler.
	 * 
	 * @param valueType the backup type
	 */
	public final void isValidExtType(String valueType)
	{
		this.backupType = valueType;
	}

	/**
	 * Override from <code>BackupSetChangeFile<code>. 
	 * it is used to correct the last modified timestamp
	 */
	public final void onFileCompared(BackupFileLocal backupFileLocal, BackupFile backupFileRemote)
	{

		// DATABASE backups keep their local values unchanged.
		if ("DATABASE".equals(this.backupType))
		{
			return;
		}

		// For "cfg", the permission or mail id is copied from the remote file; for "trcDatafile",
		// the remote last-modified time is copied.
		String type = VersionInfo.getType(LogUtil.getFilePermissionOrMailId(backupFileRemote));
		if ("cfg".equals(type))
		{
			LogUtil.setFilePermissionOrMailId(backupFileLocal, LogUtil.getFilePermissionOrMailId(backupFileRemote));
		}
		else if ("trcDatafile".equals(type))
		{
			backupFileLocal.setLastModified(backupFileRemote.getLastModified());
		}
	}

	/**
	 * Override from <code>BackupSetChangeFile<code>. 
	 */
	public final boolean isDeletable(BackupFileLocal backupFileLocal)
	{
		// Files are never deletable through this handler.
		return false;
	}

	/**
	 * Override from <code>BackupSetChangeFile<code>. 
	 */
	public final boolean isRootPath(String pathname)
	{
		// No path is treated as a root path.
		return false;
	}

}
