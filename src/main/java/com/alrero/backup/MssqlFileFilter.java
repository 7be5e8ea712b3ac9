/*
 * Change-file filter for SQL Server backup sets. isUnchanged reports every file as changed
 * whenever onClose is true; otherwise it uses the base comparison. isDeletable allows deleting
 * entries of the backup manager's type, meta-prefixed VSS files other than the meta XML, and any
 * path containing DIFFERENTIAL_; everything else is kept.
 */
package com.alrero.backup;

import com.alrero.cb.SQLServerVSSBackup;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

public final class MssqlFileFilter extends BackupSetChangeFile
{
	public MssqlFileFilter(ProjectInfo aProjectInfo, BackupSet aBackupSet, RemoteBDB aRemoteDB, BackupSetEvent aBackupSetEvent, String aTmpDirPath, RequestGenerator aRequestGenerator, String aFileExt)
	{
		super(aProjectInfo, aBackupSet, aRemoteDB, aBackupSetEvent, aTmpDirPath, true, aRequestGenerator, aFileExt);
	}

	protected final boolean isUnchanged(BackupFileLocal aBFL, BackupFileLocal aRBFD)
	{
		// While onClose holds, no file counts as unchanged, so each is treated as changed.
		if (onClose())
		{
			return false;
		}

		return super.isUnchanged(aBFL, aRBFD);
	}

	public final boolean isDeletable(BackupFileLocal aBF)
	{
		if (MSSQLBackupManager.EXT_TYPE.equals(aBF.getExtType()))
		{
			return true;
		}

		// Among meta-prefixed files only the meta XML is kept; the rest are deletable.
		if(SQLServerVSSBackup.isMetaPrefix(FileUtil.getFileName(aBF.getName())))
        {
            return !SQLServerVSSBackup.isMetaXmlFile(FileUtil.getFileName(aBF.getName()));
        }

        // The DIFFERENTIAL_ marker may appear anywhere in the full path, directories included.
        if(aBF.getFullPath().indexOf("DIFFERENTIAL_") >= 0) {
            return true;
        }

        return false;
	}

}
