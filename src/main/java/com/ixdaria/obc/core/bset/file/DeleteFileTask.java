/*
 * Queues a remote delete of one entry and decides which other jobs conflict with it. conflictsWith
 * holds for a directory delete when another delete, move or permission job works on a path under
 * that directory, and DeleteLocalFileTask reuses the rule through isChildRelation. run picks an
 * event tag and labels for a link, directory, MAPI mail or plain file. It packs the path,
 * modification time, directory flag and a statistics snapshot into a parameter list for the backup
 * block, logs, sends the block and counts the entry as processed.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.event.ProgressLogInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.bset.rpc.FieldLengthParamList;
import com.ixdaria.obc.core.bset.rpc.RpcHelper;
import com.ixdaria.obc.core.bset.rpc.RpcOptions;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;
import com.ixdaria.afc.bfs.BackupSetFileSystem;

public final class DeleteFileTask extends BackupFileTask
{
	public DeleteFileTask(RequestGenerator requestor,
												BackupFileLocal entry,
												SequenceCounter sessionId,
												BackupSetFileSystem backupDataFile,
												MAPIExMessageBackupManager mapiManager)
	{
		super(	requestor, entry,
				newBlock(requestor, requestor.getDeletedFileClass()),
				sessionId,
				null,
				mapiManager,
				null);
	}

	public final boolean conflictsWith(JobDescriptor tk)
	{
		return checkChildRelation(this, tk);
	}

	/**
	 * Only a directory on this side can conflict, and only by string prefix. Against another
	 * delete, the other side's full path is tested; against a move or permission job, its file
	 * path is. Example: this task deletes directory /data/x and the other deletes /data/x/a.txt,
	 * so the prefix matches and the result is true. Any other job type gives false.
	 */
	private static boolean checkChildRelation(BackupFileTask my, JobDescriptor tk)
	{
		BackupFileLocal c = my.getLocalFile();
		if (tk instanceof DeleteFileTask || tk instanceof DeleteLocalFileTask)
		{
			BackupFileTask that = (BackupFileTask)tk;
			String thisPath = c.getFullPath();
			String thatPath = that.localFile.getFullPath();

			if (c.isDir() && thatPath.startsWith(thisPath)) return true;
		} else if (tk instanceof MoveFileTask || tk instanceof CloudPermissionTask)
		{
			String deletePath = c.getFullPath();
			String issuePath = ((BackupFileTask)tk).getLocalFile().getFilePath();
			if (c.isDir() && issuePath.startsWith(deletePath)) return true;
		}

		return false;
	}

	/**
	 * Static entry to the same rule, so DeleteLocalFileTask, which is not a DeleteFileTask,
	 * applies the same conflict checks.
	 */
	static boolean isChildRelation(BackupFileTask c, JobDescriptor tk)
	{
		return checkChildRelation(c, tk);
	}

	public final void run()
	{
		if (cancelled) return;

		String fullPath = localFile.getFullPath();
		String isDir = localFile.isDir() ? "T" : "F";
		String bsetId = localFile.getBackupJob();
		event.fireSetCurrentFilenameEvent(fullPath);

		new RpcHelper();
		int eventTag = 4;

		String op = resource.getMessage("DELETE");
		String entryType;
		String path = localFile.getFullPath();

		// Links are tested first, so a file-system object with a known type counts as a link even
		// if it is also a directory. Each branch sets the tag for its message name: 4 for a file,
		// 12 for a directory, 22 for a link, 28 for mail.
		if (-1 != localFile.getFileSystemObjectType() && localFile.isFileSystemObject())
		{
			eventTag = 22;
			entryType = resource.getMessage("BS_GENERAL_MSG", op, resource.getMessage("LINK"));
			String linkType = getEventName(localFile.getFileSystemObjectType());
			op = resource.getMessage("BS_GENERAL_MSG", resource.getMessage(getEventName(22)), "[" + linkType + "]");
		}
		else if (localFile.isDir())
		{
			eventTag = 12;
			entryType = resource.getMessage("BS_GENERAL_MSG", op, resource.getMessage("DIRECTORY"));
			op = getEventName(eventTag);
		}
		else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
		{
			eventTag = 28;
			entryType = resource.getMessage("BS_GENERAL_MSG", op, resource.getMessage("MAIL"));
			op = getEventName(eventTag);
			// Only the logged path becomes the mail's display path; fullPath, not this value, goes
			// into the parameter list.
			path = MAPINodes.getDisplayPath(path, localFile.getExMailSubject(), backupSet.getApplicationVersion(), mapiManager);
		}
		else
		{
			entryType = resource.getMessage("BS_GENERAL_MSG", op, resource.getMessage("FILE"));
			op = getEventName(eventTag);
		}

		try
		{
			String msg = resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", resource.getMessage(op));
			msg = resource.getMessage("BS_GENERAL_MSG", msg, path);

			new RpcOptions("info", msg, "del", false);
			ProgressLogInfo eventOptions;
			eventOptions = new ProgressLogInfo("del", "[" + entryType + "]", path, "");

			// The modification time is held as a string; a non-numeric value throws here and ends
			// in the Throwable handler.
			long modifiedTime = Long.parseLong(localFile.getLastModified());
			FieldLengthParamList remParams = new FieldLengthParamList(
																																fullPath,
																																sourcePath,
																																modifiedTime,
																																"400",
																																isDir,
																																bsetId,
																																stats.reset(),
																																stats.getItemCountAll(),
																																stats.getTotalBytes(false),
																																stats.getTotalSize());
			EventMarker marker = new EventMarker();
			localFile.isDir();

			backupBlock.addFileBlock(remParams);

			event.fireLogInfoEvent(msg);
			event.fireLogUploadEvent(eventOptions);

			// send chunk if generated
			sendBackupBlock();

			stats.countProcessed(localFile);
		}
		catch (InterruptedExpt ie)
		{
			return;
		}
		catch (QuotaExceededExpt qe)
		{
			event.fireQuotaExceededEvent(qe.getMessage());
		}
		catch (GroupQuotaExceededException gqe)
		{
			event.fireQuotaExceededEvent(gqe.getMessage());
		}
		catch (GroupTotalQuotaExceededException gtqe)
		{
			event.fireQuotaExceededEvent(gtqe.getMessage());
		}
		catch (Throwable t)
		{
			stats.countFile(localFile, false);

			String stackTrace = FileException.getTraceString(t);

			// The error message name is the tag plus one, so a failed directory delete (tag 12)
			// uses the name for 13 and a failed file delete uses the name for 5.
			String msg = resource.getMessage(getEventName(eventTag + 1), fullPath, stackTrace);
			event.fireLogErrorEvent(msg);
		}
	}
}
