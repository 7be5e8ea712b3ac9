/*
 * Keeps an index of backup file rows for one backup set in two block database tables. Rows whose
 * backup job is "Current" go to the table opened as "index", and every other job goes to
 * "r-index"; each insert, update, delete, lookup and range listing picks its table by that rule.
 * The tables sit in files/<index folder> under the home folder and are opened in the constructor,
 * while commit, lock-file updates, closeIndex and deleteIndex act on both. When a lookup or
 * listing finds nothing, or a delete fails to write, the rows of one client folder are rebuilt
 * from an index.dat file or from the headers of the backup files stored there, and the operation
 * is retried once. Two flags are shared by the methods: indexCorrupted, set by resolvePath on a
 * failure and never cleared, and interrupted, set once by interrupt; most table operations throw
 * once either is set.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.db.bdb.BdbDataException;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BdbReadException;
import com.ixdaria.afc.db.bdb.BdbWriteException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.Table;
import com.ixdaria.afc.event.CorruptedIndexEvent;
import com.ixdaria.afc.event.ExceptionMessage;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.SimpleMessage;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.BoundedCache;
import com.alrero.backup.Closeable;
import com.alrero.backup.CsvReader;
import com.alrero.backup.LruCache;
import com.alrero.backup.Version;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * Index of the backup files of a backup set, kept in two block databases: "index" for the Current
 * backup job and "r-index" for all other backup jobs.
 */
abstract public class BackupSetIndex implements FileSystemAccess, BfsConfig, Closeable
{
	/**
	 * Both switches come from system properties read once, when the class loads, so changing a
	 * property later has no effect; a property turns its switch on only when its value is "true"
	 * in any letter case.
	 */
	private static final String debugProperty =
		System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.debug");

	private static final boolean debugEnabled =
		BfsConfig.bfsDebug || "true".equalsIgnoreCase(debugProperty);

	private static final String infoProperty =
		System.getProperty("com.ixdaria.afc.bfs.BackupSetIndex.info");

	/**
	 * Turning on debug also turns on info, so infoEnabled is true whenever debugEnabled is.
	 */
	private static final boolean infoEnabled =
		debugEnabled || "true".equalsIgnoreCase(infoProperty);

	static
	{
		"true".equalsIgnoreCase(System.getProperty("internal.com.ixdaria.afc.bfs.BackupSetIndex.tuning"));
	}

	// set to true once the index is found corrupted
	private boolean indexCorrupted = false;

	/**
	 * Set only by interrupt() and never cleared. Once it is true, the table operations throw
	 * BfsIndexException carrying interruptMessage, and isReady() returns false.
	 */
	private boolean interrupted = false;

	/**
	 * Holds the rows of the "Current" job. The other table holds rows of every other job name,
	 * including a null job, because each router tests with "Current".equals(...).
	 */
	private Table indexTable;
	private Table reverseIndexTable;

	/**
	 * Always homeFolder/files/<indexFolderName>; it holds both table files and is the base passed
	 * to BackupSetFileSystem.getHashedFile in refreshIndex.
	 */
	private File indexFolder;
	private File homeFolder;

	protected GeneralEvent event;
	/**
	 * May be null. Folder creation, file deletion and index.dat reading in this class fall back to
	 * plain java.io calls when it is.
	 */
	protected LoggedFileSystem fileSystem;

	/**
	 * Null until interrupt() fills it with the name of the interrupting thread and the method;
	 * every later interrupt check throws with this text.
	 */
	private String interruptMessage = null;

	/**
	 * Marks the client folder and job pairs that refreshIndex has just reloaded; only refreshIndex
	 * reads or writes it, and closeIndex clears it.
	 */
	private LruCache cache = new BoundedCache(16);

	@SneakyThrows
	protected BackupSetIndex(String homeFolderPath, String indexFolderName, LoggedFileSystem fileSystem, String accessMode, GeneralEvent event,
						  CorruptedIndexEvent corruptEvent) 
	{
		File filesFolder = null;
		String indexPath = indexFolderName;
		String path = homeFolderPath;

		// Example: home "h" and index folder name "idx" give the index folder h/files/idx.
		filesFolder = new File(path, "files");
		indexFolder = new File(filesFolder, indexPath);
		// The folder is created through the logged file system when one is given, and with plain
		// File.mkdirs when that throws IOException or no file system is given.
		if (!indexFolder.exists())
		{
			if (fileSystem != null)
			{
				try
				{
					// lets the handler below compile
					if (false) throw (IOException) null;
					fileSystem.mkdirs(indexFolder.getPath());
				}
				catch (IOException ioe)
				{
					indexFolder.mkdirs();
				}
			}
			else
			{
				indexFolder.mkdirs();
			}
		}

		this.homeFolder = new File(homeFolderPath);
		this.fileSystem = fileSystem;

		// This must be set before anything below runs, since the info message, resolvePath and
		// deleteIndex all fire their events through it.
		this.event = event;

		if (infoEnabled)
		{
			String sMsg = MessageFormat.format("[BackupSetIndex.init][{0}] sAccessMode={1}",
				new Object[] {indexFolder.getPath(), accessMode});
			event.fireSystemInfoEvent(new SimpleMessage(sMsg, getBackupSetName()));
		}

		// map.bdb and its .tmp copy are deleted on every open, whatever they hold.
		File fMapDB = new File(indexFolder, "map.bdb");
		fMapDB.delete();

		File fMapDBBackup = new File(indexFolder, "map.bdb.tmp");
		fMapDBBackup.delete();
		
		// Version.majorVersion is compared as a string, so this branch runs when it sorts before
		// "6"; only then are leftover .tmp copies of the two table files removed.
		if (Version.majorVersion.compareTo("6") < 0)
		{
			File fIndexBackup = new File(indexFolder, "index.bdb.tmp");
			fIndexBackup.delete();

			File fIndexBackup2 = new File(indexFolder, "r-index.bdb.tmp");
			fIndexBackup2.delete();
		}
		
		// The order matters for the cleanup below: if opening r-index fails, indexTable may
		// already be open and is the one that has to be closed.
		try
		{
			indexTable = openIndexTable("index", false, accessMode ); // rows of the Current backup job
			reverseIndexTable = openIndexTable("r-index", false, accessMode ); // rows of all other backup jobs
		}
		catch (BdbReadException e)
		{
			// Each table is closed in its own try, so failing to close one does not skip the
			// other; close IOExceptions are dropped so the caller sees the original read
			// exception.
			try
			{
				// lets the handler below compile
				if (false) throw (IOException) null;
				if (indexTable != null)
				{
					indexTable.close();
				}
			}
			catch (IOException ioe)
			{}

			try
			{
				// lets the handler below compile
				if (false) throw (IOException) null;
				if (reverseIndexTable != null)
				{
					reverseIndexTable.close();
				}
			}
			catch (IOException ioe)
			{}

			throw e;
		}
		catch (BdbDataException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			// Builds the error message and sets indexCorrupted in one call. deleteIndex does not
			// check that flag, so the deletion below still runs.
			String sErrMsg = resolvePath("[BackupSetIndex.init]");

			// the index is now marked corrupted; try to delete it
			try
			{
				deleteIndex();
			}
			catch (Throwable te)
			{
				// When deleting fails, the deletion error becomes the cause and the original open
				// failure is not attached.
				throw new BfsIoException(sErrMsg, te);
			}

			throw new BfsIoException(sErrMsg, e);
		}
	}

	/**
	 * Returns the CRC-32 of the UTF-8 bytes, a value from 0 to 4294967295, so the -1 returned for
	 * null or empty input never equals a real checksum. loadPre5530Index uses the decimal form of
	 * this value as a file name.
	 */
	protected final static long getCrc(String sInput)
	{
		if (sInput == null || "".equals(sInput))
			return -1;

		try
		{
			CRC32 crc = new CRC32();
			crc.update(sInput.getBytes("UTF8"));
			return crc.getValue();
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform is required to support UTF-8, so this branch is not expected to
			// run.
			throw new RuntimeException("[BackupSetIndex.getCRC] Unexpected UnsupportedEncodingException",
				e);
		}
	}

	public final void updateLockFiles() throws BfsIoException, BfsIndexException
	{
		if (debugEnabled)
		{
			String sMsg = new StringBuilder().append("[BackupSetIndex.updateBdbLockFiles][").append(
				indexFolder.getPath()).append("]").toString();
			event.fireDebugEvent(sMsg);
		}

		// The interrupt is checked before corruption, so an index that is both interrupted and
		// corrupted reports the interrupt message. The same order is used by the other row
		// operations.
		if (interrupted)
		{
			throw new BfsIndexException(interruptMessage);
		}

		if (indexCorrupted)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.updateBdbLockFiles]");
			throw new BfsIoException(sErrMsg);
		}

		indexTable.updateLockFile();
		reverseIndexTable.updateLockFile();
	}

	public final void commit() throws BfsIoException, BfsIndexException
	{
		if (debugEnabled)
		{
			String sMsg = new StringBuilder().append("[BackupSetIndex.commit][").append(
				indexFolder.getPath()).append("]").toString();
			event.fireDebugEvent(sMsg);
		}

		if (interrupted)
		{
			throw new BfsIndexException(interruptMessage);
		}

		if (indexCorrupted)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.commit]");
			throw new BfsIoException(sErrMsg);
		}

		// The r-index commit sits in finally, so it is attempted even when the index commit fails.
		// If both fail, the exception thrown from finally replaces the first one.
		try
		{
			// lets the handler below compile
			if (false) throw (BdbException) null;
			indexTable.commit();
		}
		catch (BdbException e)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.commit] Unable to commit "
				+ indexTable.getTablePath());
			throw new BfsIoException(sErrMsg, e);
		}
		finally
		{
			try
			{
				// lets the handler below compile
				if (false) throw (BdbException) null;
				reverseIndexTable.commit();
			}
			catch (BdbException e)
			{
				String sErrMsg = resolvePath("[BackupSetIndex.commit] Unable to commit "
					+ indexTable.getTablePath());
				throw new BfsIoException(sErrMsg, e);
			}
		}
	}

	@SneakyThrows
	public final void deleteIndex()
	{
		if (infoEnabled)
		{
			String sMsg = new StringBuilder().append("[BackupSetIndex.deleteIndex][").append(
				indexFolder.getPath()).append("]").toString();
			event.fireDebugEvent(sMsg);
		}

		if (interrupted)
		{
			throw new BfsIndexException(interruptMessage);
		}
			
		try
		{
			if (indexTable != null)
			{
				indexTable.deleteTable();
			}
			else 
			{
				File indexPath = new File(indexFolder, "index.bdb");
				indexPath.delete();
			}
			
			if(reverseIndexTable != null)
			{
				reverseIndexTable.deleteTable();
			}
			else 
			{
				File reverseIndexPath = new File(indexFolder, "r-index.bdb");
				reverseIndexPath.delete();
			}
		}
		catch (Throwable e)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.delete]");

			throw new BfsIoException(sErrMsg, e);
		}
	}

	public final void closeIndex() throws BfsIndexException
	{
		if (infoEnabled)
		{
			String sMsg = new StringBuilder().append("[BackupSetIndex.closeIndex][").append(
				indexFolder.getPath()).append("]").toString();
			event.fireDebugEvent(sMsg);
		}

		// An interrupted index throws here before either table is closed or the cache cleared.
		if (interrupted)
		{
			throw new BfsIndexException(interruptMessage);
		}
		
		// Close failures are reported as system error events, not thrown, and each table is closed
		// in its own try so that one failure does not leave the other open.
		try
		{
			indexTable.close();
		}
		catch (Throwable e)
		{
			BfsException e1 = new BfsException("[BackupSetIndex.closeIndex] Unable to close "
				+ indexTable.getTablePath(), e);
			event
				.fireSystemErrorEvent(new ExceptionMessage(e1, getBackupSetName()));
		}

		try
		{
			reverseIndexTable.close();
		}
		catch (Throwable e)
		{
			BfsException e1 = new BfsException("[BackupSetIndex.closeIndex] Unable to close "
				+ reverseIndexTable.getTablePath(), e);
			event.fireSystemErrorEvent(new ExceptionMessage(e1, getBackupSetName()));
		}

		// Clearing the cache lets the next refreshIndex of any folder load again without first
		// meeting an old mark.
		cache.clear();
	}

	final public LoggedFileSystem getFileSystem()
	{
		return fileSystem;
	}

	public String getBackupSetName()
	{
		// name of the home folder that holds "files/<index folder>"
		return indexFolder.getParentFile().getParentFile().getName();
	}

	final public File getIndexFolder()
	{
		return indexFolder;
	}

	final public String getRootPath()
	{
		return indexFolder.getPath();
	}

	final public File getHomeFolder()
	{
		return homeFolder;
	}

	final public GeneralEvent getEvent()
	{
		return event;
	}

	public final boolean isIndexCorrupted()
	{
		return indexCorrupted;
	}

	public final boolean isInterrupted()
	{
		return interrupted;
	}
	
	/**
	 * Sets indexCorrupted, which no method here clears, and returns the error text. Example:
	 * resolvePath("[BackupSetIndex.commit]") returns that prefix, then "@" and the hex of
	 * hashCode(), then " Index corrupted '", the index folder path and a closing quote. Every
	 * caller that builds an error message this way also marks the index corrupted.
	 */
	final public String resolvePath(String path)
	{
		if (debugEnabled)
		{
			String sMsg = new StringBuilder().append("[BackupSetIndex.setIndexCorrupted][").append(
				indexFolder.getPath()).append("]").toString();
			event.fireDebugEvent(sMsg);
		}

		indexCorrupted = true;

		String sErrMsg = path + "@" + Integer.toHexString(hashCode()) + " Index corrupted '"
			+ indexFolder.getPath() + "'";

		return sErrMsg;
	}

	/**
	 * Works only once: the first call records the thread name and method and sets interrupted, and
	 * a second call throws with the first call's message. Example: a thread named "worker" and
	 * method "close" give "BackupSetIndex has been interrupted by Thread=worker Method=close". trd
	 * must not be null, because its name is read.
	 */
	final public void interrupt(Thread trd, String method) throws BfsIndexException
	{
		if (debugEnabled)
		{
			String sMsg = new StringBuilder().append("[BackupSetIndex.setIndexCorrupted][").append(
				indexFolder.getPath()).append("]").toString();
			event.fireDebugEvent(sMsg);
		}

		if (interrupted)
		{
			throw new BfsIndexException(interruptMessage);
		}
		
		interrupted = true;
		interruptMessage = new StringBuilder()
			.append("BackupSetIndex has been interrupted by Thread=").append(trd.getName()).append(
				" Method=").append(method).toString();
				
	}

	/**
	 * True while the index tables are open and the index was not interrupted, so its listings can
	 * be used.
	 */
	public final boolean isReady()
	{
		return indexTable != null && !interrupted;
	}

	public final boolean isActive()
	{
		if (debugEnabled)
		{
			String sMsg = new StringBuilder().append("[BackupSetIndex.isActive][").append(
				indexFolder.getPath()).append("]").toString();
			event.fireDebugEvent(sMsg);
		}

		// Returns false only when neither table reports itself active; one active table is enough
		// for true.
		if (!indexTable.isActive() && !reverseIndexTable.isActive())
			return false;

		return true;

	}

	public final void setLastActivity()
	{
		if (debugEnabled)
		{
			String sMsg = new StringBuilder().append("[BackupSetIndex.setLastActivity][").append(
				indexFolder.getPath()).append("]").toString();
			event.fireDebugEvent(sMsg);
		}
		// Unlike the row operations, this does not check the interrupted or corrupted flags.
		indexTable.setLastActivity();
		reverseIndexTable.setLastActivity();
	}

	public final BackupFileIterator listFiles(String backupJob, String clientPath, NameFilter filter)
			throws BfsIoException, BfsIndexException
	{
		// Lists a directory: both subdirectory rows and file rows, with one refresh from disk if
		// nothing is found.
		return listFiles(backupJob, clientPath, true, filter, true, true);
	}

	/**
	 * Lists the backup files of a backup job under a client path.
	 * 
	 * @return iterator of BackupFile
	 */
	public final BackupFileIterator listFiles(String backupJob, String clientPath,
		boolean isDirPath, NameFilter filter, boolean listDirs, boolean listFileEntries)
		throws BfsIoException, BfsIndexException
	{
		// Only corruption is checked here; an interrupt is caught later, by listBackupFiles.
		if (indexCorrupted)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.listFiles]");
			throw new BfsIoException(sErrMsg);
		}

		return listFilesRetry(backupJob, clientPath, isDirPath, filter, listDirs, listFileEntries, true);
	}

	protected final BackupFile getFirstBackupFile(String backupJob, BackupFile backupFile)
			throws BfsIoException
	{
		if (debugEnabled)
		{
			String sMsg = MessageFormat.format(
				"[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}''",
				new Object[] {indexFolder.getPath(), backupJob, backupFile.getFullPath()});
			event.fireDebugEvent(sMsg);
		}

		if (indexCorrupted)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.getFirstBackupFile]");
			throw new BfsIoException(sErrMsg);
		}

		// Any failure, including the interrupt raised by the inner method, reaches the caller as
		// BfsIoException and leaves the index marked corrupted.
		try
		{
			return getFirstBackupFileRefresh(backupJob, backupFile, true);
		}
		catch (Throwable t)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.getFirstBackupFile]");
			throw new BfsIoException(sErrMsg, t);
		}
	}

	/**
	 * Delete BackupFile row with sBackupJob and bf.
	 */
	protected final void deleteBackupFile(String backupJob, BackupFile backupFile)
			throws BfsIoException
	{
		if (infoEnabled)
		{
			String sMsg = MessageFormat.format(
				"[BackupSetIndex.deleteBackupFile][{0}] sBackupJob={1} bf=''{2}'' ",
				new Object[] {indexFolder.getPath(), backupJob, backupFile.getFullPath()});
			event.fireDebugEvent(sMsg);
		}

		if (indexCorrupted)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.deleteBackupFile]");
			sErrMsg += " sBackupJob=" + backupJob + " bf="
				+ ((backupFile == null) ? "null" : backupFile.toString());
			throw new BfsIoException(sErrMsg);
		}

		// The interrupt is checked inside deleteBackupFileRefresh, and its BfsIndexException is
		// caught below and turned into BfsIoException, with the index marked corrupted.
		try
		{
			deleteBackupFileRefresh(backupJob, backupFile, true);
		}
		catch (Throwable t)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.deleteBackupFile]");
			sErrMsg += " sBackupJob=" + backupJob + " bf="
				+ ((backupFile == null) ? "null" : backupFile.toString());
			throw new BfsIoException(sErrMsg, t);
		}
	}

	/**
	 * Update an existing backup file row.
	 * 
	 * @param backupJob The backup job of the backup file
	 * @param backupFile The backup file row
	 */
	protected final void updateBackupFile(String backupJob, BackupFile backupFile)
			throws BfsIoException, BfsIndexException
	{
		if (infoEnabled)
		{
			String sMsg = MessageFormat.format(
				"[BackupSetIndex.updateBackupFile][{0}] sBackupJob={1} bf=''{2}'' ", new Object[] {
					indexFolder.getPath(), backupJob, backupFile.getFullPath()});
			event.fireDebugEvent(sMsg);
		}

		if (interrupted)
		{
			throw new BfsIndexException(interruptMessage);
		}

		if (indexCorrupted)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.updateBackupFile]");
			sErrMsg += " sBackupJob=" + backupJob + " bf="
				+ ((backupFile == null) ? "null" : backupFile.toString());
			throw new BfsIoException(sErrMsg);
		}
		
		try
		{
			// The routing rule used by every row operation: "Current" rows live in indexTable, and
			// all others, including a null job, live in reverseIndexTable.
			if ("Current".equals(backupJob))
			{
				indexTable.update(backupFile, backupFile);
			}
			else
			{
				reverseIndexTable.update(backupFile, backupFile);
			}
		}
		catch (Throwable t)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.updateBackupFile]");
			sErrMsg += " sBackupJob=" + backupJob + " bf="
				+ ((backupFile == null) ? "null" : backupFile.toString());
			throw new BfsIoException(sErrMsg, t);
		}
	}

	/**
	 * Insert a <code>BackupFile</code> into the BackupSetIndex
	 */
	protected final void insertBackupFile(String backupJob, BackupFile backupFile)
			throws BfsIoException, BfsIndexException
	{
		if (infoEnabled)
		{
			String sMsg = MessageFormat.format(
				"[BackupSetIndex.insertBackupFile][{0}] sBackupJob={1} bf=''{2}''", new Object[] {
					indexFolder.getPath(), backupJob, backupFile.getFullPath()});
			event.fireDebugEvent(sMsg);
		}

		if (interrupted)
		{
			throw new BfsIndexException(interruptMessage);
		}
		
		if (indexCorrupted)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.insertBackupFile]");
			sErrMsg += " sBackupJob=" + backupJob + " bf="
				+ ((backupFile == null) ? "null" : backupFile.toString());
			throw new BfsIoException(sErrMsg);				
		}
		
		try
		{
			if ("Current".equals(backupJob))
			{
				// The key is built from both the job and the file; loadBackupFileHeaders builds it
				// the same way, from the job stored in the file header.
				indexTable.insert(new BackupFileKey(backupJob, backupFile), backupFile);
			}
			else
			{
				reverseIndexTable.insert(new BackupFileKey(backupJob, backupFile), backupFile);
			}
		}
		catch (Throwable t)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.insertBackupFile]");
			sErrMsg += " sBackupJob=" + backupJob + " bf="
				+ ((backupFile == null) ? "null" : backupFile.toString());
			throw new BfsIoException(sErrMsg, t);
		}
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	protected void onOpen() {}

	// ///////////////////////////////////////////
	// //////// Start Private Method /////////////
	// ///////////////////////////////////////////

	/**
	 * Get the first backup file matching the key. If none is found and refreshIfError is set,
	 * the index is refreshed once and the lookup is retried.
	 */
	private BackupFile getFirstBackupFileRefresh(String backupJob, BackupFile backupFile, boolean refreshIfError)
			throws BfsIoException, BfsIndexException
	{
		if (debugEnabled)
		{
			String sMsg = MessageFormat.format(
				"[BackupSetIndex.getFirstBackupFile][{0}] sBackupJob={1} bf=''{2}'' bRefreshIndex={3}",
				new Object[] {indexFolder.getPath(), backupJob, backupFile.getFullPath(), new Boolean(refreshIfError)});
			event.fireDebugEvent(sMsg);
		}

		if (interrupted)
		{
			throw new BfsIndexException(interruptMessage);
		}
		
		try
		{
			BackupFile bf = null;
			
			if ("Current".equals(backupJob))
			{
				bf = (BackupFile)indexTable.getFirst(new BackupFileKey(backupJob, backupFile));
			}
			else
			{
				bf = (BackupFile)reverseIndexTable.getFirst(new BackupFileKey(backupJob, backupFile));
			}

			// A miss triggers one refresh of the folder that FileUtil.getParentPath returns for
			// the file's full path, with listAgain true. Only when that refresh reports loaded
			// rows is the lookup repeated, with refreshIfError false so it cannot refresh again.
			if (refreshIfError && bf == null)
			{
				String sClientPath = FileUtil.getParentPath(backupFile.getFullPath());
				try
				{
					if (this.refreshIndex(backupJob, sClientPath, true))
						return getFirstBackupFileRefresh(backupJob, backupFile, false);
				}
				catch (IOException e)
				{
					return null;
				}
			}

			// Rows read from a table are given the logged file system before they are handed out.
			if (bf != null)
			{
				bf.setLFS(fileSystem);
			}

			return bf;
		}
		catch (Throwable t)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.getFirstBackupFile]");
			sErrMsg += " sBackupJob=" + backupJob + " bf="
				+ ((backupFile == null) ? "null" : backupFile.toString());
			sErrMsg += " bRefreshIndex=" + refreshIfError;
			throw new BfsIoException(sErrMsg, t);
		}
	}

	/**
	 * Delete backup file. On a write failure, refreshIndex() is called and the delete retried once
	 * if specified.
	 * @param backupJob Specify backup job when deleting backup file.
	 * @param backupFile Specify backup file when deleting backup file
	 * @param refreshIfError Specify if refreshIndex will be performed if error in deleting the
	 *        backup file
	 */
	private void deleteBackupFileRefresh(String backupJob, BackupFile backupFile, boolean refreshIfError)
			throws BfsIoException, BfsIndexException, BdbWriteException
	{
		if (interrupted)
		{
			throw new BfsIndexException(interruptMessage);
		}
			
		if (indexCorrupted)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.deleteBackupFile]");
			throw new BfsIoException(sErrMsg);				
		}
			
		try
		{
			// lets the handler below compile
			if (false) throw (BdbWriteException) null;
			// Only a BdbWriteException leads to a refresh; every other failure passes straight to
			// the caller.
			if ("Current".equals(backupJob))
			{
				indexTable.delete(backupFile);
			}
			else
			{
				reverseIndexTable.delete(backupFile);
			}
		}
		catch (BdbWriteException e)
		{
			// On a write failure with refreshIfError set, the parent folder is reloaded. If rows
			// were loaded, the delete is tried once more with refreshIfError false and the method
			// returns, and a failure of that retry propagates. If the refresh loaded nothing, or
			// threw an IOException that is reported as an error event, the original write
			// exception is rethrown.
			if (refreshIfError)
			{
				String sClientPath = FileUtil.getParentPath(backupFile.getFullPath());
				try
				{
					if (this.refreshIndex(backupJob, sClientPath, true))
					{
						deleteBackupFileRefresh(backupJob, backupFile, false);
						return;
					}
				}
				catch (IOException ioe)
				{
					String sErrMsg = new StringBuilder().append(
						"[BackupSetIndex.deleteBackupFile] Failed to delete backup file")
						.append(", sBackupJob=").append(backupJob).append(" bf=").append(
							(backupFile == null) ? "null" : backupFile.toString()).append(
							" bRefreshIndex=").append(refreshIfError).toString();

					BfsException be = new BfsException(sErrMsg, ioe);
					event.fireSystemErrorEvent(new ExceptionMessage(be, getBackupSetName()));
				}
			}
			throw e;
		}
	}

	private BackupFileIterator listFilesRetry(String backupJob, String clientPath,
		boolean isDirPath, NameFilter filter, boolean listDirs, boolean listFileEntries,
		boolean refreshIfEmpty) throws BfsIoException, BfsIndexException
	{
		// excludeMax is fixed to true, so the upper bound key of each range is never returned.
		return listFilesWithRefresh(backupJob, clientPath, isDirPath, filter, listDirs,
			listFileEntries, refreshIfEmpty, true);
	}

	final public BackupFileIterator listFilesWithRefresh(String backupJob, String clientPath,
		boolean isDirPath, NameFilter filter, boolean listDirs, boolean listFileEntries,
		boolean refreshIfEmpty, boolean excludeMax) throws BfsIoException, BfsIndexException
	{
		if (infoEnabled)
		{
			String sMsg = MessageFormat.format(
				"[BackupSetIndex.listFiles][{0}] sBackupJob={1} sFullPath=''{2}'' bDirPath={3} ff=''{4}'' bListDirs={5} bListFiles={6} bRefreshIndex={7} bExcludeMax={8}",
				new Object[] {indexFolder.getPath(), backupJob, clientPath,
						new Boolean(isDirPath), (filter == null ? "null" : filter.toString()),
						new Boolean(listDirs), new Boolean(listFileEntries),
						new Boolean(refreshIfEmpty), new Boolean(excludeMax)});
			event.fireDebugEvent(sMsg);
		}

		// A null path is listed as the empty path, which skips the separator handling and the
		// second search.
		if (clientPath == null)
			clientPath = "";

		String sSearchPath = clientPath;
		char chrSeperator = '\\';

		// For a directory path, the separator that FileUtil.getSeparator picks is appended unless
		// it is already last. Example: if it picks '\\' for "C:\\data", the search path becomes
		// "C:\\data\\", while a file path keeps its text.
		if (clientPath.length() > 0)
		{
			chrSeperator = FileUtil.getSeparator(sSearchPath);
			if ((sSearchPath.length() == 0)
				|| (sSearchPath.charAt(sSearchPath.length() - 1) != chrSeperator))
			{
				if (isDirPath)
				{
					sSearchPath = new StringBuilder().append(sSearchPath).append(chrSeperator)
						.toString();
				}
			}
		}

		if (debugEnabled)
		{
			String sMsg = MessageFormat.format(
				"[BackupSetIndex.listFiles][{0}] sSearchPath=''{1}''", new Object[] {
					indexFolder.getPath(), sSearchPath});
			event.fireDebugEvent(sMsg);
		}

		ArrayList iResults = new ArrayList(4);

		if (listDirs)
		{
			String sDirPathMin = sSearchPath + ((isDirPath) ? "\0" : "");
			String sDirPathMax = sSearchPath + ((isDirPath) ? "\uffff" : "");
			BackupFile bfMin = BackupFile.getPathMin(sDirPathMin, "T");
			BackupFile bfMax = BackupFile.getPathMax(sDirPathMax, "T");
			iResults.add(listBackupFiles(backupJob, new BackupFileKey(backupJob, bfMin),
				new BackupFileKey(backupJob, bfMax), excludeMax, filter));
		}

		if (listFileEntries)
		{
			String sFilePathMin = sSearchPath + ((isDirPath) ? "\0" : "");
			String sFilePathMax = sSearchPath + ((isDirPath) ? "\uffff" : "");
			BackupFile bfMin = BackupFile.getPathMin(sFilePathMin, "F");
			BackupFile bfMax = BackupFile.getPathMax(sFilePathMax, "F");
			iResults.add(listBackupFiles(backupJob, new BackupFileKey(backupJob, bfMin),
				new BackupFileKey(backupJob, bfMax), excludeMax, filter));
		}

		// the path holds no separator: also search with '/' as separator
		if (isDirPath && (clientPath.length() > 0) && (clientPath.indexOf(chrSeperator) < 0))
		{
			// Example: if the first search used "data\\" for the path "data", this one uses
			// "data/". Here the path holds no separator, so chrSeperator always becomes '/'.
			String sSecondSearchPath = clientPath;

			if (clientPath.indexOf(chrSeperator) < 0)
				chrSeperator = '/';

			if ((sSecondSearchPath.length() > 0)
				&& (sSecondSearchPath.charAt(sSecondSearchPath.length() - 1) != chrSeperator))
			{
				sSecondSearchPath = new StringBuilder().append(sSecondSearchPath).append(chrSeperator).toString();
			}

			if (debugEnabled)
			{
				String sMsg = MessageFormat.format(
					"[BackupSetIndex.listFiles][{0}] sSecondSearchPath=''{1}''", new Object[] {
						indexFolder.getPath(), sSecondSearchPath});
				event.fireDebugEvent(sMsg);
			}

			if (listDirs)
			{
				String sEquivDirPathMin = sSecondSearchPath + ((isDirPath) ? "\0" : "");
				String sEquivDirPathMax = sSecondSearchPath + ((isDirPath) ? "\uffff" : "");
				BackupFile bfEquivMin = BackupFile.getPathMin(sEquivDirPathMin, "T");
				BackupFile bfEquivMax = BackupFile.getPathMax(sEquivDirPathMax, "T");
				iResults.add(listBackupFiles(backupJob, new BackupFileKey(backupJob, bfEquivMin),
					new BackupFileKey(backupJob, bfEquivMax), excludeMax, filter));
			}

			if (listFileEntries)
			{
				String sEquivFilePathMin = sSecondSearchPath + ((isDirPath) ? "\0" : "");
				String sEquivFilePathMax = sSecondSearchPath + ((isDirPath) ? "\uffff" : "");
				BackupFile tfEquivMin = BackupFile.getPathMin(sEquivFilePathMin, "F");
				BackupFile tfEquivMax = BackupFile.getPathMax(sEquivFilePathMax, "F");
				iResults.add(listBackupFiles(backupJob, new BackupFileKey(backupJob, tfEquivMin),
					new BackupFileKey(backupJob, tfEquivMax), excludeMax, filter));
			}
		}

		// Results are chained in the order they were added: directories, files, then the same two
		// for the '/' form, so up to four ranges.
		BackupFileIterator results = new CombinedBackupFileIterator(iResults);

		// An empty result triggers at most one refresh of the folder, with listAgain false,
		// because the repeat call passes refreshIfEmpty false. When the refresh loads nothing, or
		// throws an IOException that is dropped, the empty result is returned.
		if (refreshIfEmpty && (!results.hasNext()))
		{
			try
			{
				if (this.refreshIndex(backupJob, clientPath, false))
				{
					results = listFilesWithRefresh(backupJob, clientPath, isDirPath, filter,
						listDirs, listFileEntries, false, excludeMax);
				}
			}
			catch (IOException ioe)
			{}

		}
		return results;
	}

	/**
	 * Fetches the range of backup files between the two keys from the table of the backup job.
	 */
	private BackupFileIterator listBackupFiles(String sBackupJob, BackupFileKey bfkMin,
		BackupFileKey bfkMax, boolean excludeMax, NameFilter filter) throws BfsIoException, BfsIndexException
	{
		if (interrupted)
		{
			throw new BfsIndexException(interruptMessage);
		}
		
		if (indexCorrupted)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.listBackupFiles]");
			throw new BfsIoException(sErrMsg);		
		}
		
		try
		{
			Iterator iter = null;
			if ("Current".equals(sBackupJob))
			{
				iter = indexTable.list(bfkMin, bfkMax, excludeMax);
			}
			else
			{
				iter = reverseIndexTable.list(bfkMin, bfkMax, excludeMax);
			}

			// The iterator is tied to this index and the filter; the static variants pass null for
			// the index.
			return new BackupFileIterator(iter, this, filter);
		}
		catch (Throwable t)
		{
			String sErrMsg = resolvePath("[BackupSetIndex.listBackupFiles]");
			sErrMsg += " sBackupJob=" + sBackupJob + " bfkMin="
				+ ((bfkMin == null) ? "null" : bfkMin.toString()) + " bfkMax="
				+ ((bfkMax == null) ? "null" : bfkMax.toString()) + " bExcludeMax=" + excludeMax
				+ " ff=" + ((filter == null) ? "null" : filter.toString());
			throw new BfsIoException(sErrMsg, t);
		}
	}

	/**
	 * Lists the directories and files directly below one client directory of the given block database.
	 */
	protected static BackupFileIterator listBackupFilesOfPath(BlockDB bdb, String sBackupJob,
		String sClientDir, NameFilter ff)
	{
		// Unlike listFilesWithRefresh, this always treats the path as a directory, tries no
		// refresh, checks no instance flags and excludes the upper key of every range.
		if (sClientDir == null)
			sClientDir = "";
			
		String sSearchPath = sClientDir;
		char chrSeperator = '\\';
		
		if ( sClientDir.length() > 0 )
		{
			chrSeperator = FileUtil.getSeparator(sSearchPath);
			if ((sSearchPath.length() == 0) || (sSearchPath.charAt(sSearchPath.length() - 1) != chrSeperator))
			{
				sSearchPath = new StringBuilder().append(sSearchPath).append(chrSeperator).toString();
			}
		}
		String sDirPathMin = sSearchPath + "\0";
		String sDirPathMax = sSearchPath + "\uffff";
		BackupFile bfMin = BackupFile.getPathMin(sDirPathMin, "T");
		BackupFile bfMax = BackupFile.getPathMax(sDirPathMax, "T");
		BackupFileIterator it1 = listBackupFilesInRange(bdb, new BackupFileKey(sBackupJob, bfMin),
			new BackupFileKey(sBackupJob, bfMax), true, ff);
		String sFilePathMin = sSearchPath + "\0";
		String sFilePathMax = sSearchPath + "\uffff";
		BackupFile bfMin2 = BackupFile.getPathMin(sFilePathMin, "F");
		BackupFile bfMax2 = BackupFile.getPathMax(sFilePathMax, "F");
		BackupFileIterator it2 = listBackupFilesInRange(bdb, new BackupFileKey(sBackupJob, bfMin2),
			new BackupFileKey(sBackupJob, bfMax2), true, ff);
		ArrayList iResults = new ArrayList(2);
		iResults.add(it1);
		iResults.add(it2);
		BackupFileIterator results = new CombinedBackupFileIterator(iResults);
		
		// the path holds no separator: also search with '/' as separator
		if ((sClientDir.length() > 0) && (sClientDir.indexOf(chrSeperator) < 0))
		{
			String sSecondSearchPath = sClientDir;
			
			if (sClientDir.indexOf(chrSeperator) < 0)
				chrSeperator = '/';
				
			if ((sSecondSearchPath.length() > 0) && (sSecondSearchPath.charAt(sSecondSearchPath.length() - 1) != chrSeperator))
			{
				sSecondSearchPath = new StringBuilder().append(sSecondSearchPath).append(chrSeperator).toString();
			}
			
			String sEquivDirPathMin = sSecondSearchPath + "\0";
			String sEquivDirPathMax = sSecondSearchPath + "\uffff";
			BackupFile bfEquivMin = BackupFile.getPathMin(sEquivDirPathMin, "T");
			BackupFile bfEquivMax = BackupFile.getPathMax(sEquivDirPathMax, "T");
			BackupFileIterator it3 = listBackupFilesInRange(bdb, new BackupFileKey(sBackupJob, bfEquivMin),
				new BackupFileKey(sBackupJob, bfEquivMax), true, ff);
			String sEquivFilePathMin = sSecondSearchPath + "\0";
			String sEquivFilePathMax = sSecondSearchPath + "\uffff";
			BackupFile bfEquivMin2 = BackupFile.getPathMin(sEquivFilePathMin, "F");
			BackupFile bfEquivMax2 = BackupFile.getPathMax(sEquivFilePathMax, "F");
			BackupFileIterator it4 =listBackupFilesInRange(bdb, new BackupFileKey(sBackupJob, bfEquivMin2),
				new BackupFileKey(sBackupJob, bfEquivMax2), true, ff);
			iResults.add(it3);
			iResults.add(it4);
		}
		return results;
	}

	/**
	 * Fetches the range of backup files between the two keys from the given block database.
	 * The upper key is always excluded.
	 */
	@SneakyThrows
	protected static BackupFileIterator listBackupFilesInRange(BlockDB bdb, BackupFileKey bfkMin,
		BackupFileKey bfkMax, boolean excludeMax, NameFilter ff)
	{
		// A failure here marks no index corrupted, since this static method has no instance; it is
		// thrown as BfsIoException through @SneakyThrows.
		try
		{
			Iterator iter = bdb.list(bfkMin, bfkMax, true);
			return new BackupFileIterator(iter, null, ff);
		}
		catch (Throwable t)
		{
			String sErrMsg = new StringBuilder().append(
				"[BackupSetIndex.listBackupFiles] Index corrupted.  bdb=").append(
				(bdb == null) ? "null" : bdb.getTablePath()).append(" bfkMin=").append(
				(bfkMin == null) ? "null" : bfkMin.toString()).append(" bfkMax=").append(
				(bfkMax == null) ? "null" : bfkMax.toString()).append(" bExcludeMax=true")
				.append(" ff=").append((ff == null) ? "null" : ff.toString()).toString();
			throw new BfsIoException(sErrMsg, t);
		}
	}

	/**
     * Opens the "index" or "r-index" block database; the index is marked corrupted if it cannot be opened.
     */
    private BlockDB openIndexTable(String sBdbName, boolean bBulkSupport, String sMode) throws BdbException, BfsIoException
    {
		// The two tables are opened with the same arguments except one, 16 for "index" and 8 for
		// "r-index". Any other name is rejected, and the rejection is caught below and ends as
		// BfsIoException with the index marked corrupted.
		try
		{
			if ("index".equals(sBdbName))
			{
				return new BlockDB(fileSystem, indexFolder, sBdbName, BackupFileKey.class, 
					BackupFile.class, false, true, sMode, 128, 64, (short)64, 19, (byte)9, 16, 1);
			}
			else if ("r-index".equals(sBdbName))
			{
				return new BlockDB(fileSystem, indexFolder, sBdbName, BackupFileKey.class
					, BackupFile.class, false, true, sMode, 128, 64, (short)64, 19, (byte)9, 8, 1);
			}
			else 
			{
				throw new BfsException("[BackupSetIndex.getBfsBbd] Unknown sBdbName=" + sBdbName);
			}
		}
		catch (BdbDataException e)
		{
			// A data error marks the index corrupted and keeps its type, so the constructor passes
			// it on unchanged. A read error is wrapped without marking, and the constructor then
			// closes the tables and rethrows.
			String sErrMsg = resolvePath("[BackupSetIndex.getBfsBbd] Unable to open index file");
			e = new BdbDataException(sErrMsg, e);
			throw e;
		}
		catch (BdbReadException e)
		{
			e = new BdbReadException("[BackupSetIndex.getBfsBbd] Unable to open index file", e);
			throw e;
		}
		catch (Throwable e)
		{
			// With debug on, whether the folder exists and its absolute and canonical paths are
			// printed to standard output; an exception from getCanonicalPath is ignored.
			if (debugEnabled)
			{
				System.out.println("********************************* Failed to open bdb. fBSetHome exists = " + indexFolder.exists());
				try
				{
					System.out.println("******************************** fBSetHome.getAbsolutePath() "+indexFolder.getAbsolutePath()+" fBSetHome.getCanonicalPath " + indexFolder.getCanonicalPath());
				}
				catch (Exception ex)
				{
					// print nothing
				}
			}
			String sErrMsg = resolvePath("[BackupSetIndex.getBfsBbd] Unable to open index file");
			throw new BfsIoException(sErrMsg, e);
		}
	}

	/**
	 * Reloads the rows of one job and client folder from the files in its hashed folder, and
	 * returns true only if at least one row was loaded. An index.dat found there is loaded first,
	 * and if that throws, the backup file headers are read instead. Without index.dat, a missing
	 * folder returns false, and with listAgain the folder is listed once more without refresh,
	 * returning false if rows are already there.
	 */
	private boolean refreshIndex(final String sBJob, String sClientDir, boolean listAgain)
			throws BfsException
	{
		if (infoEnabled)
		{
			String sMsg = MessageFormat.format(
				"[BackupSetIndex.refreshIndex][{0}] sBJob={1} sClientDir={2} bListAgain={3}",
				new Object[] {indexFolder.getPath(), sBJob, sClientDir, new Boolean(listAgain)});
			event.fireDebugEvent(sMsg);
		}

		// Accepts "Current" or a name of four digits followed by five groups of a dash and two
		// digits, shaped "dddd-dd-dd-dd-dd-dd"; any other name throws. A null job throws
		// NullPointerException at matches.
		if (!"Current".equals(sBJob) && !sBJob.matches("\\d{4}(-\\d{2}){5}"))
			throw new BfsException("[BackupSetIndex.refreshIndex] Invalid Backup Job \"" + sBJob
				+ "\"");
			
		// avoid repeated loading 

		String sKey = (sClientDir == null ? "" : sClientDir) + sBJob;
		
		// The mark acts as a toggle: a call that finds the key removes it and returns false
		// without loading, and a call that does not find it stores it and goes on to load.
		// Example: while the entry stays in the cache, three refreshes of "C:\\data" for "Current"
		// (key "C:\\dataCurrent") load, skip, then load again. A null client folder is keyed as
		// the empty string.
		String sCacheValue = (String) cache.remove(sKey);
		if (sCacheValue != null)
			return false;
			
		cache.putEntry(sKey, "");

		File fIndexDir = BackupSetFileSystem.getHashedFile(this.indexFolder, sBJob, sClientDir);

		// loadPre5530Index deletes index.dat when it finishes, even on failure, so once that
		// delete succeeds later refreshes of this folder take the other branch.
		File fOldIndex = new File(fIndexDir, "index.dat");
		if (fOldIndex.exists())
		{
			// load the old index.dat; fall back to the backup file headers if that fails
			try
			{
				// When index.dat held no rows this returns false without reading headers, and the
				// method ends with false.
				if (loadPre5530Index(new File(fIndexDir, "index.dat"), sClientDir))
					return true;
			}
			catch (Throwable e)
			{
				if (loadBackupFileHeaders(fIndexDir, sClientDir))
					return true;
			}
		}
		else
		{
			if (!fIndexDir.exists())
			{
				return false;
			}

			// The listing passes refreshIfEmpty false, so it cannot call back into refreshIndex.
			// If it already finds rows, nothing is loaded and false is returned.
			if (listAgain)
			{
				if (infoEnabled)
				{
					String sMsg = new StringBuilder().append(
						"[BackupSetIndex.refreshIndex] Listing sBJob='").append(sBJob).append(
						"' sClientDir='").append(sClientDir).append("' again").toString();
					event.fireDebugEvent(sMsg);
				}

				BackupFileIterator biResults = listFilesRetry(sBJob, sClientDir, true, null, true,
					true,false);
				if (biResults.hasNext())
					return false;
			}

			if (loadBackupFileHeaders(fIndexDir, sClientDir))
				return true;
		}
		return false;
	}

	/**
	 * Rebuilds the index from the headers of all backup files in the folder. Files whose header
	 * cannot be read are deleted together with their ".att" file.
	 */
	private synchronized boolean loadBackupFileHeaders(File fIndexDir, String sClientDir)
	{
		final String sPath = fIndexDir.getPath();
		int iMissing = 0;
		boolean bLoaded = false;
		FolderIterator fi = FolderIterator.open(sPath);
		try
		{
			while (fi.hasNext())
			{
				String sFilename = (String)fi.next();
				// index.dat, ".att" side files and ".tmp" files are skipped; every other name is
				// read as a backup file.
				if (!"index.dat".equals(sFilename) && !sFilename.endsWith(".att")
					&& !sFilename.endsWith(".tmp"))
				{
					// iMissing counts only rows that loaded, so the start message fires for the
					// first file and again for each further file while none has loaded yet.
					if (iMissing == 0)
					{
						String sErrMsg = new StringBuilder().append(
							"[BackupSetIndex.loadBackupFileHeader]").append(Integer.toHexString(hashCode()))
							.append(" Iterating all backup file headers in '").append(
								fIndexDir.getPath()).append("' (ClientPath=").append(sClientDir)
							.append(")").toString();
						event.fireSystemInfoEvent(new SimpleMessage(sErrMsg, getBackupSetName()));
					}
					File fItem = new File(fIndexDir, sFilename);
					try
					{
						BackupFile bf = new BackupFile(fItem, fileSystem);
						bf.setFile(fItem);
						// The job stored in the header picks both the key and the table, not the
						// job the refresh was asked for.
						BackupFileKey bfk = new BackupFileKey(bf.getInBackupJob(), bf);
						
						if ("Current".equals(bf.getInBackupJob()))
						{
							indexTable.insert(bfk, bf);
						}
						else
						{
							reverseIndexTable.insert(bfk, bf);
						}
						
						bLoaded = true;
						iMissing++;

						// (iMissing & 16383) == 0 holds at every multiple of 16384 rows, e.g. the
						// 16384th and the 32768th.
						if (debugEnabled || (iMissing & 16383) == 0)
						{
							String sMsg = new StringBuilder().append(
								"[BackupSetIndex.loadBackupFileHeader] Backup file header of '")
								.append(fItem.getPath()).append("' has been added to BackupSetIndex (ClientPath=").append(bf.getFullPath()).append(")")
								.toString();
							event.fireSystemInfoEvent(new SimpleMessage(sMsg, getBackupSetName()));
						}
					}
					catch (Throwable e)
					{
						// A file whose header fails to load is deleted together with its ".att"
						// file, through the logged file system when one is set, so later refreshes
						// do not meet it again.
						String sMsg = new StringBuilder().append(
							"[BackupSetIndex.loadBackupFileHeader] Unable to load header information. '")
							.append(fItem.getPath()).append("' has been deleted").toString();

						BfsException e1 = new BfsException(sMsg, e);
						event.fireSystemErrorEvent(new ExceptionMessage(e1, getBackupSetName()));
						
						File fAtt = new File(fIndexDir, sFilename + ".att");
						if (fileSystem != null)
						{
							fileSystem.delete(fItem.getPath());							
							if(fileSystem.exists(fAtt.getPath()))
							{
								fileSystem.delete(fAtt.getPath());
							}
						}
						else
						{
							fItem.delete();
							if (fAtt.exists()) 
							{
								fAtt.delete();
							}
						}
					}
					finally
					{
						// (iMissing & 4095) == 0 commits both tables every 4096 loaded rows. This
						// finally also runs after a failed file without changing iMissing, so
						// while the count is 0, or stays at a multiple, each failure also triggers
						// the commit and the progress message.
						if ((iMissing & 4095) == 0)
						{
							indexTable.commit();
							reverseIndexTable.commit();
						}
						
						if ((iMissing & 0x3fff) == 0)
						{
							String sMsg = new StringBuilder().append(
								"[BackupSetIndex.loadBackupFileHeader](@").append(Integer.toHexString(hashCode()))
								.append(") There are more than ").append(iMissing).append(
									" rows in '").append(sPath).append("' to '").append(
									indexFolder.getPath()).append("'").toString();
							event.fireSystemInfoEvent(new SimpleMessage(sMsg, getBackupSetName()));
						}
					}
				}
			}
		}
		finally
		{
			// The folder iterator is closed even when a commit in the loop throws.
			fi.close();
		}
		
		// The final commit writes the rows added since the last multiple of 4096; when no row
		// loaded, nothing is committed here.
		if (iMissing > 0)
		{
			indexTable.commit();
			reverseIndexTable.commit();
		}
		
		return bLoaded;
	}

	/**
	 * Loads the rows of an old index.dat file into the index and deletes the file.
	 */
	private synchronized boolean loadPre5530Index(File fIndex, String sClientDir) throws IOException
	{
		boolean bLoaded = false;
		int iMissing = 0;

		String sClientPath = "";
		String sInBackupJob = "";
		String sType = "";

		File fItemDir = fIndex.getParentFile(); // always exist.
		String sErrMsg = null;
		if (infoEnabled)
		{
			sErrMsg = new StringBuilder().append("[BackupSetIndex.loadPre5530Index]").append(
				Integer.toHexString(hashCode())).append(" Loading from index.dat ... ").append(
				fIndex.getPath()).append(" (sClientDir=").append(sClientDir).append(")")
				.toString();
			event.fireSystemInfoEvent(new SimpleMessage(sErrMsg, getBackupSetName()));
		}

		String sInBackupDirPath = fItemDir.getPath();
		File fItemDirTemp = new File(sInBackupDirPath);
		String sOutBackupJob = "";
		String sBackupJobPrefix = "[BackupSetIndex.getBackupJob] Unable to get backup job for path='"
			+ sInBackupDirPath + "'";

		// The job for every row of this file comes from the folder path, not from the file.
		// Example, with File.separator between names: "x/JOB/root" gives "JOB", and a
		// four-character "0x" folder such as "x/JOB/p/q/r/0x1f" gives "JOB", the name four levels
		// up. Any other folder name leaves the job empty, so the rows go to reverseIndexTable, and
		// a path with too few separators throws BfsException.
		if (fItemDirTemp.getName().equals("root")
			|| (fItemDirTemp.getName().startsWith("0x") && (fItemDirTemp.getName().length() == 4)))
		{
			int iLastSep = sInBackupDirPath.lastIndexOf(File.separator);
			if (iLastSep == -1)
			{
				throw new BfsException(sBackupJobPrefix + " because iLastSep == -1");
			}
			String sLast = sInBackupDirPath.substring(iLastSep + 1);
			int i2LastSep = sInBackupDirPath.lastIndexOf(File.separator, iLastSep - 1);
			if (i2LastSep == -1)
			{
				throw new BfsException(sBackupJobPrefix + " because i2LastSep== -1");
			}
			if ("root".equals(sLast))
			{
				sOutBackupJob = sInBackupDirPath.substring(i2LastSep + 1, iLastSep);
			}
			else
			{
				int i3LastSep = sInBackupDirPath.lastIndexOf(File.separator, i2LastSep - 1);
				if (i3LastSep == -1)
				{
					throw new BfsException(sBackupJobPrefix + " because i3LastSep == -1");
				}
				int i4LastSep = sInBackupDirPath.lastIndexOf(File.separator, i3LastSep - 1);
				if (i4LastSep == -1)
				{
					throw new BfsException(sBackupJobPrefix + " because i4LastSep == -1");
				}
				int i5LastSep = sInBackupDirPath.lastIndexOf(File.separator, i4LastSep - 1);
				if (i5LastSep == -1)
				{
					throw new BfsException(sBackupJobPrefix + " because i5LastSep == -1");
				}
				sOutBackupJob = sInBackupDirPath.substring(i5LastSep + 1, i4LastSep);
			}
		}
		String sDefaultBackupByJob = sOutBackupJob;

		InputStream in = ((fileSystem == null) ? new FileInputStream(fIndex)
			: fileSystem.getInputStream(fIndex.getPath()));
		BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF8"), 1 << 16); // 64KB
		CsvReader sidx = new CsvReader(br, "nrtf", "\n\r\t\f", "#;!");
		try
		{
			String[] sValues = null;
			while ((sValues = sidx.readRecord()) != null)
			{
				// Accepted records have 10 to 15 fields, or 23 or more. Fewer than 10, or 16 to
				// 22, stops the whole load with an exception that the catch below turns into
				// BfsException.
				if (sValues.length < 10)
					throw new Exception(" index fields less than 10");
				if ((sValues.length > 15) && (sValues.length < 23))
				{
					throw new Exception("[BackupSetIndex.loadPre5530Index] Index fields more than 15 but less than 23.");
				}

				// Fields 0 to 9 are required. Each later field is read only if the record is long
				// enough and otherwise takes the default shown: a 12-field record, for example,
				// gets an input size and input status but an output status of -1.
				sType = sValues[0];
				sInBackupJob = sValues[1];
				sClientPath = sValues[2];
				String sDBName = sValues[3];
				// A non-numeric size, modified time, input size, status or source fails the whole
				// file. The interested time, last access and reference count fall back to their
				// defaults instead.
				long lSize = Long.parseLong(sValues[4]);

				String sCrc = sValues[5];
				boolean bFile = "T".equals(sValues[6]);
				String sRelation = sValues[7];
				String sPath = sValues[8];
				long lModifiedTime = Long.parseLong(sValues[9]);

				long lInFileSize = (sValues.length > 10) ? Long.parseLong(sValues[10]) : -1;
				int iInStatus = (sValues.length > 11) ? Integer.parseInt(sValues[11]) : -1;
				int iOutStatus = (sValues.length > 12) ? Integer.parseInt(sValues[12]) : -1;
				String sOutLinkto = (sValues.length > 13) ? sValues[13] : "-1";
				String sOutBackupJob0 = (sValues.length > 14) ? sValues[14] : "";
				String sInRealpath = (sValues.length > 15) ? sValues[15] : "";
				String sInLinkto = (sValues.length > 16) ? sValues[16] : "";
				String sInLinkFilename = (sValues.length > 17) ? sValues[17] : "";
				String sInLinkPathFromTopHiddenRoot = (sValues.length > 18) ? sValues[18] : "";
				String sOutRelativePathToHiddenRoot = (sValues.length > 19) ? sValues[19] : "";
				String sOutSuffix = (sValues.length > 20) ? sValues[20] : "";
				String sOutPrevTarget = (sValues.length > 21) ? sValues[21] : "";
				String sUseLatest = (sValues.length > 22) ? sValues[22] : "0";
				String sChecksum = (sValues.length > 23) ? sValues[23] : "";
				long lInterestedTime = 0;
				try
				{
					lInterestedTime = (sValues.length > 24) ? Long.parseLong(sValues[24])
						: 0;
				}
				catch (NumberFormatException nfe)
				{
					// not a number; keep the default
					lInterestedTime = 0;
				}

				long lOutLastAccess = 0;
				try
				{
					lOutLastAccess = (sValues.length > 25) ? Long.parseLong(sValues[25]) : 0;
				}
				catch (NumberFormatException nfe)
				{
					// not a number; keep the default
					lOutLastAccess = 0;
				}

				// A missing source field gives -1, which the range check turns into 0, like any
				// negative value or any value of 10^13 or more.
				long lSource = (sValues.length > 26) ? Long.parseLong(sValues[26]) : -1;
				if (lSource >= 10000000000000L || lSource < 0)
				{
					lSource = 0;
				}

				boolean bHas = false;
				if (sValues.length > 27)
					bHas = "T".equals(sValues[27]);
				
				long lRefCount = -1;
				try
				{
					lRefCount = (sValues.length > 28) ? Long.parseLong(sValues[28]) : -1;
				}
				catch (NumberFormatException nfe)
				{
					lRefCount = -1;
				}					

				// sOutBackupJob, derived from the folder path and not the job read from the
				// record, is passed here and also picks the key and the table below.
				BackupFile bf = new BackupFile(fileSystem, sType, sInBackupJob, sClientPath,
					sDBName, lSize, sCrc, bFile, sRelation, lModifiedTime, lInFileSize, sOutBackupJob,
					iInStatus, iOutStatus, sOutLinkto, sOutBackupJob0, sInRealpath, sInLinkto,
					sInLinkFilename, sInLinkPathFromTopHiddenRoot, sOutRelativePathToHiddenRoot,
					sOutSuffix, sOutPrevTarget, sUseLatest, sChecksum, lInterestedTime,
					lOutLastAccess, lSource, bHas,lRefCount, "");
				bf.setTarget("");
				bf.setReverseLink("");
				bf.setExistAfter("");

				// File rows point at the stored path inside this folder; other rows get a name
				// derived from the client path.
				if (bf.isFile())
					bf.setFile(new File(fItemDir, sPath));
				else
				{
					// the file name is the CRC of the client path, keeping any extension
					String sHashedName = Long.toString(getCrc(sClientPath));
					// The extension runs from the first dot on, so a stored "p.tar.gz" keeps
					// ".tar.gz". getCrc gives -1 for an empty client path, which makes the name
					// "-1".
					if (sPath.indexOf(".") == -1)
						bf.setFile(new File(fIndex.getParentFile(), sHashedName));
					else
						bf.setFile(new File(fIndex.getParentFile(), sHashedName
							+ sPath.substring(sPath.indexOf("."), sPath.length())));
				}
				// Every row of one index.dat goes to the same table, picked by the job derived
				// from the folder.
				if ("Current".equals(sDefaultBackupByJob))
				{	
					BackupFileKey bfk = new BackupFileKey(sDefaultBackupByJob, bf);
					indexTable.insert(bfk, bf);
				}
				else
				{
					BackupFileKey bfk = new BackupFileKey(sDefaultBackupByJob, bf);
					reverseIndexTable.insert(bfk, bf);
				}

				bLoaded = true;
				iMissing++;

				// Commits every 4096 rows and reports every 16384, like loadBackupFileHeaders;
				// with debug on, every row is reported.
				if ((iMissing & 4095) == 0)
				{
					indexTable.commit();
					reverseIndexTable.commit();
				}

				if (debugEnabled || (iMissing & 0x3fff) == 0)
				{
					sErrMsg = new StringBuilder().append("[BackupSetIndex.loadPre5530Index][")
						.append(indexFolder.getPath()).append("] ClientPath='").append(
							sClientPath).append("' has been added").toString();
					event.fireSystemInfoEvent(new SimpleMessage(sErrMsg, getBackupSetName()));
				}
				if ((iMissing & 0x3fff) == 0)
				{
					sErrMsg =
						new StringBuilder().append("[BackupSetIndex.loadPre5530Index](@").append(
							Integer.toHexString(hashCode())).append(") There are more than ")
							.append(iMissing).append(" rows in '").append(fIndex.getPath())
							.append("'").toString();
					event.fireSystemInfoEvent(new SimpleMessage(sErrMsg, getBackupSetName()));
				}
			}
		}
		catch (Throwable e)
		{
			String errMsg;
			// These hold the values of the last record whose fields were read, so they are all
			// empty only when the failure comes before any record was read; only then is the short
			// message used.
			if (sClientPath.length() > 0 && sInBackupJob.length() > 0 && sType.length() > 0)
			{
				errMsg = MessageFormat.format(
					"[BackupSetIndex.loadPre5530Index] Corrupted index, Path=''{0}'' ClientPath=''{1}'' type=''{2}'' BackupByJob=''{3}''.",
					new Object[] {fIndex.getAbsolutePath(), sClientPath, sType, sInBackupJob});
			}
			else
			{
				errMsg = MessageFormat.format(
					"[BackupSetIndex.loadPre5530Index] Corrupted index, Path=''{0}''",
					new Object[] {fIndex.getPath()});
			}
			
			BfsException e1 = new BfsException(errMsg, e);
			event.fireSystemErrorEvent(new ExceptionMessage(e1, getBackupSetName()));
			// The failure is both reported as an error event and thrown, which makes refreshIndex
			// fall back to reading the backup file headers.
			throw e1;
		}
		finally
		{
			// index.dat is deleted whether or not the load succeeded; rows inserted before a
			// failure stay in the tables.
			sidx.close();
			fIndex.delete();
		}

		// Commits the rows added since the last multiple of 4096.
		if (iMissing > 0)
		{
			indexTable.commit();
			reverseIndexTable.commit();
		}

		return bLoaded;
	}

}
