package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;

/**
 * Destination job of a ShadowProtect Bare Metal backup set: writes the volume images into the
 * spool area of the set, then uploads the spool area.
 */
final class ShadowProtectBackupCmd extends FileSpoolJob
{
	public ShadowProtectBackupCmd(BackupSet bset, String jobName, String backupType, BackupSetEvent event, String workingDirPath,
								  CloudBackupSetCmd jobControl, AbstractDestination destination) throws IOException
	{
		super(bset, jobName, (backupType == null || "".equals(backupType)) ? "DATABASE" : backupType, event, workingDirPath,
			  jobControl, destination, new File(new File(bset.getWorkingDir(), bset.getID()), "SpoolArea"));
	}

	/**
	 * Images the volumes once the job logger is made; the images are uploaded only when every
	 * volume was imaged, and a failed image run leaves the job with an error state.
	 */
	protected boolean isBackupReady()
	{
		if (isStopState())
			return false;

		int result = BackupTask.backupShadowProtect(backupSet, spoolDir.getAbsolutePath(), ".spf", backupTypeCode,
													jobName, resource, event);
		if (result != 0)
		{
			setState(JobStatus.COMPLETED_WITH_ERROR, "BS_STOP_SUCCESS_WITH_ERROR");
			return false;
		}

		return super.isBackupReady();
	}
}
