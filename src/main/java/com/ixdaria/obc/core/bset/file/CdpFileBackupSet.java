/*
 * Extends the cloud file backup set with the continuous upload type, which it registers when
 * constructed. Each detected change is recorded in the inherited changeTable as a cloned item
 * tagged with a FileUploadType. Its own task factories build new, update, delete and move tasks,
 * and every one of them gets the same taskContext and sessionState along with the cloud storage
 * and delta context. Requests for permission or header update tasks throw a QuotaException.
 * reportStatistics turns the inherited statistics counters into localized log events and, when a
 * ReportManager is given, into per-category file records plus one summary record.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.FileUploadType;
import com.alrero.backup.Environment;
import com.alrero.backup.Queue;
import com.alrero.backup.ReportManager;

import java.util.ArrayList;

public final class CdpFileBackupSet extends CloudFileBackupSet
{
	
	/**
	 * Set only by the constructor and passed unchanged into every task built by the four task
	 * factories below.
	 */
	private RemoteBDB taskContext;
	
	/**
	 * Returned by getCloudStore and handed to every task this class creates, so all those tasks
	 * share one instance.
	 */
	private CdpQueue sessionState;
	
	public CdpFileBackupSet(BackupSetEvent event, BackupSet backupSet,
		String sourcePath, Queue queue, ProjectInfo projInfo, String sessionId, CloudBackupFileOps fileOps,
		String srcPath, RemoteBDB taskContext, int deltaContextVersionNo, CdpQueue sessionState)
	{
		// The last argument is deltaContextVersionNo, so the parent gets the version number
		// the caller passes.
		super(event, backupSet, sourcePath, queue, projInfo, sessionId, fileOps, srcPath, deltaContextVersionNo);		
		this.taskContext = taskContext;
		this.sessionState = sessionState;
		
		// Runs after the parent constructor, so the inherited changeTable is available; it adds
		// CONTINUOUS to the upload types the table works with.
		changeTable.addUploadType(FileUploadType.CONTINUOUS);
	}
	
	/**
	 * Returns the sessionState given to the constructor, not the inherited cloudStorage that
	 * getCloudSession returns.
	 */
	public final CdpQueue getCloudStore()
	{
		return sessionState;
	}
	
	@Override
	public final void addNewFile(BackupFileLocal item, ArrayList<Integer> md5list)
	{
		// The item is cloned so that setting the upload type changes only the copy stored in the
		// table, never the caller's object.
		BackupFileLocal newItem = (BackupFileLocal) item.clone();
		// Only the upload type differs between the two branches; both add the clone with the same
		// md5list through addNewFile.
		if (newItem.isDir())
		{
			newItem.setUploadType(FileUploadType.NEW_DIRECTORY);
			changeTable.addNewFile(newItem, md5list);
		}
		else
		{
			newItem.setUploadType(FileUploadType.NEW_FILE);
			changeTable.addNewFile(newItem, md5list);
		}
	}
	
	@Override
	public final void addUpdatedFile(BackupFileLocal item, ArrayList<Integer> md5list)
	{
		BackupFileLocal newItem = (BackupFileLocal) item.clone();
		// The type is forced to "F" whatever the incoming item had, so every update is recorded as
		// a plain file update.
		newItem.setType("F");
		newItem.setUploadType(FileUploadType.UPDATE_FILE);
		changeTable.addUpdatedFile(newItem, md5list);
	}
	
	@Override
	public final void addDeletedFile(BackupFileLocal item, ArrayList<Integer> md5list)
	{
		BackupFileLocal newItem = (BackupFileLocal) item.clone();
		// Always tagged DELETE_FILE, even for a directory or link; addFileSystemEntry is the
		// method that picks a link- or directory-specific delete type.
		newItem.setUploadType(FileUploadType.DELETE_FILE);
		changeTable.addDeleted(newItem, md5list);
	}
	
	public final void addFileSystemEntry(BackupFileLocal item, ArrayList<Integer> md5list)
	{
		BackupFileLocal clonedFileLocal = (BackupFileLocal)item.clone();
		// The order of the checks matters: a link to a directory is tested first and any other
		// link second, so links never reach the isDir test, and only items that are neither links
		// nor directories become DELETE_FILE.
		if(clonedFileLocal.isFileSystemObjectToDir()) clonedFileLocal.setUploadType(FileUploadType.DELETE_LINK_DIRECTORY);
		else if(clonedFileLocal.isFileSystemObject()) clonedFileLocal.setUploadType(FileUploadType.DELETE_LINK_FILE);
		else if(clonedFileLocal.isDir()) clonedFileLocal.setUploadType(FileUploadType.DELETE_DIRECTORY);
		else clonedFileLocal.setUploadType(FileUploadType.DELETE_FILE);
		// All four cases are stored through addDeleted, the same path addDeletedFile uses.
		changeTable.addDeleted(clonedFileLocal, md5list);
	}
	
	protected final boolean isCloudUploadType(FileUploadType fileUploadType)
	{
		// Returns false for every upload type, including CONTINUOUS.
		return false;
	}

	protected final BackupFileTask newFileTask(BackupFileLocal currentItem)
	{
		return new NewFileTask(this, currentItem, cloudStorage, deltaContext, taskContext, sessionState);
	}

	protected final BackupFileTask updateFileTask(BackupFileLocal currentItem, String deltaContextBaseVersionNo)
	{
		return new CloudNewFileTask(this, currentItem, cloudStorage, deltaContext, taskContext, sessionState);
	}

	protected final BackupFileTask deleteFileTask(BackupFileLocal currentItem)
	{
		return new LocalDeleteTask(this, currentItem, cloudStorage, deltaContext, taskContext, sessionState);
	}

	protected final BackupFileTask moveFileTask(BackupFileLocal currentItem)
	{
		return new FilePermissionTask(this, currentItem, cloudStorage, deltaContext, taskContext, sessionState);
	}

	protected final BackupFileTask updatePermissionTask(BackupFileLocal currentItem) throws QuotaException
	{
		// This set never builds permission update tasks; any request for one fails with this
		// QuotaException instead of returning a task.
		throw new QuotaException("[RequestGenerator.Cloud.CDP.getUpdatePermissionTask] This method should never be called");
	}
	
	protected final BackupFileTask updateHeaderTask(BackupFileLocal currentItem) throws QuotaException
	{
		throw new QuotaException("[RequestGenerator.Cloud.CDP.getUpdateHeaderTask] This method should never be called");
	}
	
	/**
	 * Each total is sent twice, as a BackupLogEvent and as plain info text; a single event object
	 * is reused with only its message changed, so the empty detail and code -1 set here carry over
	 * to every later line.
	 */
	public final void reportStatistics(ReportManager report)
	{
		String summary = resource.getMessage("BS_NEW_FILE_TOTAL", new Integer(statistics.getNewFileCount()));
		com.ixdaria.afc.event.BackupLogEvent logEvent = new com.ixdaria.afc.event.BackupLogEvent();
        logEvent.message = summary;
        logEvent.detail = "";
        logEvent.code = -1;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        summary = resource.getMessage("BS_NEW_DIRECTORY_TOTAL", new Integer(statistics.getNewDirectoryCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        summary = resource.getMessage("BS_NEW_LINK_TOTAL", new Integer(statistics.getNewLinkCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
                
        summary = resource.getMessage("BS_UPDATED_FILE_TOTAL", new Integer(statistics.getUpdatedFileCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        // The permission line appears only if the set uploads permissions or resource mode is on;
        // resource mode switches just the message key, and the count is still the updated
        // permission count.
        if (backupSet.isUploadPermission() || Environment.RESOURCE_MODE)
        {
            String key = "BS_UPDATE_PERMISSION_TOTAL";
            if (Environment.RESOURCE_MODE)
            {
                key = "BS_UPDATE_RESOURCE_TOTAL";
            }
            summary =
                resource.getMessage(key, new Integer(statistics.getUpdatedPermissionCount()));
            logEvent.message = summary;
            event.fireLogBackupEvent(logEvent);
            event.fireLogInfoEvent(summary);
        }
        
        summary = resource.getMessage("BS_DELETED_FILE_TOTAL", new Integer(statistics.getDeletedFileCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        summary = resource.getMessage("BS_DELETE_DIRECTORY_TOTAL", new Integer(statistics.getDeletedDirectoryCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        summary = resource.getMessage("BS_DELETED_LINK_TOTAL", new Integer(statistics.getDeletedLinkCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        summary = resource.getMessage("BS_MOVED_FILE_TOTAL", new Integer(statistics.getMovedFileCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        summary = resource.getMessage("BS_PROPERTIES_UPDATED_ITEM_TOTAL", new Integer(statistics.getPropertiesUpdatedCount()));
        logEvent.message = summary;
        event.fireLogBackupEvent(logEvent);
        event.fireLogInfoEvent(summary);
        
        // Without a report manager only the log lines above are produced.
        if (report == null) {
            return;
        }
        
		try
		{
			
			String backupSetId = this.backupSetId;
			// This local backupSet, read from the profile by id, shadows the inherited field for
			// the rest of the block.
			BackupSet backupSet = projectInfo.getProfile().getBackupSetById(backupSetId);
			
			String backupSetName = backupSet.getName();
			String backupSetType = backupSet.getType();
			// The stored sizes are read when the set's crypto compresses the data.
			boolean useEncryption = !backupSet.getCrypto().isNoCompression();
			String destinationDisplayName = destination.getName();
			String destinationStorageTypeName = destination.getTypeName();
			String destinationPath = destination.getTopDir();
			
			// Each record gets two sizes: the first uses the useEncryption flag and the second
			// always passes false. DEL, MOV and UPD_PERM pass the same single size in both places.
			report.addFileRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, "NEW", statistics.getNewFileCount(),
					statistics.getNewFileSize(useEncryption), statistics.getNewFileSize(false),
					destinationDisplayName, destinationStorageTypeName, destinationPath);
			
			report.addFileRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, "UPD",statistics.getUpdatedFileCount(),
					statistics.getUpdatedFileSize(useEncryption), statistics.getUpdatedFileSize(false),
					destinationDisplayName, destinationStorageTypeName, destinationPath);
			
			report.addFileRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, "DEL",statistics.getDeletedFileCount(),
					statistics.getDeletedFileSize(), statistics.getDeletedFileSize(),
					destinationDisplayName, destinationStorageTypeName, destinationPath);
			
			report.addFileRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, "MOV",statistics.getMovedFileCount(),
					statistics.getMovedFileSize(), statistics.getMovedFileSize(),
					destinationDisplayName, destinationStorageTypeName, destinationPath);

			report.addFileRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, "UPD_PERM",statistics.getUpdatedPermissionCount(),
					statistics.getUpdatedPermissionSize(), statistics.getUpdatedPermissionSize(),
					destinationDisplayName, destinationStorageTypeName, destinationPath);
			
			// The summary record gets getTotalBytes(useEncryption) in both size positions.
			report.addSummaryRecord(backupSetId, backupSetName, backupSetType,
					sourcePath, destinationDisplayName, destinationStorageTypeName, destinationPath,
					statistics.getTotalBytes(useEncryption), statistics.getTotalBytes(useEncryption), "BACKUP");
			
		}
		catch (Exception e)
		{
			// Any failure is printed and swallowed, so the report keeps only the records added
			// before the exception.
			e.printStackTrace();
		}
	}

	
}
