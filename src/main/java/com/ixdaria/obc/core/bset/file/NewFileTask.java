package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.CbfsException;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.util.CleanableTask;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.FileUploadType;
import com.alrero.backup.SequenceCounter;

import java.io.File;

/**
 * New File Task.
 * <p>
 *   This task processes a file present in the local file system. Depending on the previous copy found in the
 *   file index, it updates the permission, uploads a delta, uploads an update or uploads the file or folder as new.
 * </p>
 */
public class NewFileTask extends BaseFileTask implements CleanableTask {
	/**
	 * Reference to FileIndex, to retrieve the file which indicate if a file has a previous copy.
	 */
	private RemoteBDB          fileIndex;
	/**
	 * Lock notified when the task is cleaned up.
	 */
	private CdpQueue taskLock;

	/**
	 * Create an instance of NewFileTask.
	 *
	 * @param aGenerator             the generator that will process the local filesystem
	 * @param backupFile             the file to be processed
	 * @param cloud                  the Cloud database connection object
	 * @param sequenceCounter        the sequence counter in controlling upload sequence
	 * @param aFileIndex             the file index for searching existing files in server
	 * @param tl                     the lock notified in {@link #cleanup()}, may be null
	 */
	public NewFileTask(RequestGenerator aGenerator, BackupFileLocal localFile, CloudBackupFileOps cloud, SequenceCounter sequenceCounter, RemoteBDB aFileIndex, CdpQueue tl) {
		super(aGenerator, localFile, cloud, null, sequenceCounter, null);
		fileIndex       = aFileIndex;
		taskLock = tl;
	}

	/**
	 * Main process which runs the following in sequence:
	 * <ol>
	 *   <li>Check if the shadow file exists, otherwise stop.</li>
	 *   <li>If a previous copy exists:
	 *     1. if both are folders, update the permission and stop
	 *     2. if both are files and the last modified time is unchanged, update the permission and stop
	 *     3. if both are files and a delta is required, generate and upload the delta and stop
	 *     4. otherwise hand the previous copy to a LocalDeleteTask and continue
	 *   </li>
	 *   <li>If the local file is a folder, create it and its missing ancestors.</li>
	 *   <li>Otherwise upload the file as an update if a previous copy exists, or as a new file.</li>
	 * </ol>
	 */
	public void run() {
		// Full path is the backup path used as the index key; file path is the local shadow copy
		// that is read.
		String sPath = localFile.getFullPath();
		String sShadowFile = localFile.getFilePath();
		try {
			File fShadow = new File(sShadowFile);
			// A missing shadow file means nothing to back up, so the task ends silently.
			if (!FileUtil.exists(fShadow)) return;
			
			boolean isFolder = FileUtil.isDirectory2(fShadow);
			BackupFile downloadedFile = fileIndex.findLastFile(sPath);
			boolean exist = downloadedFile != null;
			if (exist) {
				FileEntry shadowEntry = FileUtil.getFileStat(sShadowFile, true);
				boolean isLocalFolder = FileUtil.isDirectory2(shadowEntry);
				boolean isRemoteFolder = downloadedFile.isDir();
				if (isLocalFolder && isRemoteFolder) {
					updatePermission(downloadedFile, shadowEntry);
					return;
				}
				if (!isRemoteFolder && !isLocalFolder) {
					String sCloudPath   = downloadedFile.getFullPath();
					BackupFile expectRemoteFile       = fileIndex.findLastFile(sCloudPath);
					//check if the file is changed or not
					boolean fileChaged = shadowEntry.getLastModified() == expectRemoteFile.getLongLastModified();
					// The flag is true when the timestamps are equal, so a match means the content
					// is unchanged and only the permission may need uploading.
					if (fileChaged) {
						updatePermission(expectRemoteFile, shadowEntry);
						return;
					}
					BackupFileLocal databaseRecord = requestGenerator.getCallback().toLocalFile(shadowEntry, sCloudPath);
					BackupFile referenceFile = null;

					// for type codes 4 and 5 the delta count is taken from the folder entry
					if (expectRemoteFile.getTypeCode() == 4
							|| expectRemoteFile.getTypeCode() == 5
							) {
						referenceFile = fileIndex.findFolder(sCloudPath);
						databaseRecord.setNumOfDeltaMade(referenceFile.getNumOfDeltaMade());
					} else {
						databaseRecord.setNumOfDeltaMade(expectRemoteFile.getNumOfDeltaMade());
					}

					if (expectRemoteFile.isIncDeltaFile() || expectRemoteFile.isLink2IncDelta()) {
						// Reuse the folder entry already looked up for type codes 4 and 5 so the
						// index is searched at most once.
						if (referenceFile == null) {
							referenceFile = fileIndex.findFolder(sCloudPath);
						}

						databaseRecord.setFullBackupJob(referenceFile.getFullBackupJob());
					} else {
						databaseRecord.setFullBackupJob(expectRemoteFile.getFullBackupJob());
					}
					
					databaseRecord.setType(expectRemoteFile.getType());
					databaseRecord.setBackupJob(expectRemoteFile.getBackupJob());
					databaseRecord.setDeltaBlockSize(expectRemoteFile.getDeltaBlockSize());
					databaseRecord.setFullBackupFileSize(expectRemoteFile.getFullBackupFileSize());
					databaseRecord.setCrypto(expectRemoteFile.getCrypto());
					
					
					// Marks the record as belonging to the running job before the delta decision
					// and upload use it.
					databaseRecord.setInBackupJob("Current");
					
					boolean requireGenDelta = requestGenerator.shouldGenerateDelta(databaseRecord);	
					if (requireGenDelta) {
						stats.addDeltaTotal(shadowEntry.length());
						requestGenerator.generateDelta(databaseRecord);
						databaseRecord.setUploadType(FileUploadType.UPDATE_FILE);
						stats.countFile(databaseRecord, true);
						UpdateCloudFileTask uploadTask = new UpdateCloudFileTask(requestGenerator, databaseRecord, requestGenerator.deltaType, cloudFileOps, null, sequenceCounter, null);
						uploadTask.run();
						return;
					}
				}
				// hand the previous copy to a LocalDeleteTask
				BackupFileLocal fileToDelete = new BackupFileLocal(downloadedFile);
				BackupFileTask nft = new LocalDeleteTask(requestGenerator, fileToDelete, cloudFileOps, sequenceCounter, fileIndex, null);
				((LocalDeleteTask) nft).cancel(true);
				nft.run();
			}
			// Reached when the types differ, when no previous copy exists, or when a changed file
			// needs no delta.
			if (isFolder) {
				mkdirs(sShadowFile, sPath);
			} else if (exist) {
				// file with an earlier copy in the file index
				mkdirs(FileUtil.getParentPath(sShadowFile), FileUtil.getParentPath(sPath));
				FileEntry fileEntry = FileUtil.getFileStat(sShadowFile, true);
				BackupFileLocal localFile = requestGenerator.getCallback().toLocalFile(fileEntry, sPath);
				localFile.setUploadType(FileUploadType.UPDATE_FILE);
				stats.countFile(localFile, true);

				localFile.setBackupJob(sourcePath);
				if (localFile.isIncDeltaFile() || localFile.isLink2IncDelta()) {
					// An incremental delta records the folder entry's backup job as its full
					// backup job; the folder must be in the index for this path.
					localFile.setFullBackupJob(fileIndex.findFolder(sPath).getBackupJob());
				}
				localFile.setInBackupJob("Current");
				UpdateCloudFileTask uploadTask = new UpdateCloudFileTask(requestGenerator, localFile, null, cloudFileOps, null, sequenceCounter, null);
				uploadTask.run();
			} else {
				// file
				mkdirs(FileUtil.getParentPath(sShadowFile), FileUtil.getParentPath(sPath));
				FileEntry fileEntry = FileUtil.getFileStat(sShadowFile, true);
				BackupFileLocal localFile = requestGenerator.getCallback().toLocalFile(fileEntry, sPath);
				if (localFile.isDir()) {
					localFile.setUploadType(FileUploadType.NEW_DIRECTORY);
				} else {
					localFile.setUploadType(FileUploadType.NEW_FILE);
				}
				stats.countFile(localFile, true);
				// The result is ignored; the call is made for its effect on the record before
				// upload.
				requestGenerator.shouldGenerateDelta(localFile);
				BaseFileTask uploadTask = new BaseFileTask(requestGenerator, localFile, cloudFileOps, null, sequenceCounter, null);
				uploadTask.run();
			}
		} catch (Exception e) {
			// Any failure is logged both locally and remotely; the task never rethrows, so one
			// file cannot stop the caller.
			String stackTrace = FileException.getTraceString(e);
			String errMsg1 = resource.getMessage("BS_EXTRA_LOCAL_PROCESS_NEW_FILE_ERROR", sPath, stackTrace) ;
			this.event.fireLogLocalErrorEvent(errMsg1);
			this.event.fireLogErrorEvent(errMsg1);
		}
	}

	/**
	 * Create a folder from <code>sRemotePath</code> and all ancestors folders if required.
	 * @param sFilePath local path of the folder
	 * @param sRemotePath path of the folder to be created
	 * @throws CbfsException if the folders cannot be created
	 */
	private void mkdirs(String sFilePath, String sRemotePath) throws CbfsException {
		// Stops the recursion once the path has no parent.
		if (sRemotePath == null) return;
		try {
			BackupFile dir = fileIndex.findLastFile(sRemotePath);
			// An indexed folder needs no upload, so existing ancestors end the climb.
			if (dir != null) return;
			String sParent = FileUtil.getParentPath(sRemotePath);
			// A null parent means the root was reached, which counts as an existing parent.
			boolean olderParentExist = sParent == null;
			if (!olderParentExist) {
				BackupFile parent = fileIndex.findLastFile(sParent);
				olderParentExist = parent != null;
			}
			// Creates missing ancestors first so each folder is uploaded after its parent, for
			// example /a before /a/b.
			if (!olderParentExist) mkdirs(FileUtil.getParentPath(sFilePath), sParent);
			// The entry is always read from the local shadow path.
			FileEntry fileEntry = FileUtil.getFileStat(sFilePath, true);
			BackupFileLocal localFile = requestGenerator.getCallback().toLocalFile(fileEntry, sRemotePath);
			localFile.setUploadType(FileUploadType.NEW_DIRECTORY);
			stats.countFile(localFile, true);

			// upload local folder to cloud
			BaseFileTask uploadTask = new BaseFileTask(requestGenerator, localFile, cloudFileOps, null, sequenceCounter, null);
			uploadTask.run();
		} catch (Exception e) {
			StringBuffer sb = new StringBuffer();
			sb.append("[NewFileTask.mkdirs] Failed to mkdirs, sFilePath='");
			sb.append(sFilePath);
			sb.append("'  sRemotePath='");
			sb.append(sRemotePath);
			sb.append("'");
			// Wraps any failure, including one from a nested ancestor, with both paths so the
			// caller's log shows where the climb stopped.
			throw new CbfsException(sb.toString(), e);
		}
	}

	/**
	 * Uploads a permission change when the permission of the local file differs from the backed-up one.
	 * @param local remote backup file
	 * @param file local backup file
	 */
	private void updatePermission(BackupFile localFile, FileEntry file) {
		// A null permission on the local entry would throw here and end the task through the
		// caller's catch block.
		String newPermission = file.getFilePermission();
		if (newPermission.equals(localFile.getFilePermission()))
			return;
		// The notification copies the backed-up record, so only the permission differs from the
		// stored copy.
		BackupFileLocal notification = new BackupFileLocal(localFile);
		notification.setFilePermission(newPermission);
		notification.setUploadType(FileUploadType.UPDATE_PERMISSION);
		stats.countFile(notification, true);
		UpdatePermissionTask upPerTask = new UpdatePermissionTask(this.requestGenerator, notification, this.cloudFileOps, null, sequenceCounter, null);
		upPerTask.run();
	}

	/**
	 * Notify parent thread upon task finished.
	 */
	public final void cleanup() {
		if (taskLock != null) {
			// The monitor must be held to call notify; a null lock means nobody waits for this
			// task.
			synchronized (taskLock) {
				taskLock.notify();
			}
		}
	}
}
