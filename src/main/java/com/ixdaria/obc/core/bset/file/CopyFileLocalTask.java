/*
 * Reports a local copy of one entry as a task. It logs a progress line labelled with a localized
 * copy-file message, fires the copy-local and set-local-process events for the entry, and counts
 * the entry as processed. Any failure instead takes the entry back out of the planned totals and
 * logs an error with the source and target paths and the stack trace.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.event.ProgressLogInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

public final class CopyFileLocalTask extends CloudBackupFileTask
{
	public CopyFileLocalTask(RequestGenerator requestor,
													BackupFileLocal entry,
													CloudBackupFileOps cloudFile,
													MAPIExMessageBackupManager mapiManager,
													SequenceCounter sessionId,
													VMHostBase vmGuestFileAccess)
	{
		super(requestor, entry, cloudFile, mapiManager, sessionId, vmGuestFileAccess);
	}

	public final void run()
	{
		String srcPath = localFile.getFilePath();
		String targetPath = localFile.getFullPath();

		try
		{
			String bsetId = localFile.getBackupJob();

			String opName = resource.getMessage("COPY");
			String entryType = resource.getMessage("FILE");
			String msgOp = resource.getMessage("BS_GENERAL_MSG", opName, entryType);
			ProgressLogInfo uploadInfo = new ProgressLogInfo("cpy", "[" + msgOp + "]", srcPath, targetPath, 100);
			event.fireLogUploadEvent(uploadInfo);
			event.fireCopyLocalEvent(localFile);

			EventMarker marker = new EventMarker();

			event.fireSetLocalProcessEvent(marker);

			stats.countProcessed(localFile);
		}
		catch (Throwable t)
		{
			// countFile with false lowers the planned count for this entry, so the total size
			// behind the percentage no longer includes it.
			stats.countFile(localFile, false);

			String stackTrace = FileException.getTraceString(t);
			String msg = resource.getMessage(getEventName(7),
				srcPath + " -> " + targetPath, stackTrace);
			event.fireLogErrorEvent(msg);
		}
	}
}
