/*
 * Applies a delete of one entry through the cloud file operations rather than a backup block. run
 * labels a progress line by kind (link, directory, MAPI mail or file) and calls retainFile unless
 * shouldSkipPath rejects the path. It then fires the set-local-process and delete-local events and
 * counts the entry as processed. It shares DeleteFileTask's conflict rule for directory deletes.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.event.ProgressLogInfo;
import com.ixdaria.afc.event.TaggedMessage;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

public class DeleteLocalFileTask extends CloudBackupFileTask
{
	public DeleteLocalFileTask(RequestGenerator requestor,
															BackupFileLocal obcFile,
															CloudBackupFileOps cloudFile,
															MAPIExMessageBackupManager mapiManager,
															SequenceCounter sessionId,
															VMHostBase vmGuestFileAccess)
	{
		super(requestor, obcFile, cloudFile, mapiManager, sessionId, vmGuestFileAccess);
	}

	public final boolean conflictsWith(JobDescriptor tk)
	{
		return DeleteFileTask.isChildRelation(this, tk);
	}

	/**
	 * Subclass hook that returns false here. Returning true skips retainFile and onPathSkipped,
	 * while the events and the processed count still happen.
	 */
	protected boolean shouldSkipPath(String path)
	{
		return false;
	}

	/**
	 * Subclass hook run after retainFile returns for the path; it does nothing here.
	 */
	protected void onPathSkipped(String path)
	{
	}

	public void run()
	{
		if (cancelled) return;

		try
		{
			String op = resource.getMessage("DELETE");
			localFile.isDir();
			String path = getDisplayPath(localFile);
			String entryType;

			if (-1 != localFile.getFileSystemObjectType() && localFile.isFileSystemObject())
				entryType = resource.getMessage("BS_GENERAL_MSG", op, resource.getMessage("LINK"));
			else if (localFile.isDir())
				entryType = resource.getMessage("BS_GENERAL_MSG", op, resource.getMessage("DIRECTORY"));
			else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
				entryType = resource.getMessage("BS_GENERAL_MSG", op, resource.getMessage("MAIL"));
			else
				entryType = resource.getMessage("BS_GENERAL_MSG", op, resource.getMessage("FILE"));

			ProgressLogInfo uploadInfo = new ProgressLogInfo("del", "[" + entryType + "]", path, "", -1);
			event.fireLogUploadEvent(uploadInfo);

			if (!shouldSkipPath(localFile.getFullPath()))
			{
				cloudFileOps.retainFile(localFile, cloudTransferOptions, sourcePath, "");
				onPathSkipped(localFile.getFullPath());
			}

			EventMarker marker = new EventMarker();
			event.fireSetLocalProcessEvent(marker);
			event.fireDeleteLocalEvent(localFile);

			stats.countProcessed(localFile);
		}
		catch (Throwable t)
		{
			// Unlike the other tasks, a failure here does not call countFile, and the trace goes
			// to both the local error log and a del-tagged error event.
			String stackTrace = FileException.getTraceString(t);

			event.fireLogLocalErrorEvent(stackTrace);

			event.fireLogErrorEvent(new TaggedMessage("del", stackTrace));
		}
	}
}
