/*
 * Keeps a backup set's file index in a local folder and syncs it with every cloud destination of
 * the set. The constructor pairs each destination ID with a cloud manager in a Dest2Cloud: one
 * pair per member of a pooled destination, otherwise a single pair. downloadBdb fills the local
 * folder from the remote copies and sets bdbFile, which openBdb then opens as cloudDb. The query
 * methods read the "Current" session of cloudDb. shutdown closes cloudDb and, when committing,
 * uploads the index, a profile copy and the logs to each destination, then shuts down every
 * manager.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BackupSetContext;
import com.ixdaria.afc.bfs.BfsConfig;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.cloud.BackupSetIndex;
import com.ixdaria.afc.bfs.cloud.CbfsException;
import com.ixdaria.afc.bfs.cloud.CloudFileSystem;
import com.ixdaria.afc.bfs.cloud.Dest2Cloud;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.CloudFileDeleter;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.PooledDestination;
import com.alrero.backup.CorruptFileCleaner;
import com.alrero.backup.Environment;
import com.alrero.backup.License;
import com.alrero.backup.ModuleUsageOverflowException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * File index that is kept on one or more cloud destinations and cached in a local folder.
 */
public final class CloudFileIndex extends RemoteBDB implements BfsConfig
{
	/**
	 * Ordered destination ID and cloud manager pairs. Loops here walk index i upward and stop when
	 * getCldMgr throws IndexOutOfBoundsException.
	 */
	private Dest2Cloud cloudSet;

	/**
	 * The block database
	 */
	private CorruptFileCleaner cloudDb;

	/**
	 * Event source handed to every cloud manager built in the constructor.
	 */
	private CloudEventSource accessInfo;

	private AbstractDestination dest;

	/**
	 * Set in the finally block of shutdown, so every later shutdown or close returns at once.
	 */
	private volatile boolean closed = false;

	public CloudFileIndex(BackupSet set, String fileServiceID, String projectPath,
						  BackupSetEvent bse, String profileLogin, String profilePassword, CloudEventSource accessInfo)
	{
		super(set, projectPath, bse, profileLogin, profilePassword);
		this.accessInfo = accessInfo;
		dest = set.getDestination(fileServiceID);

		// Both lists are filled in step, so position i in each refers to the same destination.
		ArrayList destIds = new ArrayList(16);
		ArrayList cldManagers = new ArrayList(16);
		long domStartIndex = 0;

		if(dest instanceof PooledDestination)
		{
			PooledDestination prDest = (PooledDestination) dest;
			// Only a pooled destination sets this start index for Dest2Cloud; otherwise it stays
			// 0.
			domStartIndex = prDest.getPrePoolableDestId();

			for(AbstractDestination destination : prDest.getDestinations())
			{
				String destId = destination.getId();

				// Destination IDs must parse as longs, or NumberFormatException escapes the
				// constructor.
				Long destID = new Long(Long.parseLong(destId));

				//Get CloudAccessInfo for destination
				IAccessInfo info = set.getAccessInfo(destId);

				CloudManager cm = projectInfo.getCloudManager(set, info, destination, accessInfo, projectPath);

				destIds.add(destID)	;
				cldManagers.add(cm);
			}
		}
		else
		{
			//Get CloudAccessInfo for destination
			IAccessInfo info = set.getAccessInfo(fileServiceID);

			CloudManager cm = projectInfo.getCloudManager(set,
														  info,
														  dest,
														  accessInfo,
														  projectPath);

			Long destID = new Long(Long.parseLong(fileServiceID));

			destIds.add(destID)	;
			cldManagers.add(cm);
		}

		cloudSet = new Dest2Cloud(destIds, cldManagers, domStartIndex);
	}

	/**
	 * <p>Utility method to open this data-structure.</p>
	 *
	 * @throws Throwable Thrown when there is an error opening this data structure.
	 */
	public void open() throws Throwable
	{
		try
		{
			// If opening fails, shutdown(false) closes without uploading the local index, removes
			// the listener and shuts down the managers, then the original error is rethrown.
			super.open();
		}
		catch(Throwable t)
		{
			shutdown(false);
			throw t;
		}
	}

	public CloudEventSource getAccessInfo()
	{
		return accessInfo;
	}

    public AbstractDestination getDestination()
    {
        return dest;
    }

    /**
	 * Get the cloud type.
	 */
	public String getCloudType()
	{
		String cloudType = null;

		if(dest instanceof PooledDestination)
		{
			cloudType = CloudType.Pooled.name();
		}
		else
		{
			// A non-pooled set holds exactly one pair, so index 0 is its only destination.
			int destInd = 0;
			String destId = Long.toString(cloudSet.getDestID(destInd));
			AbstractDestination dest = backupSet.getDestination(destId);
			cloudType = dest.getTypeName();
		}
		return cloudType;
	}

	/**
	 *  download tree info from cloud.
	 */

	protected void downloadBdb() throws CloudException, InterruptedException
	{
		String localPathOs = getLocalIndexPath();

		bdbFile = new File(localPathOs);
		boolean remoteIndex = false;

		// Runs once per cloud manager and ends only when getCldMgr throws
		// IndexOutOfBoundsException.
		for(int i = 0; ; ++i)
		{
			CloudManager cloudManager = null;

			try
			{
				cloudManager = cloudSet.getCldMgr(i);
			}
			catch(IndexOutOfBoundsException e)
			{
				break;
			}

			// Moving stray index files into the blocks folder first lets the listing below see
			// them.
			copyIndexFiles(cloudManager);
			// OR-ed across destinations, so one destination holding an index is enough to keep the
			// local folder.
			remoteIndex |= cloudManager.listFiles(getRemoteIndexPath(cloudManager)).hasNext();

			cloudManager.mirrorDirWithOptions(getRemoteIndexPath(cloudManager), true, true, localPathOs, false, true);
		}

		// A destination that holds no index (its data deleted, or never backed up) has no local
		// copy either: what stands in the local folder is not its index.
		if(!remoteIndex)
		{
			FileUtil.clearDir(bdbFile, true);
		}
	}

	/**
	 * Open the bdb file
	 */
	protected void openBdb() throws CbfsException
	{
		String accountId = backupSet.getID();

		String setName = backupSet.getName();

		// Opens the folder that downloadBdb set in bdbFile, read-write, over all destinations in
		// cloudSet.
		cloudDb = new CorruptFileCleaner(accountId, setName, bdbFile, "rw", backupSetEvent,
										 cloudSet, null);
	}

	/**
	 * Get the bdb file for restore/backup
	 *
	 * @return InputStream The file stream
	 */
	protected InputStream openBdbStream()
	{
		// Always throws, because the cloud index is read through cloudDb and not as a stream.
		throw new RuntimeException("[RemoteBDB.cloud.getIndexAsStream] This should never been called");
	}

	/**
	 * Rebuild the bdb file
	 *
	 * @throws FileException When the index file cannot be corrected
	 */
	protected void rebuildBdb() throws FileException
	{
		try
		{
			// The three calls must run in this order; an IOException from any of them becomes a
			// FileException naming cloudDb.
			cloudDb.prepareRebuild();
			CorruptFileCleaner.rebuildIndexes();
			cloudDb.completeRebuild();
		}
		catch(IOException ioe)
		{
			String msg = new StringBuffer("[RemoteBDB.cloud.rebuild] Failed to correct index file ").append(cloudDb.toString()).toString();
			throw new FileException(msg, ioe);
		}
	}

	/**
	 * @param restoreEvent
	 * @param restoreListener
	 * @param iType
	 * @return BackupSetContext The file system handler for cloud
	 */
	protected BackupSetContext createFileSystem(GeneralEvent restoreEvent,
												Iterator restoreListener, String iType)
	{
		String accountId = backupSet.getID();

		String setName = backupSet.getName();

		boolean local = false;

		// The returned handler always works on the "Current" session, in non-local mode.
		return new CloudFileDeleter(setName, accountId, "Current", local,
									restoreEvent, cloudDb, restoreListener, iType, projectInfo, profileLogin, profilePassword, backupSetEvent);
	}

	/**
	 * The entries under dirPath as the change detection compares them with the local files: one a
	 * path, the newest that is not a checksum (a delta stands for its full file).
	 */
	public Iterator<BackupFile> iterateFiles(String dirPath)
	{
		ArrayList<BackupFile> files = new ArrayList<BackupFile>();
		for (BackupFileIterator<BackupFile> it = cloudDb.listDirectory("Current", dirPath); it.hasNext();)
		{
			BackupFile bf = it.nextFile();
			// Only neighbouring entries with the same full path merge, and the later one wins. For
			// A, A's checksum file, A again, B, the checksum is skipped, the second A replaces the
			// first, and the result is the second A followed by B.
			int last = files.size() - 1;
			if (bf.isChecksumPairFile())
				continue;
			if (last >= 0 && files.get(last).getFullPath().equals(bf.getFullPath()))
				files.set(last, bf);
			else
				files.add(bf);
		}
		return files.iterator();
	}

	public BackupFileIterator<BackupFile> getBackupFiles(String dirPath)
	{
		return cloudDb.getBackupFiles("Current", dirPath);
	}

	/**
	 * Retrieve the target's details from database if the file is a symlink
	 *
	 * @param file BackupFile
	 * @return BackupFile
	 */
	public BackupFile getTargetBackupFile(BackupFile file)
	{
		String targetPath = file.getTarget();
		// Looks up the entry stored under the symlink's target path.
		return cloudDb.getBackupFile(targetPath);
	}

	/**
	 * Utility method to check if the bdb is empty.
	 *
	 * @return boolean True to indicate that the bdb is empty, false otherwise.
	 * @throws UnexpectedExpt When the cloud index cannot be checked
	 */
	public boolean isEmpty() throws UnexpectedExpt
	{
		try
		{
			// A CbfsException here becomes an UnexpectedExpt, prefixed with a tag only when
			// isPrintOut is on.
			return cloudDb.isEmpty("Current", "");
		}
		catch(CbfsException e)
		{
			String tag = RemoteBDB.isPrintOut() ? "[RemoteBDB.cloud.isEmpty] " : "";
			String msg = new StringBuffer(tag).append(resource.getMessage("REMOTEBDB_DETERMINE_CLOUD_FILE_FAILED", cloudDb.toString())).toString();

			throw new UnexpectedExpt(msg, e);
		}
	}

	protected Iterator listAll(String sessionName)
	{
		try
		{
			return cloudDb.listAll(sessionName, (NameFilter) null);
		}
		catch(CbfsException e)
		{
			String tag = RemoteBDB.isPrintOut() ? "[RemoteBDB.cloud.listAll] " : "";
			String msg = new StringBuffer(tag).append(resource.getMessage("REMOTEBDB_LIST_ALL_FILES_FAILED", sessionName, cloudDb.toString())).toString();
			// The IOException keeps the CbfsException as its cause and leaves through sneakyThrow,
			// so callers get a checked IOException that the signature does not declare.
			IOException ee = new IOException(msg);
			ee.initCause(e);
			throw sneakyThrow(ee);
		}
	}

	public void close()
	{
		// Closing always commits, so the index is uploaded to every destination.
		shutdown(true);
	}

	/**
	 * <p>Invoked when this data-structure should release its resources because backup job is
	 * finished.</p>
	 */
	public synchronized void shutdown(boolean isCommitIndex)
	{
		// Synchronized together with the closed flag, so commit and upload happen at most once per
		// instance.
		if(closed) return;

		try
		{
			// cloudDb is still null when opening failed before openBdb ran.
			if(cloudDb != null) cloudDb.close(isCommitIndex);

			// upload the index files and profile xml to the destination
			if(isCommitIndex)
			{
				String errMsg;
				String tag = RemoteBDB.isPrintOut() ? "[RemoteBDB.cloud.uploadIndexFile] " : "";

				// For each destination, the index upload, the profile save and the log sync each
				// catch their own failures. They log the failure and go on, so one bad step skips
				// nothing after it.
				for(int i = 0; ; ++i)
				{
					CloudManager cloudManager = null;

					try
					{
						cloudManager = cloudSet.getCldMgr(i);
					}
					catch(IndexOutOfBoundsException e)
					{
						break;
					}

					long destId = cloudSet.getDestID(i);

					AbstractDestination dest = backupSet.getDestination(Long.toString(destId));

					String destName = dest.getName();

					String cloudPathOs = getRemoteIndexPath(cloudManager);

					String localPathOs = getLocalIndexPath();

					try
					{
						// The remote index folder is created before mirroring the local index into
						// it.
						if(!cloudManager.exists2(cloudPathOs))
						{
							cloudManager.mkdirs(cloudPathOs);
						}

						String msgStart = resource.getMessage("START_MIRROR_INDEX_FILES_TO_DEST", destName, localPathOs, cloudPathOs);

						BackupLogEvent logEvent = new BackupLogEvent();
						logEvent.message = msgStart;
						logEvent.fullPath = "";
						logEvent.status = -1;
						backupSetEvent.fireLogBackupEvent(logEvent);
						backupSetEvent.fireLogInfoEvent(msgStart);

						cloudManager.mirrorDir(localPathOs, cloudPathOs, true, true, false);
					}
					catch(Throwable t)
					{
						errMsg = new StringBuffer(tag).append(resource.getMessage("REMOTEBDB_UPLOAD_CACHED_INDEX_FILE_FAILED", localPathOs, cloudPathOs, cloudManager.toString())).toString();
						BackupLogEvent logEvent = new BackupLogEvent();
						logEvent.message = errMsg;
						logEvent.fullPath = "";
						logEvent.status = -1;
						backupSetEvent.fireLogBackupEvent(logEvent);
						backupSetEvent.fireLogInfoEvent(errMsg);
					}

					// save profile if not in trial mode
					if(ProjectInfo.getConstant().isRemoteSyncEnabled())
					{
						// The profile name is the profile name plus the current date in the form
						// -yyyy-MM-dd and ".xml". The ".cgz" suffix is added only after the folder
						// is made.
						String profilePathOs = cloudManager.resolvePath(CloudFileSystem.getSettingsName(), Environment.getProfileName() + LogUtil.format(new Date(), "-yyyy-MM-dd") + ".xml");
						String profileDirOs = FileUtil.getParentPath(profilePathOs);

						try
						{
							License license;
							try
							{
								// A ModuleUsageOverflowException still carries the license, so the
								// trial check can go on.
								license = projectInfo.getLicenseManager().getLicense(false);
							}
							catch(ModuleUsageOverflowException m)
							{
								license = m.getLicense();
							}

							// Trial licenses never upload the profile.
							if(!license.isTrialMode())
							{
								String msgStart = resource.getMessage("START_SAVE_PROFILE_TO_DEST",
										destName, profilePathOs);
								BackupLogEvent logEvent = new BackupLogEvent();
								logEvent.message = msgStart;
								logEvent.fullPath = "";
								logEvent.status = -1;

								backupSetEvent.fireLogBackupEvent(logEvent);
								backupSetEvent.fireLogInfoEvent(msgStart);

								if(!cloudManager.exists2(profileDirOs))
								{
									cloudManager.mkdirs(profileDirOs);
								}
		
								profilePathOs += ".cgz";

								OutputStream os = cloudManager.getOutputStreamWithOptions(profilePathOs, true, true, license.getVendorName());
		
								try
								{
									projectInfo.getProfile().saveSettings(os);
								}
								finally
								{
									// The stream is closed even when saveSettings throws.
									os.close();
								}
							}
						}
						catch(Throwable t)
						{
							errMsg = new StringBuffer(tag).append(resource.getMessage("REMOTEBDB_SAVE_PROFILE_FAILED", profilePathOs, cloudManager.toString())).append(t.getMessage()).toString();
							BackupLogEvent logEvent = new BackupLogEvent();
							logEvent.message = errMsg;
							logEvent.fullPath = "";
							logEvent.status = -1;
							backupSetEvent.fireLogBackupEvent(logEvent);
							backupSetEvent.fireLogInfoEvent(errMsg);
						}
					}

					// upload log
					File logDir = new File(projectInfo.getLogHome()
										   , backupSet.getID());
					String logDirPathOs  = logDir.getPath();
					String logSetPathOs  = CloudFileSystem.getLogPath(backupSet.getID());
					String cloudLogPathOs  = cloudManager.resolvePath(null, logSetPathOs);

					// A stopped job or disabled remote sync skips the log upload, but the skip is
					// still logged.
					if(stopped || !ProjectInfo.getConstant().isRemoteSyncEnabled())
					{
						String msgStart = resource.getMessage("SKIP_SYNC_LOG_FILES_TO_DEST", destName, logDirPathOs, cloudLogPathOs);
						BackupLogEvent logEvent = new BackupLogEvent();
						logEvent.message = msgStart;
						logEvent.fullPath = "";
						logEvent.status = -1;
						backupSetEvent.fireLogBackupEvent(logEvent);
						backupSetEvent.fireLogInfoEvent(msgStart);
					}
					else
					{
						try
						{
							String msgStart = resource.getMessage("START_SYNC_LOG_FILES_TO_DEST", destName, logDirPathOs, cloudLogPathOs);
							BackupLogEvent logEvent = new BackupLogEvent();
							logEvent.message = msgStart;
							logEvent.fullPath = "";
							logEvent.status = -1;
							backupSetEvent.fireLogBackupEvent(logEvent);
							backupSetEvent.fireLogInfoEvent(msgStart);

							cloudManager.mirrorDir(logDirPathOs, cloudLogPathOs, true, true, true);
						}
						catch(Throwable t2)
						{
							errMsg = new StringBuffer(tag).append(resource.getMessage("REMOTEBDB_SYNC_LOG_FILES_FAILED", logDirPathOs, cloudLogPathOs, cloudManager.toString())).append(t2.getMessage()).toString();
							BackupLogEvent logEvent = new BackupLogEvent();
							logEvent.message = errMsg;
							logEvent.fullPath = "";
							logEvent.status = -1;
							backupSetEvent.fireLogBackupEvent(logEvent);
							backupSetEvent.fireLogInfoEvent(errMsg);
						}
					}
				}
			}
		}
		finally
		{
			// Runs even if the commit steps throw: the listener is removed, the instance is marked
			// closed and every manager is shut down.
			eventSource.removeListener(listener);

			closed = true;

			// shut down all cloud managers
			for(int i = 0; cloudSet != null; ++i)
			{
				CloudManager cloudManager = null ;

				try
				{
					// The cloudSet null check in the loop guard stops this loop when no pairs were
					// ever built.
					cloudManager = cloudSet.getCldMgr(i);
				}
				catch(IndexOutOfBoundsException e)
				{
					break;
				}

				cloudManager.shutdown2();
			}
		}
	}

	public String getRemoteIndexPath(CloudManager cloudManager)
	{
		// The remote index folder is the set's blocks path, resolved by the given manager into its
		// own location.
		String cloudPathIs  = BackupSetIndex.blocksPathOf(backupSet.getID());

		cloudPathIs = cloudManager.resolvePath(null, cloudPathIs);

		return cloudPathIs;
	}

	/**
	 * Does nothing when the blocks folder already exists. Otherwise it creates that folder and
	 * moves into it every plain file under the set's files path whose name starts with "index".
	 * Folders are left in place.
	 */
	private void copyIndexFiles(CloudManager cloudManager) throws CloudException
	{
		String cloudPathIs = getRemoteIndexPath(cloudManager);

		if(cloudManager.exists2(cloudPathIs))
		{
			return;
		}

		cloudManager.mkdirs(cloudPathIs);

		String cloudPathOs = cloudManager.resolvePath(null,
				BackupSetIndex.filesPathOf(backupSet.getID()));

		FolderIterator fi = cloudManager.listFiles(cloudPathOs);

		while(fi.hasNext())
		{
			FileAttribute fa = (FileAttribute) fi.next();

			if(fa.getFileSystemObjectType() == FileType.FILE)
			{
				String fileName = fa.getName();

				if(fileName.startsWith("index"))
				{
					cloudManager.renameTo(cloudPathOs, fileName, cloudPathIs, fileName);
				}
			}
		}
	}

	public Dest2Cloud getCloudSet()
	{
		return cloudSet;
	}

	public CorruptFileCleaner getCloudDb()
	{
		return cloudDb;
	}

	private String getLocalIndexPath()
	{
		// The local index folder is the "index" child of bdbDir.
		String localFileOs = bdbDir.getAbsolutePath();
		return indexPathOf(localFileOs);
	}

	public static String getIndexFolder(BackupSet set, AbstractDestination destination)
	{
		// Builds the same "index" child under the set's temp folder for the destination, found
		// through the set's working directory and ID, so it can be computed without an instance.
		String localFileOs = set.getRelativeTempFolder(destination, new File(set.getWorkingDir(), set.getID()).getAbsolutePath());
		return indexPathOf(localFileOs);
	}

	private static String indexPathOf(String fileName)
	{
		File file = new File(fileName, "index");
		return file.getAbsolutePath();
	}

	public String toString()
	{
		return new StringBuffer("Cloud{dest2Cloud=").append(cloudSet).append(", cldbsc=").append(cloudDb).append('}').toString();
	}

	/**
	 * Throws the given exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// Generics erase the cast, so any Throwable escapes unchecked. The return type lets
		// callers write "throw sneakyThrow(e)" where a statement must end in a throw.
		throw (T) thrown;
	}
}
