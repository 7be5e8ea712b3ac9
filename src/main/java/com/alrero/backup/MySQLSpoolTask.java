package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;

/**
 * Upload job of the MySQL dump files in a spool directory. A database that failed to spool does
 * not stop the upload of the others: FileSpoolJob.isBackupReady counts an error entry as ready
 * for this type.
 */
public abstract class MySQLSpoolTask extends FileSpoolJob
{
	public MySQLSpoolTask(BackupSet backupSet, String jobName, String backupType, BackupSetEvent event, String workingDirPath,
						  CloudBackupSetCmd jobControl, AbstractDestination destination, File spoolDir) throws IOException
	{
		super(backupSet, jobName, backupType, event, workingDirPath, jobControl, destination, spoolDir);
	}
}
