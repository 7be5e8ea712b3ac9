/*
 * Backs up one new item, a link, directory, file or MAPI mail, in a single uploadFile call that
 * carries all of its metadata. The checksum file is then uploaded separately and deleted in a
 * finally block. The branch chosen sets both a record code and an index for getEventName; index
 * plus one gives the error message key. The static folder rule here also decides conflicts for
 * BaseFileTask through matchesTask.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.ProgressLogInfo;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

import java.io.File;
import java.io.FileNotFoundException;

public final class FolderMoveTask extends BackupFileTask
{
	public FolderMoveTask(RequestGenerator request, BackupFileLocal localFile, SequenceCounter sequenceCounter, BackupSrcFile backupSrcFile, MAPIExMessageBackupManager firstExMgr, VMHostBase vmHost)
	{
		super(request, localFile, newBlock(request, request.getNewFileClass()), sequenceCounter, null, firstExMgr, vmHost) ;		
	}


	public final boolean conflictsWith(JobDescriptor action)
	{
		return isUnderFolder(this, action);
	}
	
	/**
	 * Two cases conflict. First, a folder-move or base-file task for a directory whose full path
	 * is a string prefix of this one, so "/d/a" also matches "/d/ab". Second, a delete task on
	 * exactly the same path, but only when this item is a link or link to a directory.
	 */
	private static boolean isUnderFolder(BackupFileTask lootFile, JobDescriptor other)
	{
		BackupFileLocal localFile = lootFile.getLocalFile();
		
		if (other instanceof FolderMoveTask || other instanceof BaseFileTask)
		{
			BackupFileTask otherLootFile = (BackupFileTask) other;
			String lootFileFullPath = localFile.getFullPath();
			String otherFullPath = otherLootFile.localFile.getFullPath();
			if (otherLootFile.localFile.isDir() && lootFileFullPath.startsWith(otherFullPath))
				return true;
		}
		else if (other instanceof DeleteFileTask || other instanceof DeleteLocalFileTask)
		{
			if (localFile.isFileSystemObject() || localFile.isFileSystemObjectToDir())
			{
				BackupFileTask otherLootFile = (BackupFileTask) other;
				String lootFileFullPath = localFile.getFullPath();
				String otherFullPath = otherLootFile.localFile.getFullPath();
				
				if (lootFileFullPath.equals(otherFullPath))
					return true;
			}
		}
		// Any other job type, or no match, never conflicts.
		return false;
	}

	public final void run()
	{
		if (cancelled)
			return;

		String fullPath = localFile.getFullPath();
		String filePermission = localFile.getFilePermission();
		String filePath = localFile.getFilePath();
		String exMailId = localFile.getExMailId();
		String exMailFrom = localFile.getExMailFrom();
		String exMailTo = localFile.getExMailTo();
		String exMailRecievedDate = localFile.getExMailRecievedDate();
		String exMailSentDate = localFile.getExMailSentDate();
		String exMailSubject = localFile.getExMailSubject();
		String mailBoxName = "";
		String extType = localFile.getExtType();
		byte fileSystemObjectType = localFile.getFileSystemObjectType();
		String fileSystemObjectTargetPath = localFile.getFileSystemObjectTargetPath();
		String fileSystemObjectTargetCanonicalPath = localFile.getFileSystemObjectTargetCanonicalPath();
		byte fileSystemObjectTargetType = localFile.getFileSystemObjectTargetType();
		File checksumFile = localFile.getChecksumFile();
		// Event index: 0 file, 10 directory, 18 link, 24 MAPI mail; index plus one names the error
		// message.
		int nameIndex = 0;
		boolean isOutlookOpenedFile = false;
		String oldname = resource.getMessage("NEW") ;
		// Record code passed to uploadFile: "F" by default, "L" for links, "T" for directories.
		String cpath = "F" ;
		String oldname2 = getDisplayPath(localFile);
		String fName = localFile.getDisplayName();
		String ranges = localFile.getRanges() ;
		
		try
		{
			String lastModified;
			long fileSize, orgFileSize;
			String parsedPathMsg = null;

			isBackupPrivilegeEnabled();

			if (BackupFileLocal.isFileSystemObject(fileSystemObjectType))
			{
				parsedPathMsg = resource.getMessage("BS_GENERAL_MSG", oldname, resource.getMessage("LINK"));
				nameIndex = 18;
				cpath = "L" ;
			}
			else if (localFile.isDir())
			{
				parsedPathMsg = resource.getMessage("BS_GENERAL_MSG", oldname, resource.getMessage("DIRECTORY"));
				nameIndex = 10;
				cpath = "T" ;
			}
			else
			{
				if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
				{
					parsedPathMsg = resource.getMessage("BS_GENERAL_MSG", oldname, resource.getMessage("MAIL"));
					nameIndex = 24;
				}
				else
					parsedPathMsg = resource.getMessage("BS_GENERAL_MSG", oldname, resource.getMessage("FILE"));
			}
			
			// Same rule as BaseFileTask: object type decides, except VMware sets use
			// isLocalFile().
			boolean efs = BackupFileLocal.isEFSFile(localFile.getFileSystemObjectType());
			if ("VMware Virtualization".equals(backupSet.getType()))
				efs = localFile.isLocalFile();
			
			ProgressLogInfo desc = new ProgressLogInfo("new", new StringBuffer("[").append(parsedPathMsg).append("]").toString(), oldname2, "");
			fileSize = localFile.getFileSize();
			// Both strings must be numeric; a parse failure lands in the Throwable handler and the
			// item counts as failed.
			orgFileSize = Long.parseLong(localFile.getActualOrgFileSize());
			lastModified = localFile.getLastModified();
			long lLastModified = Long.parseLong(lastModified);
			String report = getEventName(nameIndex);

			try
			{
				// Checksum-only mode skips the data upload, but a present checksum file is still
				// uploaded below.
				if (localFile.isUploadCheckSumOnly())
				{
					genChecksumFile(filePath, fullPath, fileSize, exMailId, checksumFile, "new", oldname2, isOutlookOpenedFile, ranges);
					stats.countFileSized(localFile, false, checksumFile.length()); 
				}
				else
				{
					// The boolean argument tells uploadFile whether a checksum file accompanies
					// the data.
					uploadFile(filePath, fullPath, report, checksumFile != null, checksumFile, cpath, fileSize, lLastModified, exMailId, exMailFrom, exMailTo, exMailRecievedDate, exMailSentDate, exMailSubject, mailBoxName, filePermission, extType, orgFileSize, fileSystemObjectType, fileSystemObjectTargetPath, fileSystemObjectTargetCanonicalPath, fileSystemObjectTargetType, desc, oldname2, "new", efs, fName, ranges) ;
				}

				// The checksum goes up after the data, under the item's full path, with the
				// checksum file's own length and modified time.
				if (checksumFile != null)
				{
					parsedPathMsg = resource.getMessage("CHECKSUM");
					desc = new ProgressLogInfo("new", new StringBuffer("[").append(parsedPathMsg).append("]").toString(), oldname2, "");
					uploadChecksum(checksumFile.getPath(), fullPath, checksumFile.length(), checksumFile.lastModified(), mailBoxName, desc, oldname2, "new", fName, ranges) ;
				}
			}
			finally
			{
				if (checksumFile != null)
					FileUtil.delete(checksumFile);
			}
		}
		catch (FileNotFoundException e)
		{
			stats.countFile(localFile, false); 
			String msgForLogViewer;
			if ("FILE".equals(backupSet.getType()))
			{
				msgForLogViewer = resource.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", oldname2);	
				event.fireLogInfoEvent(msgForLogViewer);
				event.fireLogServerInfoEvent(msgForLogViewer);
			}
			else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getType()))
			{
				msgForLogViewer = resource.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED", oldname2);
				event.fireLogInfoEvent(msgForLogViewer);
				event.fireLogServerInfoEvent(msgForLogViewer);
			}
			else 
			{
				// Only set types other than FILE and MAPI log a vanished item as an error, using
				// the index-derived key.
				String errMsg = resource.getMessage(getEventName(nameIndex + 1), oldname2, FileException.getTraceString(e));
				logError(errMsg);
			}
		}
		catch (InterruptedExpt e)
		{
			return;
		}
		catch (QuotaExceededExpt e)
		{
			// Quota Exceed
			String subject = e.getMessage();
			// Each quota variant fires the quota event with the exception message and returns
			// without counting the item.
			event.fireQuotaExceededEvent(subject);
			return;
		}
		catch (GroupQuotaExceededException e)
		{
			// Quota Exceed
			String subject = e.getMessage();
			event.fireQuotaExceededEvent(subject);
			return;
		}
		catch (GroupTotalQuotaExceededException e)
		{
			// Quota Exceed
			String subject = e.getMessage();
			event.fireQuotaExceededEvent(subject);
			return;
		}
		catch (Throwable e)
		{
			stats.countFile(localFile, false); 
			String errMsg = resource.getMessage(getEventName(nameIndex + 1), oldname2, FileException.getTraceString(e));
			logError(errMsg);
		}
	}
	
	/**
	 * Entry point BaseFileTask uses so both task types share one conflict rule.
	 */
	static boolean matchesTask(BackupFileTask file, JobDescriptor other)
	{
		return isUnderFolder(file, other);
	}
}
