/*
 * Keeps a backup set's stored files in step with its index, which comes from BackupSetIndex. Each
 * entry's server file lives under a folder derived from the CRC of its client parent path, split
 * into four hex-byte levels. Adding, moving and deleting entries updates the index rows, the
 * header files on disk and a BackupFileCollector together. Every disk step goes through the
 * inherited fileSystem when it is set, and through java.io via FileUtil otherwise. When a
 * replication sender session exists, moves and deletes work around the file it is sending: they
 * wait, reset the context and retry, or adjust its priority paths.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.bfs.rps.RpsContext;
import com.ixdaria.afc.bfs.rps.RpsSenderConfig;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.CorruptedIndexEvent;
import com.ixdaria.afc.event.ExceptionMessage;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.SimpleMessage;
import com.ixdaria.afc.io.lfs.LfsEntry;
import com.ixdaria.afc.io.lfs.LfsException;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Closeable;
import com.alrero.backup.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Adds file and link handling to the inherited index; the fileSystem, event and debug flags used
 * throughout come from BackupSetIndex.
 */
public class BackupSetFileSystem extends BackupSetIndex implements BfsConfig, Closeable
{
	/**
	 * Replication context given at construction, or null. It is reset by release() and when a
	 * delete or move fails on the file it is currently sending.
	 */
	private RpsContext rpsManager = null;

	/**
	 * Session taken from rpsManager in the constructor; it stays null without a context, and every
	 * replication branch below tests it first.
	 */
	private RpsSenderConfig rpsSenderConfig = null;

	/**
	 * Taken from the backup location path by FileUtil.getFileName; used as the user in event
	 * messages and in toString.
	 */
	private String userName = null;

	private String backupSetId = null;

	private String backupSetName = null;

	protected BackupSetFileSystem(String backupLocationPath, String backupSetId, String backupSetName, boolean isMountBackupSet, RpsContext rpsManager, String bfsFsType, GeneralEvent event,
										CorruptedIndexEvent ciEvent)
	{
		// The superclass receives the context's file system, or null when no context is given,
		// together with the location and set id.
		super(backupLocationPath, backupSetId, rpsManager == null ? null : rpsManager.getFileSystem(), bfsFsType, event, null);
		userName = FileUtil.getFileName(backupLocationPath);
		this.backupSetId = backupSetId;
		this.backupSetName = backupSetName;
		this.rpsManager = rpsManager;

		if (rpsManager != null)
		{
			// Fetched once here, so later calls share this one session object with the context.
			this.rpsSenderConfig = rpsManager.getSession();
		}

	}


	/**
	 * Lets go of the replication context of the backup set once its index is closed.
	 */
	public final void release()
	{
		if (rpsManager != null)
		{
			rpsManager.reset();
		}
	}

	/**
	 * Takes the CRC of fullPath and writes its low four bytes, most significant first, as four
	 * "0x"-prefixed two-digit folder levels. For example, a CRC of 0x0A1B2C3D gives by3=10,
	 * by2=27, by1=44, by0=61 and the result "0x0a/0x1b/0x2c/0x3d". Bits above the low 32 are
	 * masked away.
	 */
	public static final String toHexPath(String fullPath)
	{
		StringBuffer hexPathBuffer = new StringBuffer(32);
		long crc = getCrc(fullPath);
		long by3 = (crc >> 24) & 0xFF;
		long by2 = (crc >> 16) & 0xFF;
		long by1 = (crc >> 8) & 0xFF;
		long by0 = crc & 0xFF;
		hexPathBuffer.append("0x");
		// Long.toHexString drops leading zeros, so 10 would print as "a"; padding keeps each level
		// exactly two digits, as in "0x0a".
		if (by3 < 16)
		{
			hexPathBuffer.append("0");
		}
		hexPathBuffer.append(Long.toHexString(by3));
		hexPathBuffer.append("/");
		hexPathBuffer.append("0x");
		if (by2 < 16)
		{
			hexPathBuffer.append("0");
		}
		hexPathBuffer.append(Long.toHexString(by2));
		hexPathBuffer.append("/");
		hexPathBuffer.append("0x");
		if (by1 < 16)
		{
			hexPathBuffer.append("0");
		}
		hexPathBuffer.append(Long.toHexString(by1));
		hexPathBuffer.append("/");
		hexPathBuffer.append("0x");
		if (by0 < 16)
		{
			hexPathBuffer.append("0");
		}
		hexPathBuffer.append(Long.toHexString(by0));
		return hexPathBuffer.toString();
	}

	/**
	 * Turns a numeric id into a server file name: a bare id for "T" and for any unknown type,
	 * otherwise the id plus a suffix chosen by type. Most suffixes also carry the job name. For
	 * example, fileId 255, type "D" and job "J" give "ff.J.del" with bToHex, or "255.J.del"
	 * without it.
	 */
	public static final String buildFileName(long fileId, String type, String backupJobName, boolean bToHex)
	{
		String sId = bToHex ? Long.toHexString(fileId) : Long.toString(fileId);
		if ("T".equals(type))
		{
			return sId;
		}

		else if ("D".equals(type) || "I".equals(type))
		{
			return sId + "." + backupJobName + ".del";
		}

		else if ("C".equals(type) || "CD".equals(type))
		{
			return sId + "." + backupJobName + ".chk";
		}

		else if ("LD".equals(type))
		{
			return sId + "." + backupJobName + ".lda";
		}

		else if ("LC".equals(type))
		{
			return sId + "." + backupJobName + ".lch";
		}

		else if ("FT".equals(type))
		{
			// Only "FT" adds a temporary suffix without the job name, so its name depends on the
			// id alone.
			return sId + ".tmp";
		}

		else if ("DT".equals(type) || "IT".equals(type))
		{
			return sId + "." + backupJobName + ".del.tmp";
		}

		else if ("CT".equals(type) || "CDT".equals(type))
		{
			return sId + "." + backupJobName + ".chk.tmp";
		}

		return sId;
	}



	/**
	 * Resolves folder/subFolder/<hex levels of fullPath>; a null or empty path maps to the fixed
	 * "root" child instead, so it never reaches getCrc. Different paths with the same CRC share
	 * one folder.
	 */
	public static File getHashedFile(File folder, String subFolder, String fullPath)
	{
		File boxFolder = new File(folder, subFolder);
		if (fullPath == null || "".equals(fullPath))
		{
			return new File(boxFolder, "root");
		}

		else
		{
			return new File(boxFolder, toHexPath(fullPath));
		}
	}

	/**
	 * Lists the job folder names under a backup set folder whose own name must parse as a long;
	 * any other name fails with a BfsException. The listing comes from bfs when it is non-null,
	 * and from the local directory otherwise.
	 */
	private static ArrayList<String> listJobs(LoggedFileSystem bfs, File folder) throws BfsException, LfsException
	{
		String folderName = folder.getName();
		try
		{
			Long.parseLong(folderName);
		}
		catch (NumberFormatException e)
		{
			throw new BfsException("[BackupFileSystem.listJobs] Invalid Backup Set ID \"" + folderName + "\"", e);
		}

		// Starts empty so that a local folder which cannot be listed (null from listFiles) falls
		// through to the empty result below.
		Collection files = new ArrayList();
		if (bfs != null)
		{
			files = bfs.listFiles(folder.getPath());
		}

		else
		{
			File[] folderFiles;
			if (folder != null && (folderFiles = folder.listFiles()) != null)
			{
				files = Arrays.asList(folderFiles);
			}
		}
		// A fresh list is returned on empty input, so callers can always iterate the result and
		// never get null.
		if (files.isEmpty())
		{
			return new ArrayList<String>(1);
		}

		ArrayList<String> jobs = new ArrayList<String>(files.size());
		// Entries from bfs count only when available, and local entries only when they are
		// directories; entries of any other class are skipped.
		for (Object o : files)
		{
			LfsEntry logEntry = null;
			File fileInstance = null;
			if (o instanceof LfsEntry)
			{
				logEntry = (LfsEntry)o;
			}

			else if (o instanceof File)
			{
				fileInstance = (File)o;
			}

			if (logEntry != null)
			{
				if (logEntry.isAvailable())
				{
					jobs.add(logEntry.getName());
				}
			}

			else if (fileInstance != null && FileUtil.isDirectory2(fileInstance))
			{
				jobs.add(fileInstance.getName());
			}
		}
		return jobs;
	}

	/**
	 * Decides whether an entry can be dropped. A null or deleted entry is obsolete, and a
	 * directory is obsolete exactly when it is deleted. For a file, the same job is scanned for
	 * non-directory entries with the identical full path, collecting checksum pair files and delta
	 * files. The entry's type then selects which of these collections it is measured against.
	 */
	public final boolean isObsolete(BackupFile backupFile) throws BfsIoException, BfsIndexException
	{
		if (backupFile == null)
		{
			return true;
		}

		else if (backupFile.isDir())
		{
			return backupFile.isDeleted();
		}

		if (backupFile.isDeleted())
		{
			return true;
		}

		ArrayList series = new ArrayList(10), list = new ArrayList(10);
		String path = backupFile.getFullPath();
		// findFiles lists the children of a folder, so the file's parent is listed and the loop
		// keeps only exact full-path matches.
		BackupFileIterator iterator = findFiles(backupFile.getInBackupJob(), FileUtil.getParentPath(path));
		while (iterator.hasNext())
		{
			BackupFile file = iterator.nextFile();
			if (file.isDir() || !path.equals(file.getFullPath()))
			{
				continue;
			}
			if (file.isChecksumPairFile())
			{
				series.add(file);
			}
			if (file.isDeltaFile())
			{
				// An "F" entry that shares its path with any delta file in the job is obsolete at
				// once, without sorting.
				if ("F".equals(backupFile.getType()))
				{
					return true;
				}
				else
				{
					list.add(file);
				}
			}
		}

		// An "F" entry with no such delta file is still current.
		if ("F".equals(backupFile.getType()))
		{
			if (list.size() > 0)
			{
				return true;
			}
			return false;
		}

		// Both collections are sorted with sortComparator, so index 0 is the first entry in that
		// order. A checksum pair or delta entry survives only if its backup job compares at or
		// after that first entry's job.
		Collections.sort(series, sortComparator);
		Collections.sort(list, sortComparator);
		if (backupFile.isChecksumPairFile())
		{
			if (series.size() <= 0)
			{
				return true;
			}
			BackupFile tmp = (BackupFile)series.get(0);
			if (backupFile.getBackupJob().compareTo(tmp.getBackupJob()) >= 0)
			{
				return false;
			}

		}
		// A checksum pair entry that falls below the first pair's job still reaches this check, in
		// case it is also a delta file.
		if (backupFile.isDeltaFile())
		{
			if (list.size() <= 0)
			{
				return true;
			}
			BackupFile tmp = (BackupFile)list.get(0);
			if (backupFile.getBackupJob().compareTo(tmp.getBackupJob()) >= 0)
			{
				return false;
			}

		}

		// An entry matched by none of the keep rules, for example a file that is neither "F",
		// checksum pair nor delta, counts as obsolete.
		return true;
	}

	/**
	 * Moves one indexed entry and its server files from sFromJob/sFromPath to sToJob/sToPath. The
	 * order is: resolve the source; create the target's parent directory entries; wait while the
	 * source is being sent; index the destination copy; clear the destination slot; rename with up
	 * to two tries. Only after a successful rename are the header written, the index updated, the
	 * source entry removed and the collector notified.
	 */
	private void moveFile(String sFromJob, String sFromPath, String sToJob, String sToPath, String sType, String sFullBackupJob, String sBackupByJob, BackupFileCollector collector, boolean bCheckLock, boolean isDedup)
			throws IOException
	{

		BackupFile srcFile = getBackupFile(sFromJob, sFromPath, sType, sFullBackupJob);
		if (srcFile == null)
		{
			String sMsg;
			sMsg = MessageFormat.format("[BackupFileSystem.move] File Job=''{0}'' ClientPath=''{1}'' Type=''{2}'' BackupByJob=''{3}'' does not exist.", sFromJob, sFromPath, sType, sFullBackupJob);
			throw new BfsAccessException(sMsg);
		}

		File srcFileServerPath = srcFile.getFile();
		// The index row alone is not enough: the server file behind it must exist too.
		boolean bSourceFileExist = (this.fileSystem != null ? this.fileSystem.exists(srcFileServerPath.getPath()) : FileUtil.exists(srcFileServerPath));
		if (bSourceFileExist == false)
		{
			if (srcFile.isDir())
			{
				// For a directory whose server file is missing, the header is written again before
				// failing, so the entry gets a file on disk.
				writeHeader(srcFile, this.rpsSenderConfig, this.fileSystem);
			}

			String sMsg = MessageFormat.format("[BackupFileSystem.move] Source file ''{0}'' (Path ''{1}'') does not exist.", srcFileServerPath.getAbsolutePath(), sFromPath);
			throw new BfsStateException(sMsg);
		}

		// refreshIndex returns false when the folder still has indexed, completed children; such a
		// directory is left where it is and the method returns without moving or throwing.
		if (srcFile.isDir() && !this.refreshIndex(sFromJob, sFromPath, false))
		{
			MessageFormat.format("[BackupFileSystem.move] Moving non-empty directory Job=''{0}'' ClientPath ''{1}'' ServerPath=''{2}'' not allowed.", sFromJob, sFromPath, srcFile.getFile().getPath());
			return;
		}

		// Captured before the rename so that the destination keeps the source's modification time
		// (restored below, even when the rename fails).
		long savedLastModified = this.fileSystem != null ? this.fileSystem.getLastModified(srcFileServerPath.getPath()) : FileUtil.getLastModified(srcFileServerPath);

		String sToParentPath = BackupFile.getParent(sToPath);

		// If an entry already exists at the destination, the collector is not told about an
		// addition, because only the source disappears.
		boolean bUpdateBackupFolder = true;
		BackupFile destFile = new BackupFile(srcFile);
		BackupFile existBackupFile = getBackupFile(sToJob, sToPath, sType, sFullBackupJob);
		if (existBackupFile != null)
		{
			bUpdateBackupFolder = false;
		}
		destFile.setFullPath(sToPath);
		destFile.setInBackupJob(sToJob);

		if (destFile.isDir())
		{
			destFile.setBackupStartTime(System.currentTimeMillis());
		}


		// Makes sure every directory entry above the destination exists in the target job before
		// the file entry is indexed there.
		if (sBackupByJob == null)
		{
			getOrCreateBackupFile(sToJob, sToParentPath, srcFile.getBackupJob(), collector);
		}
		else
		{
			getOrCreateBackupFile(sToJob, sToParentPath, sBackupByJob, collector);
		}

		boolean bLogging = true;

		String sFileToMove = srcFileServerPath.getAbsolutePath();
		// True only when a session exists and the source path sorts at or before the path being
		// replicated (see comparePaths), so rpsSenderConfig is non-null inside the wait below.
		boolean isMovingReplicatedFile = comparePaths(sFileToMove, false, rpsSenderConfig);
		if (isMovingReplicatedFile == true)
		{
			try
			{
				boolean bAlerted = false;
				// Polls once a second while the session is sending exactly this source file, and
				// fires the info event only on the first pass. Any exception, including
				// interruption, silently ends the wait.
				while (rpsSenderConfig.getSendingFile().equals(srcFileServerPath.getAbsolutePath()))
				{
					if (bAlerted == false)
					{
						bAlerted = true;
						event.fireSystemInfoEvent(new SimpleMessage(srcFileServerPath.getAbsoluteFile() + " is being replicated. Waiting for replication of that file to complete...", userName));
					}
					Thread.sleep(1000);
				}
			}
			catch (Exception e)
			{
			}
		}

		// With synchronous replication enabled, the destination row is indexed with writeLog false
		// unless the source is the replicated file and no priority path is pending. Without
		// synchronous replication it always goes through saveFile.
		if (rpsSenderConfig != null && rpsSenderConfig.isEnabled() && rpsSenderConfig.isSync())
		{
			if (isMovingReplicatedFile)
			{
				if (rpsSenderConfig.hasPriorityPath())
				{
					bLogging = false;
				}
			}
			else
			{
				bLogging = false;
			}
		}

		try
		{
			if (bLogging)
			{
				saveFile(sToJob, destFile);
			}
			else
			{
				addFileToIndex(sToJob, destFile, true, false, true, false);
			}
		}
		catch (BfsQuotaException fae)
		{
		}

		// The destination header path comes from destFile after indexing, because addFile sets the
		// new server file on it.
		File destFileHeaderServerPath = destFile.getFile();
		File targetFolder = destFileHeaderServerPath.getParentFile();
		boolean bDestHeaderFileExists = (this.fileSystem != null ? this.fileSystem.exists(destFileHeaderServerPath.getPath()) : FileUtil.exists(destFileHeaderServerPath));
		// A header already sitting at the destination is removed so that the rename can take its
		// place; otherwise the target folder is created if it is absent.
		if (bDestHeaderFileExists)
		{
			if (debugRetention)
			{
				String sDescription = "user = '" + this.userName + "' backup set = '" + this.backupSetName + "', " + "full path = '" + destFile.getFullPath() + "', " + "file type = '" + destFile.getType() + "', " + "run in backup job = '" + destFile.getInBackupJob() + "', " + "backup job = '" + destFile.getBackupJob() + "', " + "full backup job = '" + destFile.getFullBackupJob() + "', " + "CDP = 'N'";
				event.fireDebugEvent("Delete duplicated file in retention area = " + destFileHeaderServerPath.getAbsolutePath() + ", " + sDescription);
			}

			if (fileSystem != null)
			{
				fileSystem.delete(destFileHeaderServerPath.getPath());
			}

			else
			{
				FileUtil.delete(destFileHeaderServerPath);
			}
		}

		else if (((fileSystem != null ? fileSystem.exists(targetFolder.getPath()) : FileUtil.exists(targetFolder)) == false))
		{
			if (fileSystem != null)
			{
				fileSystem.mkdirs(targetFolder.getPath());
			}

			else
			{
				FileUtil.makeDirectory(targetFolder);
			}
		}

		boolean bRename = false;
		boolean bFileReplicated = false;

		int count = 0;
		if (debugRps && this.rpsSenderConfig != null)
		{
			event.fireDebugEvent("BackupSet ID = " + backupSetId + ". from = " + srcFileServerPath.getAbsolutePath() + ", to = " + destFileHeaderServerPath.getAbsolutePath() + ", replicating = " + rpsSenderConfig.getReplicatingPath() + ", logDelete = " + bLogging + ", from file replicated = " + isMovingReplicatedFile);
		}

		// Becomes 1 when the source has an ext file, telling the rename branches below to move it
		// as well. A stale ext file at the destination is deleted first.
		int dataAttRename = 0;
		File srcAttServerPath = srcFile.getExtFile();
		File destAttServerPath = destFile.getExtFile();
		String sFromAttPath = srcAttServerPath.getPath();
		String sToAttPath = destAttServerPath.getPath();
		boolean bSourceExtFileExists = (fileSystem != null ? fileSystem.exists(sFromAttPath) : FileUtil.exists(srcAttServerPath));
		if (bSourceExtFileExists)
		{
			dataAttRename = 1;
			boolean bDestAttFileExists = (fileSystem != null ? fileSystem.exists(sToAttPath) : FileUtil.exists(destAttServerPath));
			if (bDestAttFileExists)
			{
				if (fileSystem != null)
				{
					fileSystem.delete(sToAttPath);
				}

				else
				{
					FileUtil.delete(destAttServerPath);
				}
			}
		}

		// Runs at most twice: one retry is allowed after a failed rename, typically once the
		// replication context has been reset.
		do
		{
			if (debugRps)
			{
				if (rpsSenderConfig == null)
				{
					event.fireDebugEvent("rpsSenderConfig is null");
				}
				else
				{
					event.fireDebugEvent("is sync = " + rpsSenderConfig.isSync() + ", rps enabled = " + rpsSenderConfig.isEnabled());
				}
			}

			if (rpsSenderConfig != null && rpsSenderConfig.isEnabled() && rpsSenderConfig.isSync())
			{
				if (isMovingReplicatedFile)
				{
					// When the replicated source is moved while a priority path is pending, only
					// the header is renamed (through fileSystem with the extra false flag). The
					// priority paths are then rebuilt: one for the header, plus one more when an
					// ext file was found.
					if (rpsSenderConfig.hasPriorityPath())
					{
						if (this.fileSystem != null)
						{
							bRename = this.fileSystem.renameTo(srcFileServerPath.getPath(), destFileHeaderServerPath.getPath(), false);
						}

						else
						{
							bRename = FileUtil.renameTo(srcFileServerPath, destFileHeaderServerPath);
						}

						if (bRename)
						{
							rpsSenderConfig.clearPriorityPath();
							rpsSenderConfig.addPriorityPath();
							if (dataAttRename != 0)
							{
								rpsSenderConfig.addPriorityPath();
							}
						}
					}
					else
					{
						if (this.fileSystem != null)
						{
							bRename = this.fileSystem.renameTo(srcFileServerPath.getPath(), destFileHeaderServerPath.getPath());
							if (bRename && dataAttRename != 0)
							{
								this.fileSystem.renameTo(sFromAttPath, sToAttPath);
							}
						}

						else
						{
							bRename = FileUtil.renameTo(srcFileServerPath, destFileHeaderServerPath);
							if (dataAttRename != 0)
							{
								FileUtil.renameTo(srcAttServerPath, destAttServerPath);
							}
						}

						// If the destination's folder is not at or before the folder being
						// replicated, the backup start time is refreshed.
						if (bRename && !isNewerPath(destFileHeaderServerPath.getAbsolutePath(), rpsSenderConfig))
						{
							destFile.setBackupStartTime(System.currentTimeMillis());
						}
					}
				}

				else
				{
					// The newer-path test and the send position are read before the rename. A send
					// position above -1 means sending is active, and it is stopped and restarted
					// after the files move.
					boolean bNewerPath = isNewerPath(destFileHeaderServerPath.getAbsolutePath(), rpsSenderConfig);
					if (debugRps)
					{
						event.fireDebugEvent("To replicated = " + bNewerPath + ", replicating = " + rpsSenderConfig.getReplicatingPath());
					}
					long endReplication = rpsSenderConfig.getSendPosition();

					if (this.fileSystem != null)
					{
						bRename = this.fileSystem.renameTo(srcFileServerPath.getPath(), destFileHeaderServerPath.getPath());
						if (bRename && dataAttRename != 0)
						{
							this.fileSystem.renameTo(sFromAttPath, sToAttPath);
						}
					}

					else
					{
						bRename = FileUtil.renameTo(srcFileServerPath, destFileHeaderServerPath);
						if (dataAttRename != 0)
						{
							FileUtil.renameTo(srcAttServerPath, destAttServerPath);
						}
					}

					if (debugRps)
					{
						event.fireDebugEvent("bRename OK = " + bRename);
					}

					if (bRename)
					{
						if (endReplication > -1)
						{
							rpsSenderConfig.stopSending();
							rpsSenderConfig.restartSending();
						}
						// After a successful rename through fileSystem, the source paths are also
						// deleted.
						if (this.fileSystem != null)
						{
							this.fileSystem.delete(srcFileServerPath.getPath());
							if (dataAttRename != 0)
							{
								this.fileSystem.delete(sFromAttPath);
							}
						}

						// When the destination folder qualifies as newer, one priority path is
						// added per moved file; any pending priority path is then cleared.
						if (bNewerPath)
						{
							if (debugRps)
							{
								event.fireDebugEvent("Adding " + destFileHeaderServerPath.getAbsolutePath() + " to priority path");
							}

							rpsSenderConfig.addPriorityPath();
							if (dataAttRename != 0)
							{
								rpsSenderConfig.addPriorityPath();
							}

							if (rpsSenderConfig.hasPriorityPath())
							{
								rpsSenderConfig.clearPriorityPath();
							}
						}
					}
				}
			}

			else if (this.fileSystem != null)
			{
				bRename = this.fileSystem.renameTo(srcFileServerPath.getPath(), destFileHeaderServerPath.getPath());
				if (bRename && dataAttRename != 0)
				{
					this.fileSystem.renameTo(sFromAttPath, sToAttPath);
				}
			}

			else
			{
				bRename = FileUtil.renameTo(srcFileServerPath, destFileHeaderServerPath);
				if (dataAttRename != 0)
				{
					FileUtil.renameTo(srcAttServerPath, destAttServerPath);
				}
			}

			// On failure, the state of the target folder and source is checked for debug output.
			// If the destination exists and the session is sending the source path, the context is
			// reset and bFileReplicated is set so that the retry can succeed.
			if (!bRename)
			{
				boolean bTargetFolderExists = (fileSystem != null ? fileSystem.exists(targetFolder.getPath()) : FileUtil.exists(targetFolder));
				if (!bTargetFolderExists && debugBfs)
				{
					event.fireDebugEvent("BackupSet ID = " + backupSetId + ". [BackupFileSystem.move] Parent directory '" + targetFolder.getPath() + "' does not exist.");
				}
				boolean bDestExists = (fileSystem != null ? fileSystem.exists(destFileHeaderServerPath.getPath()) : FileUtil.exists(destFileHeaderServerPath));
				boolean bSrcExists = (fileSystem != null ? fileSystem.exists(srcFileServerPath.getPath()) : FileUtil.exists(srcFileServerPath));
				if (!bSrcExists && debugBfs)
				{
					event.fireDebugEvent("[BackupFileSystem.move] Source file '" + srcFileServerPath.getPath() + "does not exist.");
				}
				if (bDestExists && this.rpsSenderConfig != null && this.rpsSenderConfig.isEnabled())
				{
					String sFileReplicated = this.rpsSenderConfig.getSendingFile();
					if (debugBfs)
					{
						event.fireDebugEvent("[BackupFileSystem.move] RPS is replicating file" + sFileReplicated);
					}
					if (sFileReplicated.equals(srcFileServerPath.getPath()))
					{
						if (debugBfs)
						{
							event.fireDebugEvent("[BackupFileSystem.move] File '" + destFileHeaderServerPath.getPath() + "' is being replicated by RPS. Asking RPS to stop sending file...");
						}
						if (this.rpsManager != null)
						{
							this.rpsManager.reset();
						}
						bFileReplicated = true;
					}
				}
			}

			count++;
		}
		while (!bRename && count < 2);
		// A move that succeeded only after the reset adds a priority path, so the moved file is
		// queued for sending again.
		if (bRename && bFileReplicated)
		{
			if (debugBfs)
			{
				event.fireDebugEvent("[BackupFileSystem.move] File '" + destFileHeaderServerPath.getPath() + "' is moved. Asking RPS to send new file...");
			}
			if (this.rpsSenderConfig != null)
			{
				rpsSenderConfig.addPriorityPath();
			}

		}

		if (!bRename && debugBfs)
		{
			event.fireDebugEvent("[BackupFileSystem.move] Still unable to move file '" + destFileHeaderServerPath.getPath() + "'. The file maybe used by another process.");
		}
		if (this.fileSystem != null)
		{
			this.fileSystem.setLastModified(destFileHeaderServerPath.getPath(), savedLastModified);
		}

		else
		{
			FileUtil.setLastModified(destFileHeaderServerPath, savedLastModified);
		}
		// The modification time has already been restored at this point; a move that failed both
		// tries ends with an IOException naming both server paths.
		if (bRename == false)
		{
			String sMsg;
			sMsg = MessageFormat.format("[BackupFileSystem.move] Cannot move backup file: Job=''{0}'' Path=''{1}'' -> Job=''{2}'' Path=''{3}''", sFromJob, srcFileServerPath.getPath(), sToJob, destFileHeaderServerPath.getPath());
			throw new java.io.IOException(sMsg);
		}
		// Header first, then the index row, so the row matches what is on disk before the source
		// row is dropped.
		destFile.setLastBFSFileCheck(System.currentTimeMillis());
		writeHeader(destFile, rpsSenderConfig, fileSystem);
		updateIndex(destFile);

		removeFromIndex(sFromJob, srcFile);
		if (bUpdateBackupFolder)
			collector.added(destFile);
		collector.removed(srcFile);
	}

	/**
	 * Lists the entries under sParentPath in one job, passing a newly constructed NameFilter.
	 */
	private BackupFileIterator findFiles(String sInBackupJob, String sParentPath) throws BfsIoException, BfsIndexException
	{
		return listFiles(sInBackupJob, sParentPath, new NameFilter());
	}

	/**
	 * A non-empty sFullPathFilter selects a listing by that path with fixed flags; otherwise the
	 * entries under sFullPath are listed with the given filter.
	 */
	public final BackupFileIterator findFilesByFilter(String sInBackupJob, String sFullPath, NameFilter filter, String sFullPathFilter) throws BfsIoException, BfsIndexException
	{
		if (sFullPathFilter != null && sFullPathFilter.length() > 0)
		{
			return listFiles(sInBackupJob, sFullPathFilter, false, filter, false, true);
		}

		else
		{
			return listFiles(sInBackupJob, sFullPath, filter);
		}

	}

	/**
	 * Builds a BackupFileList with case-sensitive or case-insensitive ordering. It keeps only
	 * entries whose full path equals sFullPath and that are still in the index. Type "T" and all
	 * other types set the listing flags oppositely.
	 */
	public final BackupFileList open(String sInBackupJob, String sFullPath, String sType, boolean bCaseSensitive) throws BfsIoException, BfsIndexException
	{
		BackupFileComparator fileComparator = BackupFile.sharedHelper;
		if (!bCaseSensitive)
		{
			fileComparator = BackupFile.sharedHelperNoCase;
		}

		BackupFileList backupFileList = new BackupFileList(fileComparator);
		boolean bFileList = "T".equals(sType);
		NameFilter filter = null;
		BackupFileIterator bfsIterator = this.listFilesWithRefresh(sInBackupJob, sFullPath, false, filter, bFileList, !bFileList, true, !"T".equals(sType));
		while (bfsIterator.hasNext())
		{
			BackupFile logFile = bfsIterator.nextFile();
			if (logFile.getFullPath().equals(sFullPath) && logFile.isInIndex())
			{
				// Each kept entry is bound to the index folder and its server file is resolved
				// through getFile before it is handed out.
				logFile.setBSetPath(getIndexFolder().getPath());
				logFile.getFile();
				backupFileList.add(logFile);
			}

		}

		return backupFileList;
	}

	/**
	 * Looks up the first index entry for the minimum key of path and type, with the given
	 * backup-by job. Null path or type returns null, and so does an entry no longer flagged as in
	 * the index.
	 */
	public final BackupFile getBackupFile(String sInBackupJob, String sFullPath, String sType, String sBackupByJob) throws BfsIoException
	{
		if (sFullPath == null || sType == null)
		{
			return null;
		}

		BackupFile key = BackupFile.getPathMin(sFullPath, sType);
		key.setType(sType);
		key.setBackupJob(sBackupByJob);
		BackupFile logFile = getFirstBackupFile(sInBackupJob, key);
		if (logFile != null && logFile.isInIndex())
		{
			logFile.setBSetPath(getIndexFolder().getPath());
			logFile.getFile();
			// The returned entry carries fileSystem, so its own file operations use the same
			// storage as this class.
			logFile.setLFS(fileSystem);
			return logFile;
		}
		return null;
	}

	private void updateIndex(BackupFile bf) throws BfsIoException, BfsIndexException
	{
		updateBackupFile(bf.getInBackupJob(), bf);
	}

	/**
	 * Forwards to createBackupFile with an empty permission, owner and group.
	 */
	private BackupFile getOrCreateBackupFile(String nRunInJobName, String sParentPath, String nBackupByJobName, BackupFileCollector collector) throws IOException
	{
		return createBackupFile(nRunInJobName, sParentPath, "", "", "", collector);
	}

	/**
	 * Synchronized, so concurrent callers cannot create the same directory entry twice. An
	 * existing "T" entry is returned as is. Otherwise each missing ancestor is created first, by
	 * recursion on BackupFile.getParent, before this level is saved; the recursion stops at the
	 * first ancestor that already exists or when getParent returns null.
	 */
	private synchronized
BackupFile createBackupFile(String sInBackupJob, String sFullPath, String sPermission, String sOwner, String sGroup, BackupFileCollector collector) throws IOException
	{

		if (sFullPath == null)
		{
			return null;
		}

		String sPermissionString_temp = "0";
		BackupFile logDirFile = getBackupFile(sInBackupJob, sFullPath, "T", "");
		if (logDirFile != null)
		{
			return logDirFile;
		}
		String sParentPath = BackupFile.getParent(sFullPath);
		if (sParentPath != null)
		{
			BackupFile parentFile = getBackupFile(sInBackupJob, sParentPath, "T", "");

			if (parentFile == null)
			{
				parentFile = createBackupFile(sInBackupJob, sParentPath, sPermission, sOwner, sGroup, collector);
			}
		}


		// Default directory entry built from fixed values; it is used when the "Current" job has
		// no entry for the same path.
		logDirFile = new BackupFile(fileSystem, "T", "1970-01-01-00-00-00", sFullPath, sPermissionString_temp, 0L, "", true, "400", 1536L, 0L, sInBackupJob, -1, -1, "", "", "", "", "", "", "", sPermission, sOwner, sGroup, "", System.currentTimeMillis(), 0L, -1L, false, -1L, "");

		BackupFile logBackupFile = getBackupFile("Current", sFullPath, "T", "");

		// When "Current" holds this directory, its values are copied into the new entry, which is
		// then rebound to sInBackupJob. Its check, integrity and CRC fields are reset.
		if (logBackupFile != null)
		{
			logDirFile = new BackupFile(logBackupFile);
			logDirFile.setInBackupJob(sInBackupJob);
			// A copy without a display name receives the same placeholder backup job as the
			// default entry.
			if (null == logDirFile.getDisplayName() || logDirFile.getDisplayName().length() == 0)
			{
				logDirFile.setBackupJob("1970-01-01-00-00-00");
			}
			logDirFile.setFilePermission(sPermission);
			logDirFile.setActualOrgFileSize(sGroup);
			logDirFile.setLastBFSFileCheck(System.currentTimeMillis());
			logDirFile.setLastIntegrityCheck(0);
			logDirFile.setBackupStartTime(-1);
			logDirFile.setCdp(false);
			logDirFile.setLastCrcCheck(-1L);
		}

		// Overrides the -1 set on a copied entry, so every newly saved directory carries the
		// creation time.
		logDirFile.setBackupStartTime(System.currentTimeMillis());
		try
		{
			saveFile(sInBackupJob, logDirFile);
			// The collector is told which kind of directory was added: one in "Current", or one in
			// a dated job.
			if ("Current".equals(sInBackupJob))
			{
				collector.currentDirAdded(logDirFile);
			}
			else
			{
				collector.jobDirAdded(logDirFile);
			}
		}
		catch (BfsQuotaException fae)
		{
		}

		BackupSetFileSystem.writeHeader(logDirFile, this.rpsSenderConfig, this.fileSystem);
		return logDirFile;
	}

	/**
	 * Deletes an entry's server file and then its ext file, if one exists. The result is true only
	 * when every attempted delete succeeded; a missing ext file does not count against it.
	 */
	private boolean deleteFileWithExt(BackupFile backupFile, String caller)
	{
		boolean bSuccess = deleteFile(backupFile.getFile().getPath(), caller);
		String sFromAttPath = backupFile.getExtFile().getPath();
		boolean bDeleteATT = this.fileSystem != null ? this.fileSystem.exists(sFromAttPath) : FileUtil.exists(backupFile.getExtFile());
		if (bDeleteATT)
		{
			bSuccess &= deleteFile(sFromAttPath, caller);
		}

		return bSuccess;
	}

	/**
	 * Deletes one path. If that fails while the file still exists and the enabled session is
	 * sending exactly this path, the replication context is reset and the delete is tried once
	 * more. The result reflects the last attempt, so a file that never existed yields false.
	 */
	private boolean deleteFile(String fullPath, String caller)
	{
		if (debugBfs)
		{
			String threadNo = Thread.currentThread().getName();
			event.fireDebugEvent(threadNo + "[BFS.deleteFile] CalledBy [" + caller + "] Path='" + fullPath + "'");
		}

		boolean bDeleted = false;
		File file = new File(fullPath);
		bDeleted = this.fileSystem != null ? this.fileSystem.delete(fullPath) : FileUtil.delete(file);
		if (bDeleted == false)
		{
			boolean bFileExist = this.fileSystem != null ? this.fileSystem.exists(fullPath) : FileUtil.exists(file);

			if (bFileExist == false && debugBfs)
			{
				event.fireDebugEvent("[BackupFileSystem.deleteFile] File '" + fullPath + "' does not exist.");
			}
			String sFileReplicated = null;
			if (bFileExist == true && this.rpsSenderConfig != null && this.rpsSenderConfig.isEnabled() == true && (sFileReplicated = this.rpsSenderConfig.getSendingFile()).equals(fullPath))
			{

				if (debugBfs)
				{
					event.fireDebugEvent("[BackupFileSystem.deleteFile] File '" + fullPath + "' is being replicated by RPS. Asking RPS to stop sending file...");
				}
				if (this.rpsManager != null)
				{
					this.rpsManager.reset();
				}
				bDeleted = this.fileSystem != null ? this.fileSystem.delete(fullPath) : FileUtil.delete(file);
				if (bDeleted)
				{
					if (debugBfs)
					{
						event.fireDebugEvent("[BackupFileSystem.deleteFile] File '" + fullPath + "' is deleted.");
					}
				}
				else
				{
					if (debugBfs)
					{
						event.fireDebugEvent("[BackupFileSystem.deleteFile] Still unable to delete file '" + fullPath + "'. The file may be used by another process.");
					}
				}
			}
		}
		return bDeleted;
	}

	/**
	 * Public entry point: deletes with isDeleteFile set, so link bookkeeping and data hand-over
	 * both take place.
	 */
	public final boolean deleteBackupFile(String job, BackupFile target, BackupFileCollector collector, boolean isTree) throws IOException
	{
		return deleteBackupFileChecked(job, target, collector, isTree, true);
	}

	private boolean deleteBackupFileChecked(String job, BackupFile target, BackupFileCollector collector, boolean isTree, boolean isDeleteFile) throws IOException
	{
		return deleteBackupFileWithLinks(job, target, collector, isTree, isDeleteFile, false);
	}

	/**
	 * For a file, it unlinks or hands over data and then removes the entry and its files. For a
	 * directory, it deletes its children when isTree is set, then either moves the directory to
	 * the next dated job or deletes it outright. The result is true only if every file delete
	 * reported success.
	 */
	private boolean deleteBackupFileWithLinks(String job, BackupFile target, BackupFileCollector collector, boolean isTree, boolean isDeleteFile, boolean isOldVersion) throws IOException
	{
		boolean isDeleted = true;
		if (target == null)
		{
			return false;
		}

		String targetPath = target.getFullPath();
		if (target.isFile())
		{
			// A link entry is removed from its target's reverse-link list before it is removed
			// itself. A target that is missing or incomplete only produces a debug message, and
			// the link is deleted anyway.
			if (isDeleteFile == true && (target.isLinkFile() == true || target.isLinkChecksumFile() == true))
			{
				if (debugBfs)
				{
					event.fireDebugEvent("[BackupFileSystem.deleteFile] Trying to delete link file, in job='" + target.getInBackupJob() + "', " + "by job='" + target.getBackupJob() + "', path='" + target.getFullPath() + "', " + "type='" + target.getType() + "', target='" + target.getTarget() + "'");
				}

				BackupFile targetBackupFile = null;
				try
				{
					targetBackupFile = getBackupFile(target.getTarget());
				}

				catch (BfsVolumeException e)
				{
					if (debugBfs)
					{
						event.fireDebugEvent("[BackupFileSystem.deleteFile] Delete link file with invalid target.");
					}
				}
				catch (BfsLockException e)
				{
					if (debugBfs)
					{
						event.fireDebugEvent("[BackupFileSystem.deleteFile] Delete link file with incomplete target.");
					}
				}

				if (targetBackupFile != null)
				{
					if (debugBfs)
					{
						event.fireDebugEvent("[BackupFileSystem.deleteFile] Found the target backup file, in job='" + targetBackupFile.getInBackupJob() + "', by job='" + targetBackupFile.getBackupJob() + "', path='" + targetBackupFile.getFullPath() + "', type='" + targetBackupFile.getType() + "', reverse link='" + targetBackupFile.getReverseLink() + "'");
					}

					String targetReverseLink = targetBackupFile.getReverseLink();
					if (!"".equals(targetReverseLink))
					{
						boolean isReverseLinkToDelete = false;
						ArrayList<Link> newEntries = new ArrayList<Link>(64);
						ArrayList<Link> reverseLinks = BackupSetActions.parseBackupFileEntries(targetReverseLink);
						for (Iterator<Link> iterator = reverseLinks.iterator(); iterator.hasNext();)
						{
							Link entry = iterator.next();
							String reverseLinkInJob = entry.setName;
							String reverseLinkByJob = entry.sourcePath;
							String reverseLinkPath = entry.key;
							String reverseLinkType = entry.targetPath;
							// A reverse link matches only when in-job, by-job, path and type all
							// equal those of this link; every other entry is kept for the
							// rewritten list.
							if (target.getInBackupJob().equals(reverseLinkInJob) && target.getBackupJob().equals(reverseLinkByJob) && target.getFullPath().equals(reverseLinkPath) && target.getType().equals(reverseLinkType))
							{
								isReverseLinkToDelete = true;
							}
							else
							{
								newEntries.add(entry);
							}
						}

						// The target's header and index row are rewritten only when an entry was
						// actually dropped.
						if (isReverseLinkToDelete == true)
						{
							targetBackupFile.setReverseLink(BackupSetActions.toEntryString(newEntries));
							BackupSetFileSystem.writeHeader(targetBackupFile, this.rpsSenderConfig, this.fileSystem);
							updateIndex(targetBackupFile);
							if (debugBfs)
							{
								event.fireDebugEvent("[BackupFileSystem.deleteFile] Updated the reverse link of target backup file, in job='" + targetBackupFile.getInBackupJob() + "', by job='" + targetBackupFile.getBackupJob() + "', path='" + targetBackupFile.getFullPath() + "', type='" + targetBackupFile.getType() + "', reverse link='" + targetBackupFile.getReverseLink() + "'");
							}
						}
					}
				}

				removeFromIndex(job, target);
				isDeleted = isDeleted & deleteFileWithExt(target, "BFS.delete");
				if (isDeleted == true)
				{
					if (collector != null)
					{
						collector.removed(target);
					}
					if (debugBfs)
					{
						event.fireDebugEvent("[BackupFileSystem.deleteFile] Deleted the link file, in job='" + target.getInBackupJob() + "', by job='" + target.getBackupJob() + "', path='" + target.getFullPath() + "', type='" + target.getType() + "', target='" + target.getTarget() + "'");
					}
				}
			}
			else
			{
				if (debugBfs)
				{
					event.fireDebugEvent("[BackupFileSystem.deleteFile] Trying to delete the backup file, in job='" + target.getInBackupJob() + "', by job='" + target.getBackupJob() + "', path='" + target.getFullPath() + "', type='" + target.getType() + "', reverse link='" + target.getReverseLink() + "'");
				}

				BackupFile realBackupFile = null;

				String targetReverseLink = target.getReverseLink();
				// Deleting a data file that still has reverse links hands its data over to a link
				// file instead of losing it. The list is scanned from last to first, and the first
				// link that resolves to a completed entry is taken and removed from the list.
				// Unresolvable links are skipped.
				if (!"".equals(targetReverseLink) && isDeleteFile == true)
				{
					ArrayList<Link> reverseLinks = BackupSetActions.parseBackupFileEntries(targetReverseLink);
					for (int i = reverseLinks.size() - 1; i >= 0; i--)
					{
						Link reverseLink = reverseLinks.get(i);
						try
						{
							realBackupFile = getTargetBackupFile(reverseLink);
						}

						catch (BfsVolumeException e)
						{
							continue;
						}
						catch (BfsLockException e)
						{
							continue;
						}
						if (debugBfs)
						{
							event.fireDebugEvent("[BackupFileSystem.deleteFile] Found the link file referring to the backup file, in job='" + realBackupFile.getInBackupJob() + "', by job='" + realBackupFile.getBackupJob() + "', path='" + realBackupFile.getFullPath() + "', type='" + realBackupFile.getType() + "', target='" + realBackupFile.getTarget() + "'");
						}
						reverseLinks.remove(i);
						break;
					}

					if (realBackupFile != null)
					{
						// the first working link file takes over the data of the deleted backup file
						removeFromIndex(realBackupFile.getInBackupJob(), realBackupFile);

						// The deleted entry's bytes are copied over the chosen link's server file
						// in 64 KiB blocks. Both streams are closed in the finally block, even
						// when the copy fails.
						File originalFile = target.getFile();
						File realFile = realBackupFile.getFile();
						InputStream in = this.fileSystem != null ? this.fileSystem.getInputStream(originalFile.getPath()) : new FileInputStream(originalFile);
						in = new BufferedInputStream(in, 65536);
						OutputStream out = this.fileSystem != null ? this.fileSystem.getOutputStream(realFile.getPath(), false) : new FileOutputStream(realFile, false);
						try
						{
							out = new BufferedOutputStream(out, 65536);
							byte[] data = new byte[65536];
							int nread;
							while ((nread = in.read(data)) != -1)
							{
								out.write(data, 0, nread);
							}
						}
						finally
						{
							if (out != null)
							{
								out.close();
							}
							in.close();
						}

						// The former link takes the data file's type, and its server file is
						// renamed to drop the link marker. A full backup file keeps only the text
						// before its first '.', so "n.job.ext" becomes "n". A delta file swaps
						// ".lda" for ".del", and checksum files swap ".lch" for ".chk".
						realBackupFile.setType(target.getType());

						String oldPath = realBackupFile.getFile().getAbsolutePath();
						String filename = realBackupFile.getFile().getName();
						String newPath = "";
						if (realBackupFile.isFullBackupFile())
						{
							filename = filename.substring(0, filename.indexOf('.', 0));
							newPath = realBackupFile.getBSetPath() + File.separator + realBackupFile.getHashedPath() + File.separator + filename;
							if (this.fileSystem != null)
							{
								this.fileSystem.renameTo(oldPath, newPath);
							}

							else
							{
								FileUtil.renameTo(realBackupFile.getFile(), new File(newPath));
							}
						}

						else if (realBackupFile.isDeltaFile())
						{
							filename = StringUtil.replace(filename, ".lda", ".del");
							newPath = realBackupFile.getBSetPath() + File.separator + realBackupFile.getHashedPath() + File.separator + filename;

							if (this.fileSystem != null)
							{
								this.fileSystem.renameTo(oldPath, newPath);
							}

							else
							{
								FileUtil.renameTo(realBackupFile.getFile(), new File(newPath));
							}
						}

						else if (realBackupFile.isChecksumPairFile() || realBackupFile.isDeltaChecksumFile())
						{
							filename = StringUtil.replace(filename, ".lch", ".chk");
							newPath = realBackupFile.getBSetPath() + File.separator + realBackupFile.getHashedPath() + File.separator + filename;

							if (this.fileSystem != null)
							{
								this.fileSystem.renameTo(oldPath, newPath);
							}

							else
							{
								FileUtil.renameTo(realBackupFile.getFile(), new File(newPath));
							}
						}

						realBackupFile.setFile(new File(newPath));

						// The promoted entry carries the remaining reverse links, has no target of
						// its own, and is re-indexed with the CRC check skipped and without
						// renaming.
						realBackupFile.setReverseLink(BackupSetActions.toEntryString(reverseLinks));
						realBackupFile.setTarget("");

						BackupSetFileSystem.writeHeader(realBackupFile, this.rpsSenderConfig, this.fileSystem);
						try
						{
							addFile(realBackupFile.getInBackupJob(), realBackupFile, true, false, false, true, true);
						}
						catch (BfsQuotaException qe)
						{
						}

						// The ext file left beside the link's old server path is removed, because
						// that path no longer exists.
						String attFilePath = oldPath + ".att";
						if (this.fileSystem != null)
						{
							if (this.fileSystem.exists(attFilePath))
							{
								this.fileSystem.delete(attFilePath);
							}
						}

						else
						{
							File originalAttFile = new File(attFilePath);
							if (FileUtil.exists(originalAttFile))
							{
								FileUtil.delete(originalAttFile);
							}
						}

						if (debugBfs)
						{
							event.fireDebugEvent("[BackupFileSystem.deleteFile] Moved the data of backup file to the link file (which becomes a data backup file now), in job='" + realBackupFile.getInBackupJob() + "', by job='" + realBackupFile.getBackupJob() + "', path='" + realBackupFile.getFullPath() + "', type='" + realBackupFile.getType() + "', reverse link='" + realBackupFile.getReverseLink() + "'");
						}

						// Every remaining link is pointed at the promoted entry through a new
						// compact link, and its header and index row are rewritten.
						for (int i = 0; i < reverseLinks.size(); i++)
						{
							BackupFile otherLinkFile = getTargetBackupFile(reverseLinks.get(i));

							String inBackupJob = realBackupFile.getInBackupJob();
							String backupJob = realBackupFile.getBackupJob();
							String fullPath = realBackupFile.getFullPath();
							String type = realBackupFile.getType();
							Link newLink = new Link(inBackupJob, backupJob, fullPath, type, false);
							otherLinkFile.setTarget(newLink.toCompactLink());

							BackupSetFileSystem.writeHeader(otherLinkFile, this.rpsSenderConfig, this.fileSystem);
							updateIndex(otherLinkFile);
							if (debugBfs)
							{
								event.fireDebugEvent("[BackupFileSystem.deleteFile] Updated the target of other link file, in job='" + realBackupFile.getInBackupJob() + "', by job='" + realBackupFile.getBackupJob() + "', path='" + realBackupFile.getFullPath() + "', type='" + realBackupFile.getType() + "', target='" + realBackupFile.getTarget() + "'");
							}
						}
					}
				}

				// Whether or not data was handed over, the original entry is removed from the
				// index and its files are deleted.
				removeFromIndex(job, target);
				isDeleted = isDeleted & deleteFileWithExt(target, "BFS.delete");

				if (isDeleted == true)
				{
					if (collector != null)
					{
						collector.removed(target);
					}
					if (debugBfs)
					{
						event.fireDebugEvent("[BackupFileSystem.deleteFile] Deleted the backup file, in job='" + target.getInBackupJob() + "', by job='" + target.getBackupJob() + "', path='" + target.getFullPath() + "', type='" + target.getType() + "', reverse link='" + target.getReverseLink() + "'");
					}
				}
			}

			return isDeleted;
		}
		else
		{

			// refreshIndex(…, true) returns false when the folder still has indexed children,
			// incomplete ones included. Without isTree the delete stops and returns false; with
			// it, each child is deleted recursively first.
			if (!refreshIndex(job, targetPath, true))
			{
				if (!isTree)
				{
					return false;
				}
				BackupFileIterator bfsIterator = findFiles(job, targetPath);
				while (bfsIterator.hasNext())
				{
					BackupFile tmpFile = bfsIterator.nextFile();
					isDeleted &= deleteBackupFile(job, tmpFile, collector, isTree);
				}

			}

			String nextJob = "";
			boolean bLast = false;

			// Chooses the job that should inherit the directory. bLast marks the cases where no
			// later job may take it.
			if ("Current".equals(target.getInBackupJob()))
			{
				// the latest dated job before "Current"
				for (String tmpJob : listNames())
				{
					if ("Current".equals(tmpJob))
					{
						break;
					}
					// Job names accepted here are four digits followed by five "-dd" groups; other
					// names are passed over.
					if (tmpJob.matches("\\d{4}(-\\d{2}){5}"))
					{
						nextJob = tmpJob;
					}
				}
				// If the latest dated job is the one the entry was backed up by, nothing later can
				// inherit it.
				if (nextJob.equals(target.getBackupJob()))
				{
					bLast = true;
				}
			}
			else
			{
				// the first dated job after this one
				for (Iterator it = listNames().iterator(); it.hasNext();)
				{
					String tmpJob = (String)it.next();

					// Reaching "Current" or the last listed name sets bLast, so the final name is
					// never chosen as the successor. For example, with names [A, B, Current] and
					// job A, B is chosen if B compares above A; with job B the loop reaches
					// "Current" and sets bLast.
					if ("Current".equals(tmpJob) || !it.hasNext())
					{
						bLast = true;
						break;
					}
					if (tmpJob.matches("\\d{4}(-\\d{2}){5}") && tmpJob.compareTo(job) > 0)
					{
						nextJob = tmpJob;
						break;
					}
				}
			}

			// The entry moves only when a successor exists, differs from the entry's own backup
			// job and bLast is not set; otherwise it is removed and deleted in place.
			if (!nextJob.equals(target.getBackupJob()) && nextJob.length() != 0 && !bLast)
			{
				// A matching entry already present in the successor job is removed and deleted
				// first, and reported as purged, so that the move does not collide with it.
				BackupFile tmp = getBackupFile(nextJob, target.getFullPath(), target.getType(), "");
				if (tmp != null)
				{
					removeFromIndex(nextJob, tmp);
					isDeleted &= deleteFileWithExt(tmp, "BFS.delete");
					collector.purged(tmp);
				}

				String sPath = target.getFullPath();
				String sType = target.getType();
				String sBackupJob = target.getBackupJob();
				BackupFileCollector moveCollector = new BackupFileCollector();
				try
				{
					try
					{
						moveFile(job, sPath, nextJob, sPath, sType, sBackupJob, sBackupJob, moveCollector, false, false);
					}
					catch (BfsMoveException e)
					{
					}
				}
				catch (BfsStateException e)
				{
					BackupFile srcFile = getBackupFile(job, sPath, sType, sBackupJob);
					if (srcFile == null)
					{
						throw new BfsException("[BackupFileSystem.removeBackupFileIndex] Unable to find backup file for  sFromJob='" + job + "' sFromPath='" + sPath + "' sFromType='" + sType + "' sFromBackupByJob='" + sBackupJob + "'");
					}
					removeFromIndex(job, srcFile);
					moveCollector.addError(new BfsStateException("Backup File index is removed." + e));
				}
				// The caller's collector sees the entry leave this job and appear in the successor
				// job, whatever happened inside moveFile.
				collector.removed(target);
				target.setInBackupJob(nextJob);
				collector.added(target);
			}

			else
			{
				removeFromIndex(job, target);
				collector.removed(target);
				isDeleted = isDeleted & deleteFileWithExt(target, "BFS.delete");
			}
		}
		return isDeleted;
	}

	/**
	 * Finds the stored entry matching aFile in sInJob, clears its in-index flag and deletes its
	 * row through the inherited two-argument deleteBackupFile. Returns that entry, or null when
	 * aFile is null or no row matches.
	 */
	private BackupFile removeFromIndex(String sInJob, BackupFile aFile) throws BfsIoException
	{
		if (aFile == null)
		{
			return null;
		}
		BackupFile logFile = getFirstBackupFile(sInJob, aFile);

		if (logFile == null)
		{
			return null;
		}
		logFile.setInIndex(false);
		deleteBackupFile(sInJob, logFile);
		return logFile;
	}



	/**
	 * Returns false as soon as it finds an indexed direct child of parentPath (a null parent
	 * matches a null parentPath). Without cleanEntry, incomplete children are ignored. True
	 * therefore means that no such child exists, which is how the move and delete code read it.
	 */
	private boolean refreshIndex(String job, String parentPath, boolean cleanEntry) throws BfsIoException, BfsIndexException
	{
		BackupFileIterator bfsIterator = listFiles(job, parentPath, null);
		BackupFile tmp;
		while (bfsIterator.hasNext())
		{
			tmp = bfsIterator.nextFile();
			if (!tmp.isInIndex())
			{
				continue;
			}
			{
				if (!cleanEntry && !tmp.isCompleted())
				{
					continue;
				}
				String tmpParent = BackupFile.getParent(tmp.getFullPath());
				if (parentPath == null && tmpParent == null)
				{
					return false;
				}
				if (tmpParent != null && tmpParent.equals(parentPath))
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Job names are the folder names directly under the index folder, listed through fileSystem
	 * when it is set.
	 */
	public final ArrayList<String> listNames() throws BfsException, LfsException
	{
		return listJobs(fileSystem, getIndexFolder());
	}

	@Override
	public String toString()
	{
		// Renders as "[BackupSetSystem][user(setId)]".
		StringBuffer sb = new StringBuffer();
		sb.append("[BackupSetSystem]");
		sb.append("[");
		sb.append(userName);
		sb.append("(");
		sb.append(backupSetId);
		sb.append(")");
		sb.append("]");

		return sb.toString();
	}


	/**
	 * Indexes with writeLog set; that flag is the only difference from addFileToIndex calls made
	 * with false.
	 */
	private boolean saveFile(String sInlobName, BackupFile file) throws BfsException
	{
		return addFileToIndex(sInlobName, file, true, false, true, true);
	}

	/**
	 * Only writeLog is forwarded; replace, order and rename flags are passed to addFile as true,
	 * false and true whatever the caller gives, and the CRC check stays on.
	 */
	private boolean addFileToIndex(String sInJobName, BackupFile file, boolean replaceObsolete, boolean checkJobOrder, boolean renameVersion, boolean writeLog) throws BfsException
	{
		return addFile(sInJobName, file, true, false, true, writeLog, false);
	}

	/**
	 * Places an entry under the hashed folder of its parent path in sInJobName and inserts its
	 * row. When the CRC check is on, an existing row for the same key is replaced only if
	 * replaceObsolete holds and, under checkJobOrder, the new backup job compares at or after the
	 * old one. Index failures surface as BfsIoException.
	 */
	private boolean addFile(String sInJobName, BackupFile file, boolean replaceObsolete, boolean checkJobOrder, boolean renameVersion, boolean writeLog, boolean ignoreCrcCheck) throws BfsException
	{
		try
		{
			// lets the handler below compile
			if (false) throw (BdbException) null;
			if (file == null || file.getFullPath() == null)
			{
				return false;
			}
			BackupFile existingFile = null;
			// Delta and delta-checksum entries, and links to them, skip the lookup for an existing
			// row, so nothing is replaced for them here.
			if (!file.isDeltaFile() && !file.isDeltaChecksumFile() && !file.isLink2Delta() && !file.isLink2DeltaChecksum())
			{
				existingFile = getFirstBackupFile(sInJobName, file);
			}

			if (ignoreCrcCheck == false && existingFile != null && existingFile.isInIndex())
			{
				existingFile.setBSetPath(getIndexFolder().getPath());
				int nCompareBackupJob = file.getBackupJob().compareTo(existingFile.getBackupJob());
				boolean cdp = replaceObsolete;
				cdp = cdp && (!checkJobOrder || nCompareBackupJob >= 0);

				if (!cdp)
				{
					throw new BfsException("Backup file (" + file.toString() + ") exists in index already");
				}
				// The old row is deleted and its header file removed: through fileSystem only when
				// it is set and writeLog is true, otherwise through java.io.File.
				deleteBackupFile(sInJobName, existingFile);
				File f = existingFile.getFile();

				if (this.fileSystem != null && writeLog == true)
				{
					if (fileSystem.exists(f.getAbsolutePath()))
					{
						fileSystem.delete(f.getAbsolutePath());
					}
				}

				else
				{
					if (f.exists())
					{
						f.delete();
					}

				}
			}
			String sFullPath = file.getFullPath();
			String sInBackupJob = file.getBackupJob();
			String sType = file.getType();
			// The name is built from the path's CRC, the type and the entry's backup job, decimal
			// form, for example "255.J.del".
			String sFileName = buildFileName(getCrc(sFullPath), sType, sInBackupJob, false);

			File parent = BackupSetFileSystem.getHashedFile(getIndexFolder(), sInJobName, BackupFile.getParent(sFullPath));

			File f = null;
			int nDuplicate = 0;

			// Tries "name", "name.1", "name.2" and so on until a slot is free or already belongs
			// to the same full path. For example, two paths with the same CRC and type "T" end up
			// as "n" and "n.1".
			if (renameVersion)
			{
				// find a free file name, appending ".<n>" for other files with the same CRC
				do
				{
					f = new File(parent, sFileName + (nDuplicate > 0 ? "." + Integer.toString(nDuplicate) : ""));


					boolean exist = (this.fileSystem != null ? this.fileSystem.exists(f.getPath()) : f.exists());
					if (!exist)
					{
						break;
					}

					BackupFile anotherFile = null;
					try
					{

						anotherFile = new BackupFile(f, fileSystem);
					}
					catch (java.io.IOException e)
					{
						// A slot whose header cannot be read is deleted, an error event is fired,
						// and the slot is reused.
						if (this.fileSystem != null)
						{
							this.fileSystem.delete(f.getPath());
						}

						else
						{
							f.delete();
						}

						Exception newException = new Exception("[BackupFileSystem.addFile] Header of file " + f.getAbsoluteFile() + " is corrupted. It is now deleted.", e);
						event.fireSystemErrorEvent(new ExceptionMessage(newException, userName));
						break;
					}
					// A slot holding the same full path is taken over, and under the CRC check its
					// file is deleted after the same replace rule as above. A refusal here throws
					// BfsQuotaException, which several callers catch and ignore.
					if (anotherFile.getFullPath().equals(file.getFullPath()))
					{
						if (ignoreCrcCheck == false)
						{
							int nCompareBackupJob = file.getBackupJob().compareTo(anotherFile.getBackupJob());
							boolean cdp = replaceObsolete;
							cdp = cdp && (!checkJobOrder || nCompareBackupJob >= 0);

							if (!cdp)
							{
								throw new BfsQuotaException("[BackupFileSystem.addFile] The same backup file, " + "ServerPath=" + file.getFile().getPath() + ", ClientPath=" + file.getFullPath() + "," + " exists already. It should not be added again.");
							}

							if (this.fileSystem != null)
							{
								this.fileSystem.delete(f.getPath());
							}

							else
							{
								f.delete();
							}
						}
						break;
					}
					nDuplicate++;
				}
				while (true);

			}
			else
			{
				// Without renaming, the entry keeps its current server file name and is moved
				// under the hashed parent folder.
				file.setBSetPath(getIndexFolder().getPath());
				f = new File(parent, FileUtil.getFileName(file.getFile().getAbsolutePath()));
			}

			file.setFile(f);


			file.setInIndex(true);
			insertBackupFile(sInJobName, file);
			return true;
		}
		catch (BdbException e)
		{
			String sMsg = resolvePath("[BackupFileSystem.addFile]");
			throw new BfsIoException(sMsg, e);
		}
	}

	/**
	 * Resolves a Link to a completed entry: setName gives the job, sourcePath the backup-by job,
	 * key the path and targetPath the type. A missing entry throws BfsVolumeException and an
	 * incomplete one throws BfsLockException, which callers use to skip or tolerate the link.
	 */
	private BackupFile getTargetBackupFile(Link backupFile) throws BfsLockException, BfsIoException, BfsVolumeException
	{
		String fjob = backupFile.setName;
		String jobname = backupFile.sourcePath;
		String link = backupFile.key;
		String type = backupFile.targetPath;
		BackupFile tmp = getBackupFile(fjob, link, type, jobname);
		if (tmp == null)
		{
			throw new BfsVolumeException("[BackupFileSystem.getTargetBackupFile] File '" + link + "' in Job ='" + fjob + "' FullBackupJob='" + jobname + "' Type='" + type + "' does not exists!");
		}
		if (!tmp.isCompleted())
		{
			throw new BfsLockException("[BackupFileSystem.getTargetBackupFile] File '" + link + "' in Job ='" + fjob + "' FullBackupJob='" + jobname + "' Type='" + type + "' does not complete!");
		}

		return tmp;
	}

	public final BackupFile getBackupFile(String str) throws BfsException
	{
		// The string is parsed with Link.parseLink and resolved with the same rules as any other
		// link.
		Link target = Link.parseLink(str);
		return getTargetBackupFile(target);
	}

	public final String getUserName()
	{
		return userName;
	}

	public final String getBackupSetId()
	{
		return backupSetId;
	}

	/**
	 * Compares the parent folders of both paths instead of the full paths; see comparePaths.
	 */
	private static boolean isNewerPath(final String path, RpsSenderConfig rpsSenderConfig)
	{
		return comparePaths(path, true, rpsSenderConfig);
	}

	// Compares the path, part by part, with the path RPS is currently replicating
	private static boolean comparePaths(final String path, boolean bFolderOnly, RpsSenderConfig rpsSenderConfig)
	{
		// Splits both paths on the separator that FileUtil reports for path, then compares them
		// level by level, ignoring case on Windows and Mac. The first differing level decides:
		// true when the replicating level is greater. With no difference, the result is true when
		// the replicating path has at least as many levels. For example, with "a/b/c" replicating,
		// "a/a/z" gives true, "a/b/c" gives true and "a/b/d" gives false; no session or an empty
		// replicating path gives false.
		boolean cdp = false;
		if (rpsSenderConfig != null && !"".equals(rpsSenderConfig.getReplicatingPath()))
		{
			String sReplicatingPath = bFolderOnly ? FileUtil.getParentPath(rpsSenderConfig.getReplicatingPath()) : rpsSenderConfig.getReplicatingPath();
			String sPath = bFolderOnly ? FileUtil.getParentPath(path) : path;
			if (null != sReplicatingPath && null != sPath)
			{
				String separator = new StringBuffer(1).append(FileUtil.getSeparator(path)).toString();
				String replicatingPaths[] = StringUtil.split(sReplicatingPath, separator);
				String filePaths[] = StringUtil.split(sPath, separator);
				for (int l = 0; l < replicatingPaths.length && l < filePaths.length; l++)
				{
					int nResult = !Environment.isWindows && !Environment.isMac ? replicatingPaths[l].compareTo(filePaths[l]) : replicatingPaths[l].compareToIgnoreCase(filePaths[l]);
					if (bFolderOnly)
					{
						// In folder mode, reaching the last level of either path returns true
						// before that level is compared. For example, parents "x/y" and "x/z" give
						// true, while "a/b/c" and "a/d/e" give false at the second level.
						if (l == replicatingPaths.length - 1 ||
								l == filePaths.length - 1)
						{
							return true;
						}
						else if (l > 4 && (replicatingPaths[l].startsWith("0x") || replicatingPaths[l].equals("root")) && (replicatingPaths[l - 1].matches("\\d{4}(-\\d{2}){5}") || replicatingPaths[l - 1].equals("Current")))
						{
							return true;
						}
					}
					if (nResult != 0)
					{
						if (nResult > 0)
						{
							cdp = true;
						}

						return cdp;
					}
				}
				// Only reached when every compared level was equal; a longer replicating path, or
				// one of equal length outside folder mode, counts as at-or-after.
				if (bFolderOnly && replicatingPaths.length > filePaths.length)
				{
					return true;
				}
				else if (replicatingPaths.length >= filePaths.length)
				{
					return true;
				}
			}
		}
		return cdp;
	}


	private static void writeHeader(BackupFile backupFile, RpsSenderConfig rpsSenderConfig, LoggedFileSystem fileSystem) throws java.io.IOException
	{
		BackupFile file = backupFile;
		LoggedFileSystem fs = fileSystem;
		// The header write is logged only when a session is enabled and the file system is
		// logging; in every other case it is written unlogged.
		if (rpsSenderConfig != null && rpsSenderConfig.isEnabled() && fs != null && fs.isLogging())
		{
			if (debugRps)
			{
				System.out.println(System.currentTimeMillis() + " Writing header of " + file.getFile().getPath() + ", log = true, replicating = " + rpsSenderConfig.getReplicatingPath());
			}

			file.writeHeader(true, null);
		}
		else
		{
			file.writeHeader(false, null);
			if (debugRps)
			{
				System.out.println(System.currentTimeMillis() + " Writing header of " + file.getFile().getPath() + ", log = false, replicating = " + rpsSenderConfig.getReplicatingPath());
			}
		}
	}

	/**
	 * Lists index rows directly from a database. A non-empty path filter selects the key range
	 * between the minimum and maximum "F" keys of that path within sInBackupJob; otherwise rows
	 * are listed by job and current job name through the index helper.
	 */
	public static BackupFileIterator listFilesInDb(BlockDB db, String sInBackupJob, String sCurrentJobName, NameFilter filter, String sFullPathFilter)
	{
		if (sFullPathFilter != null && sFullPathFilter.length() > 0)
		{
			BackupFile backupFileKeyMin = BackupFile.getPathMin(sFullPathFilter, "F");
			BackupFile backupFileKeyMax = BackupFile.getPathMax(sFullPathFilter, "F");

			BackupFileKey backupFileIndexKeyMinimum = new BackupFileKey(sInBackupJob, backupFileKeyMin);
			BackupFileKey backupFileIndexKeyMaximum = new BackupFileKey(sInBackupJob, backupFileKeyMax);

			return BackupSetIndex.listBackupFilesInRange(db, backupFileIndexKeyMinimum, backupFileIndexKeyMaximum, true, filter);
		}
		else
		{

			return BackupSetIndex.listBackupFilesOfPath(db, sInBackupJob, sCurrentJobName, filter);
		}

	}
}
