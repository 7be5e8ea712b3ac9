/*
 * Gives the restore selection for file backup sets. The root path comes from the backup set's own
 * path, and loadChildren collects the entries beneath a parent through
 * RestoreFileUtil.collectRestoreFiles, passing the parent's full path, virtual path, target
 * canonical path and in-backup-job value.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BfsException;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.io.lfs.LfsException;
import com.alrero.backup.RestoreFileUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * The restore selection of file.
 */
public final class FileRestoreSet extends RestoreSet
{
	public FileRestoreSet(com.ixdaria.obc.core.ProjectInfo projectInfo, com.ixdaria.obc.core.rset.file.SetDescriptor backupSetInfo, String destinationId)
	{
		super(projectInfo, backupSetInfo, destinationId);
	}

	protected final String getRootPath()
	{
		return getBackupSetInfo().getPath();
	}

	/**
	 * backupJob is the inherited job field; it is passed unchanged and also picks the "ALL"
	 * argument below when it is empty.
	 */
	protected final void loadChildren(List<RestoreFile> restoreFiles, RestoreFile parent, String customParam) throws BfsException, LfsException, UnsupportedEncodingException, InterruptedException
	{
		String fsoTarCanPath = parent.getFileSystemObjectTargetCanonicalPath();
		String inBackupJob = parent.getInBackupJob();
		// an empty backup job selects all jobs
		RestoreFileUtil.collectRestoreFiles(this, restoreFiles, parent.getFullPath(), parent.getVirtualPath(), backupJob, 0, -1, customParam, null, fsoTarCanPath, backupJob.equals("") ? "ALL" : "", inBackupJob);
	}
}
