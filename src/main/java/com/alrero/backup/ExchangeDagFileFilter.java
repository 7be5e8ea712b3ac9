/*
 * Change-file filter for Exchange backup sets. On DAG versions it skips mailbox and public-folder
 * database entries recorded for a host other than the local one, and it marks no file as
 * deletable. All other skip decisions go to BackupSetChangeFile.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

public final class ExchangeDagFileFilter extends BackupSetChangeFile
{
	public ExchangeDagFileFilter(ProjectInfo aProjectInfo, BackupSet aBackupSet, RemoteBDB aRemoteDB, BackupSetEvent aBackupSetEvent, String aTmpDirPath, RequestGenerator aRequestGenerator, String aFileExt)
	{
		super(aProjectInfo, aBackupSet, aRemoteDB, aBackupSetEvent, aTmpDirPath, true, aRequestGenerator, aFileExt);
	}

	public final boolean shouldSkip(BackupFile aBF)
	{
		if (MSExchangeBackupManager.isDAGVersion(backupSet.getApplicationVersion())
				&& ("MAILBOX_DATABASE_TYPE".equals(aBF.getExtType())
						|| "PUBLIC_FOLDER_DATABASE_TYPE".equals(aBF.getExtType())))
		{
			// The owning host name is taken from the entry's file-permission field and compared
			// case-insensitively with the local host name.
			String lHostname = aBF.getFilePermission();
			if (!lHostname.equalsIgnoreCase((SystemInfo.getLocalHostName())))
			{
				return true;
			}
		}

		return super.shouldSkip(aBF);
	}

	/**
	 * Returning false keeps every entry.
	 */
	public final boolean isDeletable(BackupFileLocal aBF)
	{
		return false;
	}

}
