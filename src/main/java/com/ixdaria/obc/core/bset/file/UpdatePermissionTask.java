/*
 * Task that updates only the permission or property data of one file in cloud storage, with no
 * file content. run fires the local and log events, calls updatePermission under the "Current" job
 * and then fires a process event with a new marker. Any Throwable is logged as an error and is not
 * rethrown.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.event.ErrorDetail;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.Environment;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

public class UpdatePermissionTask extends CloudBackupFileTask
{
	private String permissionLabel = "PERMISSION";

	public UpdatePermissionTask(final RequestGenerator requestGenerator, final BackupFileLocal localFile, final CloudBackupFileOps cloudOps,
			final MAPIExMessageBackupManager mapiManager, final SequenceCounter sequenceCounter, VMHostBase vmHost)
	{
		super(requestGenerator, localFile, cloudOps, mapiManager, sequenceCounter, vmHost);
		// The label defaults to PERMISSION. MAPI mail sets use MAIL_PROPERTY, and other sets use
		// RESOURCE when the environment is resource based.
		if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
		{
			permissionLabel = "MAIL_PROPERTY";
		}
		else
		{
			if (Environment.isResourceBased)
			{
				permissionLabel = "RESOURCE";
			}
		}
	}

	public void run()
	{
		String path = localFile.getFullPath();
		String fileName = getDisplayPath(localFile);
		String fileType = localFile.getType();
		String filePermission = localFile.getFilePermission();
		String objectType = localFile.getExtType();

		String msg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("UPDATE"), resource.getMessage(permissionLabel));
		ErrorDetail error = new ErrorDetail("upd", "[" + msg + "]", fileName, "", 100);

		// Both events fire before the update, so they are raised even when the update fails.
		event.fireUpdatePermissionLocalEvent(localFile);
		event.fireLogUploadEvent(error);

		try
		{
			cloudFileOps.updatePermission("Current", path, fileType, filePermission, objectType, sourcePath, cloudTransferOptions);
			EventMarker marker = new EventMarker();
			// Fires only after updatePermission returns without throwing.
			event.fireSetLocalProcessEvent(marker);
		}
		catch (Throwable t)
		{
			// Catching Throwable means errors as well as exceptions end up in this log entry and
			// do not leave run.
			String s = FileException.getTraceString(t);
			s = "[UpdatePermissionTask.cloud.run] Unknown IOException. Error=" + s;
			event.fireLogErrorEvent(s);
		}
	}
}
