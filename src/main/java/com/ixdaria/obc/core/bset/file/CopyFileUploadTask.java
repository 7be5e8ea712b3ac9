/*
 * Queues a remote copy of one entry from its file path to its full path. run packs the backup job
 * id, both paths, the permission and extension strings, and a snapshot of the run statistics into
 * a field-length parameter list. It adds that list to the task's backup block, logs info and
 * progress, sends the block and counts the entry as processed. An interruption ends the task
 * quietly, quota errors raise a quota event, and any other failure uncounts the entry and logs the
 * stack trace.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.event.ProgressLogInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.bset.rpc.FieldLengthParamList;
import com.ixdaria.obc.core.bset.rpc.RpcHelper;
import com.ixdaria.obc.core.bset.rpc.RpcOptions;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;
import com.ixdaria.afc.bfs.BackupSetFileSystem;

public final class CopyFileUploadTask extends BackupFileTask
{
	public CopyFileUploadTask(RequestGenerator requestor,
														BackupFileLocal entry, SequenceCounter sessionId,
														BackupSetFileSystem backupDataFile, MAPIExMessageBackupManager mapiManager)
	{
		super(requestor, entry, newBlock(requestor, requestor.getCopyFileClass()), sessionId, null, mapiManager, null);
	}

	public final void run()
	{
		if (cancelled) return;
		String srcPath = localFile.getFilePath();
		String targetPath = localFile.getFullPath();
		String flag1 = localFile.getFilePermission();
		String flag2 = localFile.getExtType();
		String bsetId = localFile.getBackupJob();

		String number = "Current";
		String message = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage(getEventName(6)));

		try
		{
			// The statistics are read at this moment: reset() gives the items done so far,
			// followed by the planned item count, done bytes and total size, so the block carries
			// progress as of queueing.
			FieldLengthParamList params = new FieldLengthParamList(sourcePath, bsetId, srcPath, number,
			targetPath, flag1, flag2, "400", stats.reset(), stats.getItemCountAll(), stats.getTotalBytes(
			false), stats.getTotalSize());

			String msg = resource.getMessage("BS_GENERAL_MSG",
				message, srcPath + " -> " + targetPath);
			new RpcHelper();
			new RpcOptions("info", msg, "cpy", false);
			String msgOp = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("COPY"), resource.getMessage("FILE"));
			ProgressLogInfo eventOptions = new ProgressLogInfo("cpy", "[" + msgOp + "]", srcPath, targetPath);
			EventMarker marker = new EventMarker();
			backupBlock.addFileBlock(params);
			event.fireLogInfoEvent(msg);

			event.fireLogUploadEvent(eventOptions);
			sendBackupBlock();
			stats.countProcessed(localFile);
		}
		catch (InterruptedExpt it)
		{
			// Returning here neither counts the entry as processed nor removes it from the planned
			// totals.
			return;
		}
		catch (QuotaExceededExpt ex)
		{
			// Quota errors only fire the quota event; unlike the generic handler below, they leave
			// the statistics untouched.
			event.fireQuotaExceededEvent(ex.getMessage());
		}
		catch (GroupQuotaExceededException ex)
		{
			event.fireQuotaExceededEvent(ex.getMessage());
		}
		catch (GroupTotalQuotaExceededException ex)
		{
			event.fireQuotaExceededEvent(ex.getMessage());
		}
		catch (Throwable t)
		{
			stats.countFile(localFile, false);

			String stackTrace = FileException.getTraceString(t);
			String msg = resource.getMessage(getEventName(7),
				srcPath + " -> " + targetPath, stackTrace);
			event.fireLogErrorEvent(msg);
		}
	}
}
