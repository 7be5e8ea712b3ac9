/*
 * Backs up one newly found item into a local backup set. Links and directories are written as
 * records through backupFileSystemObject and return at once. Regular files and MAPI mail go
 * through the data step: checksum-only generation or localFile(...), the latter after Mac fork
 * sizing when that applies. The checksum file is then uploaded as type "C" and deleted in a
 * finally block. Quota, interruption, vanished-file and other failures each end the task with
 * their own events, and conflict checks reuse FolderMoveTask's folder rule.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.event.ErrorDetail;
import com.ixdaria.afc.event.TaggedMessage;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.MacDiskUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Seeds a new file into a local backup. Links and directories are written as index records without data.
 */
public class BaseFileTask extends CloudBackupFileTask
{
	public BaseFileTask(RequestGenerator request, BackupFileLocal localFile, CloudBackupFileOps cloudOps, MAPIExMessageBackupManager exChecker, SequenceCounter sequenceCounter, VMHostBase vmHost)
	{
		super(request, localFile, cloudOps, exChecker, sequenceCounter, vmHost) ;
	}

	/**
	 * True when the other job is a folder-move or base-file task for a directory whose full path
	 * prefixes this item's path. Also true for a delete task on exactly the same path when this
	 * item is a link.
	 */
	public final boolean conflictsWith(JobDescriptor action)
	{
		return FolderMoveTask.matchesTask(this, action);
	}

	public void run()
	{
		// A cancelled task ends before any event, stat or file access.
		if (cancelled)
			return;
		
		String label = getDisplayPath(localFile);
		
		try 
		{
			isBackupPrivilegeEnabled();

			String oldnameprefix = resource.getMessage("NEW") ;
			ErrorDetail desc ;
			
			if (localFile.isFileSystemObject()) // is link
			{
				String parsedPathMsg = resource.getMessage("BS_GENERAL_MSG", oldnameprefix, resource.getMessage("LINK"));
				// Wraps the message in square brackets, so "X" becomes "[X]"; every branch below
				// builds its label the same way.
				parsedPathMsg = new StringBuffer("[").append(parsedPathMsg).append("]").toString();
				desc = new ErrorDetail("new", parsedPathMsg, label, "", 0);
				if (DebugLog.debugEnabled)
					DebugLog.debug("BackupToLocal", "seedBackupLink");
				// Links are written as records and return early, so the checksum step below is never reached
				// for them.
				backupFileSystemObject(desc, parsedPathMsg);
				event.fireLogUploadEvent(desc);
				return ;
			}
			else if (localFile.isDir())
			{
				String parsedPathMsg = resource.getMessage("BS_GENERAL_MSG", oldnameprefix, resource.getMessage("DIRECTORY"));
				parsedPathMsg = new StringBuffer("[").append(parsedPathMsg).append("]").toString();
				desc = new ErrorDetail("new", parsedPathMsg, label, "", 0);
				if (DebugLog.debugEnabled)
					DebugLog.debug("BackupToLocal", "seedBackupDir");
				backupFileSystemObject(desc, parsedPathMsg);
				event.fireLogUploadEvent(desc);
				return ;
			}
			else
			{
				if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
				{
					DebugLog.debug("BackupToLocal", "seedBackupMAPIMail");
					String parsedPathMsg = resource.getMessage("BS_GENERAL_MSG", oldnameprefix, resource.getMessage("MAIL"));
					parsedPathMsg = new StringBuffer("[").append(parsedPathMsg).append("]").toString();
					desc = new ErrorDetail("new", parsedPathMsg, label, "", 0);
				}
				else 
				{
					String parsedPathMsg = resource.getMessage("BS_GENERAL_MSG", oldnameprefix, resource.getMessage("FILE"));
					parsedPathMsg = new StringBuffer("[").append(parsedPathMsg).append("]").toString();
					desc = new ErrorDetail("new", parsedPathMsg, label, "", 0);
					
					if (DebugLog.debugEnabled) 
						DebugLog.debugFiltered("BackupToLocal", "doNewFiles backupFile", localFile.getFile().getAbsolutePath());
				}
			}

			// Set for every regular file before the data or checksum step; links and directories
			// returned earlier and keep their value.
			localFile.setBlockSeq(Integer.MAX_VALUE);

			File checksumFile = localFile.getChecksumFile();
			String ranges = localFile.getRanges() ;
			
			// Checksum-only mode builds the checksum file locally and counts the item using the
			// checksum file's length as its size, not the data size.
			if (localFile.isUploadCheckSumOnly())
			{
				genChecksumFile(localFile.getFilePath(), localFile.getFullPath(), localFile.getFileSize(), localFile.getExMailId(), checksumFile, "new", label, false, ranges);
				stats.countFileSized(localFile, false, checksumFile.length());
				event.fireLogUploadEvent(desc);
			}
			else
			{
				// Mac special file concern
				if (MacDiskUtil.enabled && "FILE".equals(backupSet.getType()))
				{
					MacDiskUtil macUtil = ProjectInfo.getMacUtil();
					if (macUtil != null)
					{
						// The size is data fork plus resource fork, while the original size
						// records the data fork only; data 1000 and resource 200 give file size
						// 1200 and original size "1000".
						String dataPath = label;
						long _dataSize = macUtil.getDataSize(dataPath);
						long _resSize = macUtil.getResourceSize(dataPath);
						long _fileSize = _dataSize + _resSize;
						localFile.setActualOrgFileSize(Long.toString(_dataSize));
						localFile.setFileSize(_fileSize);
					}
				}

				// The flag normally comes from the object type, but VMware sets replace it with
				// isLocalFile().
				boolean efs = BackupFileLocal.isEFSFile(localFile.getFileSystemObjectType());
				if ("VMware Virtualization".equals(backupSet.getType()))
					efs = localFile.isLocalFile();
				localFile(checksumFile, desc, efs);
			}

			// Without a checksum file the task ends after the data step, with nothing left to
			// upload or delete.
			if (checksumFile == null)
				return;
			
			// upload the checksum file
			try
			{
				String parsedPathMsg = resource.getMessage("CHECKSUM");
				parsedPathMsg = new StringBuffer("[").append(parsedPathMsg).append("]").toString();
				ErrorDetail ldesc = new ErrorDetail("new", parsedPathMsg, label, "", 0) ;
				uploadFile(localFile.getFullPath(), checksumFile, "C", ldesc, "new", localFile.getFullBackupJob());

				// A cancel during the upload skips the size and type update, but the finally block
				// still deletes the checksum file.
				if (cancelled)
					return;

				// After the upload the item's record describes the checksum: its original size
				// becomes the checksum length and its type "C".
				localFile.setActualOrgFileSize(Long.toString(checksumFile.length())) ; 
				localFile.setType("C");
			}
			finally
			{
				// Runs whether the upload succeeded, threw or was cancelled, so the temporary
				// checksum file never outlives the task.
				FileUtil.delete(checksumFile);
			}
		}
		catch (QuotaExceededException qee)
		{
			// A quota stop fires a UI message and a fixed XML reply for the log, and is not
			// counted in the file stats.
			String msgForUI = resource.getMessage("CLOUD_STORAGE_QUOTA_EXCEEDED") ;
			event.fireInterruptedByQuotaEvent(msgForUI);

			String logMessage = "<Reply><QUOTA_EXCEEDED/></Reply>" ;
			event.fireQuotaExceededEvent(logMessage);
		}
		catch (InterruptedExpt e)
		{
			// Interruption ends the task silently: no stats and no log entry.
			return;
		}
		catch (FileNotFoundException e)
		{
			// A file gone since the backup started counts as failed. FILE and MAPI sets log it as
			// info to both local and server logs; other set types report it as an error.
			stats.countFile(localFile, false);
			// thrown if file is deleted after backup started
			String msgForLogViewer;
			if ("FILE".equals(backupSet.getType()))
			{
				msgForLogViewer = resource.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", label);	
				event.fireLogInfoEvent(msgForLogViewer);
				event.fireLogServerInfoEvent(msgForLogViewer);
			}
			else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
			{
				msgForLogViewer = resource.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", label);
				event.fireLogInfoEvent(msgForLogViewer);
				event.fireLogServerInfoEvent(msgForLogViewer);
			}
			else 
			{
				String errMsg = resource.getMessage("BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", label, FileException.getTraceString(e));
				reportError(errMsg, new TaggedMessage("new", errMsg)) ;
			}
		}
		catch (Throwable e)
		{
			// Every other failure counts as failed; MAPI sets swap in the mail-specific message
			// key with the same label and trace.
			stats.countFile(localFile, false);
			String trace = FileException.getTraceString(e);
			String errMsg = resource.getMessage("BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", label, trace);
			
			if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
			{
				errMsg = resource.getMessage("BS_PROCESS_NEW_MAIL_ERROR", label, trace);
			}
			logError(errMsg);
		}
	} 
	
	/**
	 * Fires the local error event with the first message, then passes the tagged detail to the
	 * inherited logError.
	 */
	protected void reportError(Object msg, Object errorDetailMsg)
	{
		event.fireLogLocalErrorEvent(msg);
		super.logError(errorDetailMsg) ;
	}
}
