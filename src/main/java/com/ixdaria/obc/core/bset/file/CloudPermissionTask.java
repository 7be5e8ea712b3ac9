/*
 * Moves one backed-up item to its new path through the cloud file operations. It logs a "mov"
 * progress entry at 100 and fires the move event, then calls moveFile and, once that returns,
 * fires a process event with a fresh marker and counts the item processed. Any throwable counts
 * the item failed and logs an "old -> new" error. Subclasses change only isLocalOnly, which is the
 * last argument to moveFile.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.event.ErrorDetail;
import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.alrero.backup.SequenceCounter;
import com.alrero.backup.VMHostBase;

public class CloudPermissionTask extends CloudBackupFileTask {

	public CloudPermissionTask(RequestGenerator request, BackupFileLocal localFile, CloudBackupFileOps cloudOps,
							   MAPIExMessageBackupManager firstExManager, SequenceCounter counter, VMHostBase vmHost) {
		super(request, localFile, cloudOps, firstExManager, counter, vmHost);
	}
	
	/**
	 * This class passes false to moveFile; FilePermissionTask overrides it to pass true.
	 */
	protected boolean isLocalOnly() {
		return false;
	}

	/**
	 * Conflict detection is delegated to MoveFileTask's path rule.
	 */
	public final boolean conflictsWith(JobDescriptor action)
	{
		return MoveFileTask.matchesPath(this, action);
	}
	
	public void run()
	{
		String filePath = localFile.getFilePath();
		String fullPath = localFile.getFullPath();
		String oldname = getFromDisplayPath(localFile);
		String newname = getToDisplayPath(localFile);

		try 
		{
			String parsedPathMsg = resource.getMessage("BS_GENERAL_MSG", resource.getMessage("MOVE"), resource.getMessage("FILE"));
			parsedPathMsg = new StringBuffer("[").append(parsedPathMsg).append("]").toString();
			ErrorDetail errorDetail = new ErrorDetail("mov", parsedPathMsg, oldname, newname, 100);
			event.fireLogUploadEvent(errorDetail);
			event.fireMoveLocalEvent(localFile);
			cloudFileOps.moveFile(filePath, fullPath, sourcePath, localFile, cloudTransferOptions, isLocalOnly());
			EventMarker eventMarker = new EventMarker();
			event.fireSetLocalProcessEvent(eventMarker);
			
			// Reached only when moveFile returned without throwing, so an item is counted either
			// processed here or failed below, never both.
			stats.countProcessed(localFile);
		}		
		catch (Throwable ex)
		{
			stats.countFile(localFile, false);
			
			// The label joins both display names, e.g. "a/x" and "b/x" give "a/x -> b/x".
			String errMsg = resource.getMessage("BS_EXTRA_LOCAL_PROCESS_MOVED_FILE_ERROR", new StringBuffer().append(oldname).append(" -> ").append(newname).toString(), FileException.getTraceString(ex));
			event.fireLogErrorEvent(errMsg);
		}
	}
}
