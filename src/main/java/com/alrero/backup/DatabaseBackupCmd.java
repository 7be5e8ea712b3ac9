package com.alrero.backup;

import com.alrero.cb.SQLServerVSSBackup;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSSQLBackupManager;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.IOException;

/**
 * Microsoft SQL Server database backup of one destination. The VSS shadow copy is taken through
 * the set's SQLServerVSSBackup index, which also takes the backup type.
 */
final class DatabaseBackupCmd extends AbstractVssDatabaseBackup implements JobDescriptor
{
	private SQLServerVSSBackup databaseHelper;

	public DatabaseBackupCmd(BackupFileIndex backupFileIndex, BackupSet backupSet, String backupSetName, String deltaType, BackupSetEvent backupSetEvent, String jobOption,
			CloudBackupSetCmd cloudBackupSetCmd, AbstractDestination dest) throws IOException
	{
		// Like the Exchange job, a missing delta type means a full "DATABASE" backup.
		super(backupSet, backupSetName, (deltaType == null || "".equals(deltaType)) ? "DATABASE" : deltaType, backupSetEvent, jobOption, cloudBackupSetCmd, dest);
		databaseHelper = (SQLServerVSSBackup)backupFileIndex;
	}

	protected final IVSSBasic.BackupOption getBackupOption()
	{
		return databaseHelper.getBackupOption();
	}

	protected final void chmodRecursive(String backupType)
	{
		databaseHelper.setBackupType(backupType);
	}

	protected final void createFileBackup(boolean createFileList)
	{
		fileBackup = new MssqlFileFilter(info, backupSet, remoteBackup, event, backupTypeCode, requestGenerator, workingDirPath);
	}

	protected final void setVssBasic(IVSSBasic manager)
	{
		databaseHelper.setBackupManager((MSSQLBackupManager)manager);
	}

	protected final IVSSBasic getBackupTypeName()
	{
		return databaseHelper.getBackupManager();
	}
}
