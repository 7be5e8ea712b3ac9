package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;
import com.ixdaria.afc.io.RestoreOutputStream;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.ani.util.UtilException;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.profile.ProfileHolder;
import com.ixdaria.obc.core.profile.ProfileMarker;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.alrero.backup.AppletMode;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.ConfirmOption;
import com.alrero.backup.Environment;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.RestoreException;
import com.alrero.backup.SystemStateBackupHandler;
import com.alrero.backup.VolumeFile;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * <b> Helper class to restore a single {@link DownloadFileSet}. </b>
 */

public class RestoreFileSet implements RestoreFileConstants
{
	/**
	 * Download option.
	 */
	protected RestoreOption option;

	/** The file set to restore. */
	protected DownloadFileSet fileSet;

	/**
	 * Local file object, which represents the file to be restored to the local machine.
	 * If other path is provided by the user other than original path, then this file object
	 * may have user specified path.
	 */
	protected File localFile;

	private File tmpFile;

	/**
	 * The selected file or dir name.
	 */
	protected String name;

	/** Cached profile of the current file set. */
	protected ProfileHolder profileCache;

	// --- protected local --------------------------
	/**
	 * An ArrayList of delta files.
	 */
	protected ArrayList<RestoreFile> deltaFiles = new ArrayList<RestoreFile>();

	private BlockDB nameDb;
	private BlockDB pathDb;

	private String backupJob = "";
	private String fileName;

	public RestoreFileSet(RestoreOption pOption, DownloadFileSet pFileSet, File pLocalFile,
	                      String pName)
	{
		this(pOption, pFileSet, pLocalFile, pName, null, null);
	}

	public RestoreFileSet(RestoreOption pOption, DownloadFileSet pFileSet, File pLocalFile,
	                      String pName, BlockDB pNameDb, BlockDB pPathDb)
	{
		option = pOption;
		fileSet = pFileSet;
		localFile = pLocalFile;
		name = pName;
		nameDb = pNameDb;

		pathDb = pPathDb;

		// A null file set leaves backupJob empty and fileName null.
		if (fileSet != null)
		{
			backupJob = fileSet.getBackupJob();
			fileName = fileSet.getName();
		}
	}

	public static File resolveFile(String sRestoreFileName, String sRestoreToDir,
	                               String sRestoreSelected)
	{
		String sDestPath = resolvePath(sRestoreFileName, sRestoreSelected);
		return new File(sDestPath);
	}

	/**
	 * Returns the proper relocation path of the restore file.
	 * @param sRestoreFileName Path of the restore file.
	 * @param sRestoreToDir Path of the dir that the file will be restored to.
	 * @return The proper relocation path of the restore file.
	 */
	public static String resolvePath(String sRestoreFileName, String sRestoreToDir)
	{
		String sRestoreSelected = "";

		DebugLog.debug("Restoring  sSelectFromDir", sRestoreSelected);

		if (File.separator.equals("\\") && (sRestoreFileName.indexOf("/") != -1))
		{
			sRestoreFileName = StringUtil.replace(sRestoreFileName, "/", "\\");
			sRestoreSelected = StringUtil.replace(sRestoreSelected, "/", "\\");

			DebugLog.debug("SystemInfo.IS_WINDOWS && (sRestoreFileName.indexOf(/) != -1)", "");
			DebugLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			DebugLog.debug("Restoring  sRestoreSelected", sRestoreSelected);
		}

		if ("".equals(sRestoreToDir))
		{
			DebugLog.debug("\"\".equals(sRestoreSelected) && \"\".equals(fRestoreToDir.getPath()", "");
			return sRestoreFileName;
		}

		// sRestoreSelected is empty and sRestoreToDir is not
		if ("".equals(sRestoreSelected) && !"".equals(sRestoreToDir))
		{
			// Replace ":" with "_" for restore file name on windows
			if (Environment.IS_WINDOWS)
			{
				sRestoreFileName = StringUtil.replace(sRestoreFileName, ":", "_");
				if (sRestoreFileName.endsWith("\\"))
				{
					sRestoreFileName = sRestoreFileName.substring(0, sRestoreFileName.length() - 1);
				}
			}

			if (sRestoreFileName.startsWith("/") || sRestoreFileName.startsWith("\\"))
			{
				sRestoreFileName = sRestoreFileName.substring(1);
			}

			DebugLog.debug("\"\".equals(sRestoreSelected) && !\"\".equals(fRestoreToDir.getPath()", "");
			DebugLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			DebugLog.debug("Restoring  sRestoreSelected", sRestoreSelected);
			return appendToDir(sRestoreToDir, sRestoreFileName);
		}
		else if (!sRestoreFileName.startsWith(sRestoreSelected))
		{
			// Replace ":" with "_" for restore file name on windows
			if (Environment.IS_WINDOWS)
			{
				sRestoreFileName = StringUtil.replace(sRestoreFileName, ":", "_");
			}

			if (sRestoreFileName.startsWith("/") || sRestoreFileName.startsWith("\\"))
			{
				sRestoreFileName = sRestoreFileName.substring(1);
			}

			DebugLog.debug("!sRestoreFileName.startsWith(sRestoreSelected)", "");
			DebugLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			DebugLog.debug("Restoring  sRestoreSelected", sRestoreSelected);
			return appendToDir(sRestoreToDir, sRestoreFileName);
		}
		else if (sRestoreFileName.equals(sRestoreSelected))
		{
			DebugLog.debug("sRestoreFileName.equals(sRestoreSelected)", "");
			DebugLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			DebugLog.debug("Restoring  sRestoreSelected", sRestoreSelected);
			return appendToDir(sRestoreToDir, FileUtil.normalizePath(sRestoreSelected));
		}
		else
		{
			String sRelativePath = sRestoreFileName.substring(sRestoreSelected.length());

			if (sRelativePath.startsWith("/") || sRelativePath.startsWith("\\"))
			{
				sRelativePath = sRelativePath.substring(1);
			}
			DebugLog.debug("sRelativePath.startsWith(/) || sRelativePath.startsWith(\\)", "");
			DebugLog.debug("Restoring  sRestoreFileName", sRestoreFileName);
			DebugLog.debug("Restoring  sRestoreSelected", sRestoreSelected);

			return appendToDir(sRestoreToDir, sRelativePath);
		}

	}

	/**
	 * Joins a relative path onto the restore directory, refusing any ".." segment so the result
	 * cannot climb above sRestoreToDir. On Windows both "/" and "\" count as separators; elsewhere
	 * only "/". For example, "a/../b" throws IllegalArgumentException, while "a/..b" passes
	 * because "..b" is not a ".." segment.
	 */
	private static String appendToDir(String sRestoreToDir, String sRelativePath)
	{
		String sSeparators = File.separatorChar == '\\' ? "[/\\\\]" : "/";
		for (String sSegment : sRelativePath.split(sSeparators))
		{
			if ("..".equals(sSegment))
			{
				throw new IllegalArgumentException("[RestoreFileSet.resolvePath] Path leaves the restore directory: " + sRelativePath);
			}
		}
		// Empty segments, such as those from "a//b", are not rejected here and stay in the joined
		// path unchanged.
		return sRestoreToDir + File.separator + sRelativePath;
	}

	// ------------------------------------------------------------------------
	// --- restore: core code restore process ----
	// ------------------------------------------------------------------------

	/**
	 * Restores this file by restoring files from restore job files.
	 */
	@SneakyThrows
	public final void restore()
	{
		if (!fileSet.isDirectory())
		{
			preRestore();
			restoreByType();

			if (PostRestoreMySQLTask.needsMySQLRestore(option, fileSet))
			{
				postRestoreMySQL();
			}
		}
		else if (PostRestoreExchangeTask.isDatabaseSet(option, fileSet))
		{
			postRestoreExchange();
		}
		else if (PostRestoreMSSQLTask.needsDatabaseRestore(option, fileSet))
		{
			postRestoreMSSQL();
		}
		else if (PostRestoreFileTask.isRestorable(option, fileSet))
		{
			postRestore();
		}
		else
		{
			preRestore();
			restoreByType();
		}
	}

	/**
	 * Creates the task that restores the given file.
	 * @param rSelectedFile selected RestoreFile.
	 * @param pLocalFile The local file used for downloading file.
	 * @param pTmpFile The cached restore file used to merge delta.
	 * @param pName The name of the file.
	 * @param pSystemStateBackup Passed on to the created task.
	 * @return A FileRestorer.
	 */
	public FileRestorer newRestoreJob(RestoreFile rSelectedFile, File pLocalFile, File pTmpFile, String pName, boolean pSystemStateBackup)
	{
		return new FileRestorer(option, rSelectedFile, this, pLocalFile, pTmpFile, pName, pSystemStateBackup);
	}

	@SneakyThrows
	protected void preRestore()
	{
		if (pathDb == null)
		{
			return;
		}

		try
		{
			// Record every existing path below the local file
			FolderIterator iter = FolderIterator.open(localFile.getAbsolutePath());
			try
			{
				while (iter.hasNext())
				{
					String sCurrentName = (String)iter.next();

					IBptree$SimpleKey key   = new IBptree$SimpleKey(FileUtil.normalizePath(sCurrentName));
					IBptree$SimpleValue val = new IBptree$SimpleValue("");

					pathDb.insert(key, val);
				}
			}
			finally
			{
				iter.close();
			}
		}
		catch (Throwable e)
		{
			IOException exp = new IOException("[RestoreFileSet.preRestore] Unexpected error. " + e.getMessage());
			exp.initCause(e);
			throw exp;
		}
	}


	@SneakyThrows
	protected void postRestore()
	{
		try
		{
			PostRestoreFileTask task =
			  new PostRestoreFileTask(option, fileSet, name, localFile, pathDb);
			option.taskQueue.submit(task, "[PostRestoreFileTask] " + name);
		}
		catch (Throwable e)
		{
			IOException exp = new IOException("[RestoreFileSet.postRestore] Unexpected error. " + e.getMessage());
			exp.initCause(e);
			throw exp;
		}
	}

	private void postRestoreExchange() throws IOException
	{
		try
		{
			PostRestoreExchangeTask task =
			  new PostRestoreExchangeTask(option, fileSet, name, localFile);
			option.taskQueue.submit(task, "[postRestoreExchange] " + name);
		}
		catch (Throwable e)
		{
			IOException exp = new IOException("[postRestoreExchange.postRestore] Unexpected error. " + e.getMessage());
			exp.initCause(e);
			throw exp;
		}
	}

	private void postRestoreMySQL() throws IOException
	{
		try
		{
			PostRestoreMySQLTask task =
			  new PostRestoreMySQLTask(option, fileSet, name, localFile);
			option.taskQueue.submit(task, "[PostRestoreMSSQLTask] " + name);
		}
		catch (Throwable e)
		{
			IOException exp = new IOException("[PostRestoreMSSQLTask.postRestore] Unexpected error. " + e.getMessage());
			exp.initCause(e);
			throw exp;
		}
	}

	private void postRestoreMSSQL() throws IOException
	{
		try
		{
			PostRestoreMSSQLTask task =
			  new PostRestoreMSSQLTask(option, fileSet, name, localFile);
			option.taskQueue.submit(task, "[PostRestoreMSSQLTask] " + name);
		}
		catch (Throwable e)
		{
			IOException exp = new IOException("[PostRestoreMSSQLTask.postRestore] Unexpected error. " + e.getMessage());
			exp.initCause(e);
			throw exp;
		}
	}

	/**
	 * Creates the directory on the local machine when needed.
	 * @param rFirst a RestoreFile.
	 */
	protected void createDir(RestoreFile rFirst)
	{
		option.statusListener.info(option.resource.getMessage("RESTORE_MGR_CREATE_DIR", localFile.getAbsolutePath()));
		option.statusListener.updateStatus(option.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", option.resource.getMessage(option.restoreFileKey)), getSourceName(), 0);

		FileUtil.makeDirectories(localFile, true);

		// The backup's last-modified string must parse as a long, or a NumberFormatException is
		// thrown.
		FileUtil.setLastModified(localFile, Long.parseLong(rFirst.getLastModified()));
	}

	/**
	 * Checking if the directory already exists on the local machine.
	 * @param rFirst a RestoreFile.
	 * @return True if the directory already exists.
	 */
	protected boolean dirExists(RestoreFile rFirst)
	{
		return FileUtil.exists(localFile);
	}

	/**
	 * Opens a stream to output data.
	 * @return The output stream to be used for output file content data.
	 */
	public OutputStream openOutputStream() throws IOException
	{
		// Without delta files the data is written to a temporary file
		// next to the local file.
	    if (deltaFiles.size() == 0)
	    {
			File parentDir = localFile.getParentFile();
			String sName = localFile.getName();
			CRC32 crc = new CRC32();
			crc.update(sName.getBytes());
			String sCRC = Long.toHexString(crc.getValue());

			String sTemp = "_restore_" + sCRC + ".tmp";
			tmpFile = new File(parentDir, sTemp);
			return RestoreOutputStream.open(tmpFile.getAbsolutePath());
		}
		else
		{
			return RestoreOutputStream.open(localFile.getAbsolutePath());
		}
	}

	/**
	 * Restores the file set according to its type.
	 */
	@SneakyThrows
	private void restoreByType()
	{
		// Removes the local file's name from the parent folder's pre-scan names, if it is present,
		// before restoring, so a restored item is not deleted as extra.
		if (nameDb != null)
		{
			IBptree$SimpleKey key   = new IBptree$SimpleKey(FileUtil.normalizePath(localFile.getName()));
			IBptree$SimpleValue val = (IBptree$SimpleValue)nameDb.getFirst(key);

			if (val != null)
			{
				nameDb.delete(key);
			}
		}

		byte iType = fileSet.getFileSystemObjectType();

		if (BackupSetActions.isLink(iType) == true)
		{
			restoreLink(fileSet, option.restoreSet, localFile, getSourceName());
		}
		else if ("T".equals(fileSet.getType()))
		{
			restoreDirs();
		}
		else
		{
			restoreFile();
		}
	}

	/**
	 * Restores a link, or skips it when the link type is not supported here.
	 */
	private void restoreLink(DownloadFileSet set, RestoreSet restoreSet, File file, String sourceName) throws Exception
	{
		try
		{
			// In applet mode links are never created. The link is reported as skipped, with -1 for
			// status and progress.
			if (AppletMode.ENABLED)
			{
				String sMessage = option.resource.getMessage("APPLET_RESTORE_SKIP_LINK_MSG", sourceName);
				option.statusListener.warn(sMessage);
				option.statusListener.updateStatus(sMessage, "", -1);
				option.statusListener.updateProgress(new Long(-1L), new Long(-1L), new Long(-1L));
				return;
			}

			byte iType = set.getFileSystemObjectType();
			boolean fInvalidPlatform;
			// Each link type is allowed only where the matching Environment flag permits it. Types
			// 17 and 18 need Windows and are refused on the older Windows versions listed. Any
			// type not listed is always refused.
			if (iType == 16)
			{
				fInvalidPlatform = !Environment.LINK_TYPE_16_SUPPORTED;
			}
			else if (iType == 17 || iType == 18)
			{
				fInvalidPlatform = !Environment.IS_WINDOWS || Environment.IS_WINDOWS_NT || Environment.IS_WINDOWS_2000
				                   || Environment.IS_WINDOWS_XP || Environment.IS_WINDOWS_2003 || Environment.IS_WINDOWS_ME;
			}
			else if (iType == 49 || iType == 50)
			{
				fInvalidPlatform = !Environment.LINK_TYPE_49_SUPPORTED;
			}
			else if (iType == 34 || iType == 33)
			{
				fInvalidPlatform = !Environment.LINK_TYPE_33_SUPPORTED;
			}
			else
			{
				fInvalidPlatform = true;
			}

			if (fInvalidPlatform)
			{
				String sMessage = option.resource.getMessage("LINK_INVALID_PLATFORM_MSG", sourceName);
				option.statusListener.info(sMessage);
				option.statusListener.updateStatus(sMessage, "", -1);
				option.statusListener.updateProgress(new Long(-1L), new Long(-1L), new Long(-1L));
				return;
			}

			set.getFilePermission();

			// Types 49 and 34 replace any existing entry and are created directly. Other link
			// types first get their parent directory and are then handed to a queued
			// RestoreLinkTask.
			if (set.getFileSystemObjectType() == 49 || set.getFileSystemObjectType() == 34)
			{
				if (FileUtil.exists(file))
				{
					FileUtil.delete(file);
				}
				option.statusListener.info(option.resource.getMessage("RESTORE_MGR_CREATE_LINK", file.getAbsolutePath()));
				option.statusListener.updateStatus(option.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
				                                   option.resource.getMessage("RESTORE_MGR_CREATE_LINK", file.getAbsolutePath())),
				                                   file.getAbsolutePath(), 0);
				FileUtil.createNamedPipe(set.getFileSystemObjectType(), file.getAbsolutePath());
				return;
			}

			File parentDir = file.getParentFile();
			FileUtil.makeDirectories(parentDir, true);

			RestoreSymlinkTask task = new RestoreSymlinkTask(option, file, set, this);
			option.taskQueue.submit(task, "[RestoreFileSet.restoreLink] " + file.getAbsolutePath());
		}
		catch (Exception e)
		{
			if (EnvironmentFlags.DEBUG)
			{
				e.printStackTrace();
			}
			throw e;
		}
		catch (Throwable e)
		{
			if (EnvironmentFlags.DEBUG)
			{
				e.printStackTrace();
			}
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			throw new Exception(e.getClass().getName() + ":" + e.getMessage() + "\n" + writer.toString());
		}
	}

	// helper routines

	protected void restoreFile() throws RestoreException, InterruptedException
	{
		if (FileUtil.exists(localFile))
		{
			Date dCurrentBackupDate = fileSet.getLastModified();
			String sDestFileModDate = String.valueOf(FileUtil.getLastModified(localFile));

			Date dDestFileDate;
			long lDestFileModDate = Long.parseLong(sDestFileModDate);

			// The stored modification time comes in one of two forms. A yyyyMMddHHmmssSSS stamp
			// has 17 digits and is always above this threshold. Epoch milliseconds have far fewer
			// digits and fall below it, so they are wrapped directly in a Date.
			if (lDestFileModDate > 19700000000000000L)
			{
				dDestFileDate = LogUtil.parseDate(sDestFileModDate, "yyyyMMddHHmmssSSS");
			}
			else
			{
				dDestFileDate = new Date(lDestFileModDate);
			}

			// Only an existing entry whose link type is 2 may be compared or overwritten. Any
			// other type, or the default of 1 when no entry can be read, is reported as a type
			// clash and the file is skipped.
			INFO: {
				byte iProfileType = 1;

				FileEntry locFile = FileUtil.getFileStat(localFile.getAbsolutePath(), false);

				if (locFile != null)
					iProfileType = locFile.getLinkType();

				switch (iProfileType)
				{
					case 2:
						break INFO;
					default:
						String sMessage = option.resource.getMessage("FILE_EXIST_WITH_DIFF_TYPE", localFile.getAbsolutePath());
						option.statusListener.error(sMessage);
						option.statusListener.updateStatus(sMessage, localFile.getAbsolutePath(), -1);
						return;
				}
			}

			// The file counts as already restored only when both the timestamp and the length
			// match the backup. A change in either one leads to the show-all or overwrite path.
			boolean fIsFileSame = (dDestFileDate.getTime() == dCurrentBackupDate.getTime()
											&& localFile.length() == fileSet.getActualSize());

			if (fIsFileSame == true)
			{
				if (PostRestoreFileTask.isRestorable(option, fileSet))
				{
					postRestore();
				}
				else
				{
					String sMessage = option.resource.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", localFile.getAbsolutePath());
					option.statusListener.info(sMessage);
					option.statusListener.updateStatus(sMessage, "", -1);
				}
				return;
			}
			else
			{
				if (option.isShowAll())
				{
					// In show-all mode nothing is overwritten. The restore goes to a job-specific
					// name derived from the local file instead.
					localFile = fileSet.appendByJob2File(localFile);
				}
				else
				{
					boolean fOK = confirmOverwrite(localFile.getAbsolutePath());
					if (fOK == false)
					{
						return;
					}
				}
			}
		}

		restoreDeltas();
	}

	/**
	 * The heavy lifter point: creates the full restore task and, when there are deltas,
	 * the merge task for them.
	 */
	protected void restoreDeltas() throws RestoreException, InterruptedException
	{
		// Moves the local file out of a directory named after it to avoid conflicts.
		if (VolumeFile.isNamedAfterParent(option.backupSetInfo.getType(), localFile))
		{
			localFile = VolumeFile.relocateOutOfDir(localFile);
		}

		// The cache holds one file set at a time. It is cleared when the name changes, then
		// recreated for the current set.
		if (profileCache != null && !profileCache.getName().equals(fileSet.getName()))
		{
			clearProfileCache();
		}
		if (profileCache == null)
		{
			profileCache = new ProfileHolder(fileSet.getName());
		}

		// get the download object list
		ArrayList downloadList = fileSet.getDownloadList();
		RestoreFile dFirst = null;

		File parent = localFile.getParentFile();

		option.statusListener.setTotalSize(new Long(fileSet.getTotalSize()));
		File tmpFile = null;
		String message = option.resource.getMessage(option.downloadingKey, getLocalPath(), NumberUtil.formatSizeShort(fileSet.getTotalSize()));
		option.statusListener.info(message);
		option.statusListener.updateStatus(option.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", option.resource.getMessage(option.restoreFileKey)), getLocalPath(), 0);

		// A broken job chain is reported and the file is skipped before any directory is created
		// or any task is queued.
		if (isConsistent(downloadList) == false)
		{
			String sType = option.resource.getMessage("DELTA_CORRUPT");
			message = option.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
			                                     sType, getLocalPath());
			option.statusListener.error(message);
			option.statusListener.updateStatus(sType, getLocalPath(), -1);
			return;
		}

		// make sure the parent for local file exists
		FileUtil.makeDirectory(parent);

		// A single download with no existing local file is restored straight into localFile. In
		// every other case the full backup and its deltas are split apart, and the full backup
		// goes to a job-specific temp file so the existing file stays untouched until the merge.
		if (FileUtil.exists(localFile) == true || downloadList.size() != 1)
		{
			// Separates the full backup file from the delta files
			for (int i = 0; i < downloadList.size(); i++)
			{
				// break out if jobs stop is requested
				if (option.isStopRequested())
				{
					throw new RestoreException(option.resource.getMessage("USER_INTERRUPTED"));
				}

				RestoreFile rSelectedFile = (RestoreFile)downloadList.get(i);

				long lJobId = rSelectedFile.getLongBackupJob();
				long lFullJobId = rSelectedFile.getLongFullBackupJob();

				// A full backup job id of -1, or a job that is its own full backup, marks the base
				// copy. If several entries match, the last one wins.
				if (lFullJobId == -1 || lJobId == lFullJobId)
				{
					dFirst = rSelectedFile;
					tmpFile = getDeltaTmpFile(rSelectedFile.getBackupJob());
				}
				else
				{
					deltaFiles.add(rSelectedFile);
				}
			}
		}
		else
		{
			dFirst = (RestoreFile)downloadList.get(0);
			tmpFile = localFile;
		}

		// With no base copy the deltas have nothing to apply to, so the chain is treated as
		// corrupt.
		if (dFirst == null)
		{
			String sType = option.resource.getMessage("DELTA_CORRUPT");
			message = option.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", sType,
																				 getLocalPath());
			option.statusListener.error(message);
			option.statusListener.updateStatus(sType, getLocalPath(), -1);
			return;
		}
		else
		{
			if (deltaFiles.size() != 0)
			{
				FullRestoreTask fullRestoreTask =
				  new FullRestoreTask(option, this, dFirst, tmpFile, null, true);
				fullRestoreTask.restore();

				RestoreDeltaTask drf = new RestoreDeltaTask(option, this, deltaFiles);
				ArrayList matchingDeltas = drf.restoreDeltaFiles();

				// give a few seconds for the full restore task to be queued
				// prior to a merge attempt
				for (int i = 0; i < 5 && !(this.isDuplicateQueued()); i++)
				{
					Thread.sleep(5000);
				}

				MergeDeltaTask mergeTask =
				  new MergeDeltaTask(option, this, matchingDeltas, tmpFile, name);
				option.taskQueue.submit(mergeTask, "[MergeDeltaTask] " + name);

				if (option.isStopRequested())
				{
					throw new RestoreException(option.resource.getMessage("USER_INTERRUPTED"));
				}
			}
			else
			{
				// break out if jobs stop is requested
				if (option.isStopRequested())
				{
					throw new RestoreException(option.resource.getMessage("USER_INTERRUPTED"));
				}

				// System state backup files are restored without a temp file.
				if (SystemStateBackupHandler.isSystemStateBackupFile(option.backupSetInfo.getType(), localFile) == true)
				{
					tmpFile = null;
				}

				FullRestoreTask fullRestoreTask =
				  new FullRestoreTask(option, this, dFirst, tmpFile, localFile, false);
				fullRestoreTask.restore();
			}
		}

		// Restore tasks are created, run the post restore task
		postRestore();
	}


	/**
	 * Gets the DownloadFileSet instance.
	 * @return the DownloadFileSet instance associated with this object.
	 */
	public final DownloadFileSet getFileSet()
	{
		return fileSet;
	}

	/**
	 * Gets the selected file name.
	 * @return The selected file name.
	 */
	public final String getSelectedName()
	{
		return name;
	}

	/**
	 * Gets the local file associated with this object.
	 * @return the local file associated with this object.
	 */
	public final File getFile()
	{
		return localFile;
	}

	/**
	 * Restores directories.
	 */
	protected void restoreDirs() throws RestoreException
	{
		// Only the start directory of a set creates directories, and only when no entry exists
		// yet. An existing entry must have link type 0, otherwise a type clash is reported and the
		// loop ends.
		if (!fileSet.isStartDir())
		{
			return;
		}

		// get the download object list
		ArrayList downloadList = fileSet.getDownloadList();

		for (int i = 0; i < downloadList.size(); i++)
		{
			// break out if jobs stop is requested
			if (option.isStopRequested())
			{
				throw new RestoreException(
				  option.resource.getMessage("USER_INTERRUPTED"));
			}

			RestoreFile rFirst = (RestoreFile)downloadList.get(i);

			// call the subclass to use it's dir creator
			if (dirExists(rFirst))
			{
				INFO: {
					byte iProfileType = 1;

					FileEntry locFile = FileUtil.getFileStat(localFile.getAbsolutePath(), false);

					if (locFile != null)
						iProfileType = locFile.getLinkType();

					switch (iProfileType)
					{
						case 0:
							break INFO;
						default:
							String sMessage = option.resource.getMessage("FILE_EXIST_WITH_DIFF_TYPE", getLocalPath());
							option.statusListener.error(sMessage);
							option.statusListener.updateStatus(sMessage, localFile.getAbsolutePath(), -1);
							return;
					}
				}
			}
			else
			{
				DebugLog.printDebug("RestoreFileBackupSet", "createDir mkdirs",
				                localFile.getAbsolutePath());
				createDir(rFirst);
			}
		}
	}

	// ------------------------------------------------------
	// profile
	// ------------------------------------------------------

	/**
	 * Clears the profile cache.
	 */
	protected final void clearProfileCache()
	{
		// release the profile file
		ArrayList list = profileCache.getEntries();
		for (int i = 0; i < list.size(); i++)
		{
			ProfileMarker pm = (ProfileMarker)list.get(i);
			FileUtil.delete((File)null);
		}
		profileCache = null;
	}

	// ------------------------------------------------------
	// utilities
	// ------------------------------------------------------
	public static void checkGzipException(Exception e) throws Exception
	{
		String message = e.getMessage();
		if ((e instanceof UtilException.NotInGZIPFormatException) ||
			  (e instanceof IOException && message != null && message.indexOf("NotInGZipFormat") != -1))
			throw e;
	}

	/**
	 * Sets overwrite option.
	 */
	public final void setOverwriteType(ConfirmOption iOverwriteValue)
	{
		option.overwriteType = iOverwriteValue;
	}

	/**
	 * Confirm to overwrite the specified file.
	 * @param sFileName The specified file.
	 * @return True if user want to overwrite the specified file.
	 */
	public final boolean confirmOverwrite(String sFileName)
	{
		// A stored yes-to-all or no-to-all answer skips the dialog. No-to-all still reports each
		// skipped file so the skip totals stay correct.
		if (option.overwriteType == RestoreFileConstants.YES_TO_ALL_OPTIONTYPE)
		{
			return true;
		}
		else if (option.overwriteType == RestoreFileConstants.NO_TO_ALL_OPTIONTYPE)
		{
			notifySkipped(sFileName, fileSet.getTotalSize(), fileSet.getActualSize());
			return false;
		}

		String msg[] =
		{ option.resource.getMessage("CONFIRM_FOUND_DUPLICATE"), sFileName,
		  option.resource.getMessage("CONFIRM_ASK_OVERWRITE") };

		ConfirmOption iOverwriteOption;
		// Without a dialog the answer is UNKNOWN, which throws below, so a confirmation is needed
		// whenever the overwrite type is still undecided.
		if (option.CONFIRM_DIALOG == null)
		{
			iOverwriteOption = ConfirmOption.UNKNOWN;
		}
		else
		{
			option.CONFIRM_DIALOG.show(3, msg);
			iOverwriteOption = option.CONFIRM_DIALOG.getOption();
		}

		switch (iOverwriteOption)
		{
			case YES:
				return true;
			// The all-variants store the answer so later files in this restore are not asked
			// again.
			case YES_TO_ALL:
				option.overwriteType = RestoreFileConstants.YES_TO_ALL_OPTIONTYPE;
				return true;
			case NO:
				return false;
			case NO_TO_ALL:
				option.overwriteType = RestoreFileConstants.NO_TO_ALL_OPTIONTYPE;
				notifySkipped(sFileName, fileSet.getTotalSize(), fileSet.getActualSize());
				return false;
			case UNKNOWN:
				throw new RuntimeException("[RestoreFileSet.isRestore] User option cannot be unknown.");
		}

		return true;
	}

	/**
	 * Check if the restore files form a consistent chain.
	 * @param lRestoreFiles The restore files to check.
	 * @return True if each file follows the previous full backup job and at most one
	 *         file is from the current job.
	 */
	static boolean isConsistent(ArrayList<RestoreFile> lRestoreFiles)
	{
		// Example: entries whose full jobs run A then B pass when the second entry has in-job or
		// job equal to A. A second entry naming C returns false at once.
		String lastJobId = "";
		boolean fFoundCurrent = false;
		for (int i = 0; i < lRestoreFiles.size(); i++)
		{
			RestoreFile rf = (RestoreFile)lRestoreFiles.get(i);

			// Skip the non-comparable case. The first element is always non-comparable
			// because i==0 indicate this fact.
			if (i == 0 || lastJobId.equals(rf.getInBackupJob())
			    || lastJobId.equals(rf.getBackupJob()))
			{
				lastJobId = rf.getFullBackupJob();

				if ("Current".toLowerCase().equals(rf.getBackupJob().toLowerCase()))
				{
					if (fFoundCurrent)
					{
						return false;
					}
					else
					{
						fFoundCurrent = true;
					}
				}
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Notify the status listener that the file is skipped.
	 * @param pFileName The skipped file.
	 * @param pTotal The total catalog file size of the skipped file.
	 * @param pActual The total actual file size of the skipped file.
	 */
	private void notifySkipped(String pFileName, long pTotal, long pActual)
	{
		String message = option.resource.getMessage("BS_GENERAL_MSG", option.generalMessage, pFileName);
		option.statusListener.warn(message);
		option.statusListener.updateStatus(option.generalMessage, pFileName, -1);
		option.addProcessed(false, true, pTotal, pActual);
	}

	public void releaseProfile()
	{
		if (profileCache != null)
			clearProfileCache();
	}

	public final File getDeltaTmpFile(String pDeltaID)
	{
		try
		{
			File parentDir = localFile.getParentFile();

			CRC32 crc = new CRC32();
			String sName = fileSet.getName();
			// This uses UTF-16 bytes, unlike openOutputStream, so the hex part differs from that
			// temp name even for the same file. The job id keeps temp files of different jobs
			// apart.
			crc.update(sName.getBytes("UTF-16"));
			String sCRC = Long.toHexString(crc.getValue());

			String sTemp = "_restore_" + sCRC + "_" + pDeltaID + ".tmp";
			File tmpFile = new File(parentDir, sTemp);

			return tmpFile;
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-16, so this branch is not expected to run.
			RuntimeException exp =
			  new RuntimeException("[RestoreFileSEt.getDeltaTmp] UnsupportedEncodingException");
			exp.initCause(e);
			throw exp;
		}
	}

	/**
	 * Get the local path for restore file.
	 * @return The absolute path of the local file.
	 */
	public String getLocalPath()
	{
		return localFile.getAbsolutePath();
	}

	/**
	 * Get the source name.
	 * @return Source name.
	 */
	public String getSourceName()
	{
		return name;
	}

	/**
	 * Check if a restore task for the same name is already queued.
	 * @return true if such a task is already queued.
	 */
	protected final boolean isDuplicateQueued()
	{
		// Only FileRestorer tasks are compared, and they are matched by source name against this
		// set's selected name.
		List list = option.taskQueue.getTasks();
		for (Iterator iter = list.iterator(); iter.hasNext();)
		{
			JobDescriptor job = (JobDescriptor)iter.next();
			if (job instanceof FileRestorer)
			{
				FileRestorer task = (FileRestorer)job;
				String filename = task.getSourceName();
				if (filename.equals(name))
					return true;
			}
		}

		return false;
	}

	public final String getBackupJob()
	{
		return backupJob;
	}

	public final String getFileName()
	{
		return fileName;
	}

	/** The day of the backup job, as "yyyy-MM-dd". */
	public final String getDateStamp()
	{
		return backupJob.substring(0, 10);
	}

}
