/*
 * Deletes a backup set's remote directory from a cloud destination, or from each member of a
 * pooled destination, as a Runnable. run attaches a LoggingEventListener so that logger events
 * reach jobLog. For each destination it then opens a CloudManager, walks the tree depth-first
 * deleting files and subdirectories, deletes the root and records the storage size. cancel sets a
 * flag that stops the walk between entries.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;

public final class CfsBackupSetRemover implements Runnable
{
	private BackupSet backupSet;
	private String remoteDir;
	private AbstractDestination destination;
	private RemoverLogger logger;
	private ReportManager removalCallback;
	private ProjectInfo projectInfo;
	/**
	 * Read before each listed entry in deleteRemoteDirectory; once set, the listing stops at the
	 * next entry.
	 */
	private boolean cancelled = false;
	private ReportScheduler jobLog;
	private static ObcRes resource = ProjectInfo.getResource();

	public CfsBackupSetRemover(BackupSet backupSet, String remoteDir, AbstractDestination destination, RemoverLogger logger, ProjectInfo projectInfo, ReportManager removalCallback, ReportScheduler jobLog)
	{
		this.backupSet = backupSet;
		this.remoteDir = remoteDir;
		this.destination = destination;
		this.logger = logger;
		this.removalCallback = removalCallback;
		this.projectInfo = projectInfo;
		this.jobLog = jobLog;
		cancelled = false;
	}

	public final void run()
	{
		LoggingEventListener listener = new LoggingEventListener(jobLog, null, "Utilities");
		try
		{
			logger.addListener(listener);
			try
			{
				// A pooled destination is handled member by member, each with its own access info
				// and CloudManager.
				if(!(destination instanceof PooledDestination))
				{
					IAccessInfo accessInfo = backupSet.getAccessInfo(destination.getId());
					CloudManager cloudManager = projectInfo.getCloudManager(backupSet, accessInfo, destination, logger);

					try
					{
						// Children are removed first, then deleteTreeDefault removes the root
						// directory itself.
						deleteRemoteDirectory(cloudManager, remoteDir);
						cloudManager.deleteTreeDefault(remoteDir);
						removalCallback.addCurrentStorageSize(this.destination);
						logger.dispatchProgress("");
					}
					finally
					{
						// Shut down in finally so that each manager is closed even when a delete
						// throws.
						cloudManager.shutdown2();
					}
				}
				else
				{
					PooledDestination pd = (PooledDestination)destination;
					Iterable<AbstractDestination> ds = pd.getDestinations();
					for(AbstractDestination ad: ds)
					{
						IAccessInfo accessInfo = backupSet.getAccessInfo(ad.getId());
						CloudManager cloudManager = projectInfo.getCloudManager(backupSet, accessInfo, ad, logger);

						try
						{
							deleteRemoteDirectory(cloudManager, remoteDir);
							cloudManager.deleteTreeDefault(remoteDir);
							removalCallback.addCurrentStorageSize(this.destination);
							logger.dispatchProgress("");
						}
						finally
						{
							cloudManager.shutdown2();
						}
					}
				}
			}
			catch(Exception e)
			{
				// One exception ends the whole run, so later pooled members are not visited; the
				// failure is reported as a single error event.
				logger.dispatchError("CfsBackupSetRemover.run", resource.getMessage("CFS_REMOVE_FILE_FAILED",remoteDir, e.getMessage()));
			}
		}
		finally
		{
			// Runs after success or failure, so the end event, the listener removal and the delete
			// tasks always happen.
			logger.dispatchEnd("CfsBackupSetRemover.run", resource.getMessage("CFS_REMOVED_FILES",remoteDir, destination.getName()), "INFO");
			logger.removeListener(listener);
			jobLog.runTasks("delete");
		}
	}

	private void deleteRemoteDirectory(CloudManager cloudManager, String remoteDir)
	{
		logger.dispatchProgress(resource.getMessage("BSET_REMOVER_REMOVE_REMOTE_DIR",remoteDir));

		FolderIterator fileList = cloudManager.listFiles(remoteDir);
		while(fileList.hasNext() && !cancelled)
		{
			FileAttribute fileDetails = (FileAttribute)fileList.next();
			// The child path is parent, separator, then name; subdirectories recurse before their
			// own tree delete, and entries that are neither file nor directory are left in place.
			String fixedFileName = new StringBuffer().append(remoteDir).append(CloudManager.getPathSeparator()).append(fileDetails.getName()).toString();
			if(fileDetails.getFileSystemObjectType().isDirectory())
			{
				deleteRemoteDirectory(cloudManager, fixedFileName);
				cloudManager.deleteTreeDefault(fixedFileName);
			}
			else
			if(fileDetails.getFileSystemObjectType().isFile())
			{
				cloudManager.deleteFile(fixedFileName);
			}
		}
	}

	public final void cancel()
	{
		cancelled = true;
	}
}
