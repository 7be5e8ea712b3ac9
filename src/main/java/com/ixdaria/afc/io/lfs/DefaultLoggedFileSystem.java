package com.ixdaria.afc.io.lfs;

import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.FileLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This is the default implementation that implements the LoggedFileSystem.
 */
final class DefaultLoggedFileSystem extends LoggedFileSystem implements LfsDebug
{
	private final static LfsErrorMessages messages = new LfsErrorMessages();

	private boolean stopped = false;

	// API
	private LfsFileAttributes config;
	private ShadowDirectory shadowDirectory;
	private LogFileWriter logFileManager;
	private WriteTokenManager freezeController;

	// Filters
	private Collection includePaths = new ArrayList();
	private Collection excludePaths = new ArrayList();
	private Collection ignoredPaths = new ArrayList();

	private Collection homeDirs = new ArrayList();
	private boolean replicateAll = true;

	private long syncTime;

	private boolean waitingFreeze;

	/** LoggedFileSystem debugging */
	private static FileLogger debugLogger;

	public DefaultLoggedFileSystem(File root, File backupRoot)
		throws
			IOException
	{
		// Load configuration file
		config = new LfsConfigFile(root, this, backupRoot);
		freezeController = new WriteTokenManager(this);
		shadowDirectory = new ShadowDirectory(config.getFile());
		logFileManager = new LogFileWriter(config);

		if ((DefaultLoggedFileSystem.tokenDebugEnabled ||
			 DefaultLoggedFileSystem.debugEnabled) && debugLogger == null)
		{
			// Debug enabled. Start logger.
			File debugFile = new File("DebugLFS.txt");
			// The debug logger is static and only created once, by the first instance built while
			// debugging is on; its thread runs it in the background.
			debugLogger = new FileLogger(debugFile, 5242880L, 20, 10000L);
			if (DefaultLoggedFileSystem.debugEnabled || DefaultLoggedFileSystem.tokenDebugEnabled)
			{
				System.out.println("[" + Thread.currentThread().getName() + "] " + LogUtil.getLogPrefix() + "[LFS] Starting logger with file " + debugFile.getAbsolutePath());
			}
			Thread thread = new Thread(debugLogger);
			thread.start();
		}

		// The clean-shutdown flag is the configuration's read-only bit, which stop() sets. A sync
		// in progress is never resumed across a restart: it is reset and the flag cleared. Logging
		// alone resumes only after a clean shutdown; any other shutdown resets both sync and
		// logging.
		if (isCleanShutdown())
		{
			if (isSyncing())
			{
				// Turn sync and logging off
				reset();
			}
			else if (isLogging())
			{
				logFileManager.start();
			}
			// Cleared and committed so a crash after this start is not treated as clean.
			setCleanShutdown(false);
			config.commit();
		}
		else
		{
			// Not a clean shutdown
			// Unsync, stop logging.
			reset();
		}
	}

	/**
	 * Stop the File System's LFS
	 * The configuration is marked as cleanly shut down and no more
	 * operations are accepted after this call.
	 */
	public final void stop()
		throws
			IOException
	{
		// Freezing first keeps writers from holding a token while the log writer stops and the
		// configuration is committed. unfreeze in finally runs even if the commit fails, so
		// writers are never left blocked.
		freezeController.freeze();
		try
		{
			logFileManager.stop();
			// Marks the shutdown as clean for the next construction; it must be committed before
			// stopped is set.
			config.setReadOnly(true);
			config.commit();
			stopped = true;
			if (DefaultLoggedFileSystem.debugEnabled && debugLogger != null)
			{
				debugLogger.stop();
			}
		}
		finally
		{
			freezeController.unfreeze();
		}
	}

	// -----------------------------
	// Retrieve internal directories
	// -----------------------------

	public final ShadowDirectory getShadowDirectory()
	{
		return shadowDirectory;
	}

	public final LogFileWriter getLogFileManager()
	{
		return logFileManager;
	}

	/**
	 * @return LfsFileAttributes for LoggedFileSystem.
	 */
	public final LfsFileAttributes getLFSConfig()
	{
		return config;
	}

	public final File getLogDir()
	{
		return config.getBackupFile();
	}

	public final File getArchivedDir()
	{
		return config.getTempFile();
	}

	// -----------------------------
	// Wrapper for File methods
	// -----------------------------

	/**
	 * Tests whether the file denoted by this path name is a directory.
	 */
	public final boolean isDirectory(String path)
		throws
			LfsException
	{
		if (stopped)
		{
			throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}
		File f = new File(path);
		return f.isDirectory();
	}

	/**
	 * Tests whether the file denoted by this path name is a file
	 */
	public final boolean isFile(String path)
		throws
			IOException
	{
		if (stopped)
		{
			throw new IOException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}
		File f = new File(path);
		return f.isFile();
	}

	// -----------------------------
	// Retrieve configurable values
	// -----------------------------

	/**
	 * Check if LoggedFileSystem was shut down cleanly.
	 * It is used to determine if logging could resume on LFS startup.
	 * @return <code>true</code>, if the last shutdown is good.
	 */
	public final boolean isCleanShutdown()
	{
		return config.isReadOnly();
	}

	public final void setCleanShutdown(boolean cleanShutdown)
	{
		config.setReadOnly(cleanShutdown);
	}

	// -----------------------------------
	// Controls
	// -----------------------------------

	/**
	 * Clear the sync flag and turn logging off. If logging cannot be
	 * turned off, the logging state of the configuration is cleared directly.
	 */
	public final synchronized void reset()
		throws
			IOException
	{
		boolean reset = false;
		try
		{
			// The sync flag is cleared first; if setLogging then fails, the finally block writes
			// the logging-off state directly so the configuration still commits with logging off.
			config.setHidden(false);
			setLogging(false);
		}
		catch (LfsException e)
		{
			reset = true;
		}
		finally
		{
			if (reset)
			{
				// Fallback state used only when turning logging off failed: logging flag off, mode
				// and size -1, then committed.
				config.setDeleted(false);
				config.setMode((short) -1);
				config.setSize(-1);
				config.commit();
			}
		}
	}

	/**
	 * True if LoggedFileSystem is currently logging changes to disk
	 * @return true, if LoggedFileSystem is currently logging changes to disk
	 */
	public final synchronized boolean isLogging()
	{
		return config.isDeleted();
	}

	/**
	 * True if LoggedFileSystem is currently syncing
	 * @return true, if LoggedFileSystem is currently syncing
	 */
	public final synchronized boolean isSyncing()
	{
		// True if LoggedFileSystem has entered sync mode before.
		return config.isHidden();
	}

	/**
	 * Turn logging on or off for all changes to disk
	 * @param logging if true, turn on logging of disk changes.
	 */
	public final void setLogging(boolean logging)
		throws
			LfsException
	{
		if (logging)
		{
			// Turning logging on twice does nothing; it does not freeze or restart the log writer.
			if (isLogging())
			{
				return;
			}

			// Turn logging on.
			waitingFreeze = true;
			try
			{
				freezeController.freeze();
			}
			finally
			{
				waitingFreeze = false;
			}
			try
			{
				// Logging starts under the freeze so no write can slip in between starting the log
				// writer and recording the start time in the configuration.
				logFileManager.start();
				config.setTime(System.currentTimeMillis());
				config.setDeleted(logging);
				config.commit();
			}
			catch (IOException e)
			{
				if (DefaultLoggedFileSystem.debugEnabled)
				{
					e.printStackTrace();
				}
				throw new LfsException(e.getMessage());
			}
			finally
			{
				freezeController.unfreeze();
			}
		}
		else
		{
			// Turn off dir logging.
			waitingFreeze = true;
			try
			{
				freezeController.freeze();
			}
			finally
			{
				waitingFreeze = false;
			}
			try
			{
				// The logging flag is cleared before the log writer stops and its directory is
				// deleted, so the configuration never claims logging while the log directory is
				// gone. It is committed only at the end.
				config.setDeleted(logging);
				logFileManager.stop();
				logFileManager.deleteLogDir();
				config.setTime(0);
				config.setFlags((short) 0);
				config.setMode((short) 0);
				config.commit();
			}
			catch (IOException e)
			{
				throw new LfsException(e.getMessage());
			}
			finally
			{
				freezeController.unfreeze();
			}
		}
	}

	/**
	 * Return the time that logging started
	 * @return the time that logging started
	 */
	public final long getStartLoggingTime()
	{
		return config.getTime();
	}

	// ===============================================================
	// Sync
	// ===============================================================
	/**
	 * Flag LFS for synchronization.
	 * This makes sure that logging is turned on before the sync flag is set.
	 */
	public final void sync()
		throws
			LfsException
	{
		if (stopped)
		{
			throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}
		try
		{
			// Logging must be running before the sync flag is set; if setLogging fails, the sync
			// flag is never set.
			setLogging(true);
			DefaultLoggedFileSystem.log("started lfMgr");

			synchronized (this)
			{
				// Copy the current flags into the mode.
				short mode = config.getFlags();
				config.setMode(mode);
				config.setHidden(true);
				config.commit();
			}
		}
		catch (IOException e)
		{
			throw new LfsException("[LoggedFileSystemDefault.sync] Error=" + e.getMessage());
		}
	}

	/**
	 * freeze this LFS
	 *
	 * @throws  LfsException if IO failed when freeze the LFS
	 */
	public final synchronized void freeze()
		throws LfsException
	{
		freezeController.freeze();
	}

	public final void unfreeze()
	{
		freezeController.unfreeze();
	}

	/**
	 * Clear sync flag from LFS
	 */
	public final void unsync()
		throws
			LfsException
	{
		if (stopped)
		{
			throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}
		// The sync flag is cleared under the freeze so no write is half done while it changes.
		freezeController.freeze();
		try
		{
			synchronized (this)
			{
				config.setHidden(false);
				config.commit();
			}
		}
		catch (IOException e)
		{
			if (DefaultLoggedFileSystem.debugEnabled)
			{
				e.printStackTrace();
			}
			throw new LfsException("[LoggedFileSystemDefault.unsync] Error=" + e.getMessage());
		}
		finally
		{
			freezeController.unfreeze();
		}
	}

	// ===============================================================
	// File I/O Manipulation:
	//	Create Streams and Readers
	// ===============================================================

	/**
	 * Stop current log gathering and start a new log file
	 */
	public final void switchLogFile()
		throws
			IOException
	{
		if (stopped)
		{
			throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}
		logFileManager.rotateLogFile();
	}

	/**
	 * List files of a folder
	 * @param path pathname of the folder
	 * @return a list of shadow files for the children of the folder
	 */
	public final List listFiles(String path)
		throws
			LfsException
	{
		if (stopped)
		{
			throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}
		return listFiles(path, System.currentTimeMillis());
	}

	/**
	 * List files of a folder
	 * @param path pathname of the folder
	 * @param time not used by this implementation
	 * @return a list of shadow files for the children of the folder
	 */
	public final List listFiles(String path, long time)
		throws
			LfsException
	{
		if (stopped)
		{
			throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}
		File dir = new File(path);
		File[] fileChildren = dir.listFiles();
		if (fileChildren == null)
		{
			// An unreadable path or a non-directory gives an empty list, never null.
			return new ArrayList(1);
		}
		ArrayList children = new ArrayList(fileChildren.length);
		for (int i = 0; i < fileChildren.length; i++)
		{
			children.add(shadowDirectory.getShadowFile(fileChildren[i]));
		}
		return children;
	}

	private Comparator ascendingComparator = new Comparator()
	{
		public final int compare(Object o1, Object o2)
		{
			// A null element compares equal to everything, so nulls do not throw but may sort
			// anywhere.
			if (o1 == null || o2 == null)
			{
				return 0;
			}

			String s1 = (String) o1;
			String s2 = (String) o2;

			return s1.compareTo(s2);
		}
	};

	private Comparator descendingComparator = new Comparator()
	{
		public final int compare(Object o1, Object o2)
		{
			if (o1 == null || o2 == null)
			{
				return 0;
			}

			String s1 = (String) o1;
			String s2 = (String) o2;

			return s2.compareTo(s1);
		}
	};

	/**
	 * List files of a folder
	 * @param path pathname of the folder
	 * @param isAscending return file list in ascending order when set to true
	 * @return a sorted list of absolute pathname strings of files in the folder
	 */
	public final BackupFileList listFilePaths(String path, boolean isAscending)
		throws
			LfsException
	{
		if (stopped)
		{
			throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}

		BackupFileList fileList = null;
		if (isAscending)
		{
			fileList = new BackupFileList(ascendingComparator);
		}
		else
		{
			fileList = new BackupFileList(descendingComparator);
		}

		File dir = new File(path);
		File[] fileChildren = dir.listFiles();
		// A path that cannot be listed returns an empty, already built list.
		if (fileChildren == null)
		{
			return fileList;
		}

		if (fileChildren != null)
		{
			for (int i = 0; i < fileChildren.length; i++)
			{
				fileList.add(fileChildren[i].getAbsolutePath());
			}
		}

		return fileList;
	}

	public final Writer getWriter(String path, boolean append, String characterEncoding)
		throws
			IOException
	{
		OutputStream out = getOutputStream(path, append);
		try
		{
			return new OutputStreamWriter(out, characterEncoding);
		}
		catch (UnsupportedEncodingException e)
		{
			out.close();
			throw e;
		}
	}

	public final Reader getReader(String path, String characterEncoding)
		throws
			LfsException,
			FileNotFoundException,
			UnsupportedEncodingException
	{
		return new InputStreamReader(getInputStream(path), characterEncoding);
	}

	// =================================================
	// InputStream and OutputStream to GET and SET files
	// =================================================

	/**
	 * Gets an InputStream for the specified target.
	 * @param path the String target of the input stream.
	 * @return an InputStream for the specified target
	 */
	public final InputStream getInputStream(String path)
		throws
			LfsException,
			FileNotFoundException
	{
		if (stopped)
		{
			throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}
		return (new LfsInputStream(path));
	}

	/**
	 * Gets an InputStream for the specified target with the given buffer size.
	 * @param path the String target of the input stream.
	 * @param bufferSize the int buffer size for the input stream.
	 * @return an InputStream for the specified target
	 */
	public final InputStream getInputStream(String path, int bufferSize)
		throws
			LfsException,
			FileNotFoundException
	{
		if (stopped)
		{
			throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}
		return (new LfsInputStream(path, bufferSize));
	}

	/**
	 * Gets an OutputStream for specified target.
	 * @param path - path of specified target.
	 * @param append - true, if append to the original content.
	 * @return OutputStream for specified target.
	 * @exception IOException If error occurs.
	 */
	public final OutputStream getOutputStream(String path, boolean append)
		throws
			IOException
	{
		return getOutputStream(path, append, true);
	}

	/**
	 * Gets an OutputStream for specified target.
	 * @param path - path of specified target.
	 * @param append - true, if append to the original content.
	 * @param logging - true, if stream is being tracked by the LFS
	 * @return OutputStream for specified target.
	 * @exception IOException If error occurs.
	 */
	public final OutputStream getOutputStream(String path, boolean append, boolean logging)
		throws
			IOException
	{
		return getOutputStream(path, append, logging, "");
	}

	/**
	 * Gets an OutputStream for specified target.
	 * @param path - path of specified target.
	 * @param append - true, if append to the original content.
	 * @param logging - true, if stream is being tracked by the LFS
	 * @param message - the message text
	 * @return OutputStream for specified target.
	 * @exception IOException If error occurs.
	 */
	public final OutputStream getOutputStream(String path, boolean append, boolean logging, String message)
		throws
			IOException
	{
		if (DefaultLoggedFileSystem.debugEnabled)
		{
			DefaultLoggedFileSystem.log("[LFS.getOutputStream] " + path);
		}
		if (stopped)
		{
			throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}
		LfsOutputStream outputStream = null;
		// The token taken here stays held after a successful return; the returned stream is
		// expected to release it when closed. It is released here only when construction fails.
		freezeController.getWriteToken("getOutputStream, file: " + path + ", message: " + message);
		try
		{
			// Log that this file is opened for writing
			long time = System.currentTimeMillis();
			// The open is logged only for tracked streams on logged paths. The open time is taken
			// before the stream exists.
			if (isLogging() && logging && isLoggedPath(path))
			{
				logFileManager.logBoolean(config.getSize(), time, path, append);
			}

            // While logging, a path outside the logged set opens an untracked stream even if the
            // caller asked for tracking.
            if(isLogging() && !isLoggedPath(path)) {
                logging = false;
            }
			outputStream = new LfsOutputStream(this, path, append, null, logging);
			return outputStream;
		}
		catch (Exception ex)
		{
			// release the write token before rethrowing
			freezeController.releaseWriteToken("Exception in getOutputStream of file " + path);
			// Other exceptions are wrapped in an IOException, keeping only the message.
			if (ex instanceof IOException)
			{
				throw (IOException) ex;
			}
			else
			{
				throw new IOException(ex.getMessage());
			}
		}
	}

	// --------------------------------------------------------------------------------------------
	// RandomAccessFile I/O
	// --------------------------------------------------------------------------------------------

	/**
	 * Gets a BufferedRandomAccessFile for specified target.
	 * @return BufferedRandomAccessFile for specified target.
	 */
	public final BufferedRandomAccessFile getRandomAccessFile(String path, String permission, int bufferSize, boolean log, int cleanCapacity, int dirtyCapacity, boolean shadow)
	{
		try
		{
			if (DefaultLoggedFileSystem.debugEnabled)
			{
				DefaultLoggedFileSystem.log("[LFS.getRandomAccessFile] " + path);
			}
			if (stopped)
			{
				throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
			}
			FreezableRandomAccessFile freezableRaf = null;
			try
			{
				// Log that this file is opened with the given permission
				long time = System.currentTimeMillis();
				if (isLogging() && log && isLoggedPath(path))
				{
					logFileManager.logString(config.getSize(), time, path, permission);
				}
                // Same rule as getOutputStream: off-path files are not logged while logging is on.
                if(isLogging() && !isLoggedPath(path)) {
                    log = false;
                }
				freezableRaf = new FreezableRandomAccessFile(this, path, permission, bufferSize, log, cleanCapacity, dirtyCapacity, shadow);
				return freezableRaf;
			}
			catch (Exception ex)
			{
				if (ex instanceof IOException)
				{
					throw (IOException) ex;
				}
				else
				{
					IOException ioException = new IOException(ex.getMessage());
					// The cause is kept so the original stack trace survives the wrapping.
					ioException.initCause(ex);
					throw ioException;
				}
			}
		}
		catch (Throwable t)
		{
			// Unlike getOutputStream, no write token is taken here, and a failure is rethrown
			// through sneakyThrow even though the method declares no checked exceptions.
			throw sneakyThrow(t);
		}
	}

	public final void logRAFSeek(String path, long position)
	{
		try
		{
			// The stopped check only applies when a record would be written; an unlogged seek
			// after stop() does nothing instead of throwing.
			if (isLogging() && isLoggedPath(path))
			{
				if (stopped)
				{
					throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
				}
				long time = System.currentTimeMillis();
				logFileManager.logLongValue(config.getSize(), time, path, position);
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	public final void logRAFSeekWrite(String path, long position, byte[] data, int start, int length, boolean logToLogFile)
	{
		try
		{
			if (isLogging() && logToLogFile && isLoggedPath(path))
			{
				if (stopped)
				{
					throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
				}
				long time = System.currentTimeMillis();
				logFileManager.logBytesAt(config.getSize(), time, path, position, data, start, length);
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	public final void logPrewriteHeader(String path, boolean logToLogFile)
		throws
			LfsException
	{
		if (isLogging() && logToLogFile && isLoggedPath(path))
		{
			if (stopped)
			{
				throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
			}
			long time = System.currentTimeMillis();
			logFileManager.logRemove(config.getSize(), time, path);
		}
	}

	/**
	 * Return the length of the target file
	 * @param path
	 * @return long value of the length of the file
	 */
	public final long length(String path)
	{
		File f = new File(path);
		return f.length();
	}

	/**
	 * Returns true if specified path exist.
	 * @param path - path of specified target.
	 * @return true if specified path exist.
	 */
	public final boolean exists(String path)
	{
		File f = new File(path);
		return f.exists();
	}

	/**
	 *  Create an empty file if not exists.
	 */
	public final void createNewFile(String path)
		throws
			IOException
	{
		freezeController.getWriteToken("createNewFile, file: " + path);
		try
		{
			if (stopped)
			{
				throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
			}
			File f = new File(path);
			f.createNewFile();

			// The empty file is created before the logging check, so it exists even when nothing
			// is logged. An existing file is left as it is.
			if (!isLogging() || !isLoggedPath(path))
			{
				return;
			}

			// Log the new file as opened for writing and then closed.
			long time = f.lastModified();
			logFileManager.logBoolean(config.getSize(), time, path, false);
			// A close record with type 0 and length 0 follows the open, so replaying the log sees
			// an empty file written and closed.
			logFileManager.logByteLong(config.getSize(), time, path, time, (byte) 0, 0L);
		}
		finally
		{
			freezeController.releaseWriteToken("createNewFile, file: " + path);
		}
	}

	/**
	 * Get last modified date/time of specified target.
	 * @param path - path of specified target.
	 * @return last modified date/time of specified target.
	 */
	public final long getLastModified(String path)
		throws
			LfsException
	{
		// A write token is held even for this read, so the time is read under the same exclusion
		// as writers.
		freezeController.getWriteToken("getLastModified, file: " + path);
		try
		{
			if (stopped)
			{
				throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
			}
			File f = new File(path);
			return f.lastModified();
		}
		finally
		{
			freezeController.releaseWriteToken("getLastModified, file: " + path);
		}
	}

	/**
	 * Set last modified date & time to specified target.
	 * @param path - path of specified target.
	 * @param time - last modified date & time to be set to specified target.
	 */
	public final void setLastModified(String path, long time)
	{
		setLastModified(path, time, true);
	}

	/**
	 * Set last modified date & time to specified target.
	 * @param path - path of specified target.
	 * @param time - last modified date & time to be set to specified target.
	 * @param possibleToLog - true if it is possible for this operation to
	 *                           be logged by the LFS
	 */
	public final void setLastModified(String path, long time, boolean possibleToLog)
	{
		try
		{
			freezeController.getWriteToken("setLastModified, file: " + path);
			try
			{
				if (stopped)
				{
					throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
				}
				long logTime = System.currentTimeMillis();

				DefaultLoggedFileSystem.log("[setLastModified] " + path + " to time " + LogUtil.formatDate(new Date(time), "yyyy-MM-dd hh:mm:ss") + " is logging = " + isLogging() + ", bPossibleToLog = " + possibleToLog + ", isLoggedPath = " + isLoggedPath(path));
				// The record is written before the file time changes, and is written even if
				// setLastModified later fails.
				if (isLogging() && possibleToLog && isLoggedPath(path))
				{
					logFileManager.logLong(config.getSize(), logTime, path, time);
				}

				File f = new File(path);
				f.setLastModified(time);
			}
			finally
			{
				freezeController.releaseWriteToken("setLastModified, file: " + path);
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Off-line rename
	 */
	public final boolean renameTo(String fromPath, String toPath)
		throws
			LfsException
	{
		return renameTo(fromPath, toPath, true);
	}

	/**
	 * Off-line rename
	 */
	public final boolean renameTo(String fromPath, String toPath, boolean possibleToLog)
		throws
			LfsException
	{
		freezeController.getWriteToken("renameTo fromPath:" + fromPath + ", toPath: " + toPath);
		try
		{
			if (stopped)
			{
				throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
			}
			long time = System.currentTimeMillis();
			File f = new File(fromPath);
			File target = new File(toPath);
			// The rename is done first, and the logging check uses the source path; a failed
			// rename is still logged.
			boolean b = f.renameTo(target);
			if (isLogging() && possibleToLog && isLoggedPath(fromPath))
			{
				logFileManager.logNamedString(config.getSize(), time, fromPath, toPath);
			}
			return b;
		}
		finally
		{
			freezeController.releaseWriteToken("renameTo fromPath:" + fromPath + ", toPath: " + toPath);
		}
	}

	/**
	 * Delete specified target.
	 * @param path - path of the specified target.
	 * @return true if done.
	 */
	public final boolean delete(String path)
	{
		return deleteFile(path, true);
	}

	/**
	 * Delete specified target.
	 * @param path - path of the specified target.
	 * @param possibleToLog - not checked; the deletion is logged whenever
	 *                           the path is a logged path
	 * @return true if done.
	 */
	private boolean deleteFile(String path, boolean possibleToLog)
	{
		try
		{
			freezeController.getWriteToken("delete file: " + path);
			try
			{
				if (stopped)
				{
					throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
				}
				long time = System.currentTimeMillis();
				File tempFile = new File(path);
				// The deletion is logged even if delete returns false.
				boolean b = tempFile.delete();
				// Logs the name of the file only.
				if (isLogging() && isLoggedPath(path))
				{
					logFileManager.logEmpty(config.getSize(), time, path);
				}
				return b;
			}
			finally
			{
				freezeController.releaseWriteToken("delete file: " + path);
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Delete specified target and, for a directory, everything below it.
	 * @param path - path of the specified target.
	 * @return always true.
	 * @exception IOException If error occurs.
	 */
	public final boolean deleteTree(String path)
		throws
			IOException
	{
		// Recursive calls take nested write tokens, one for each level of depth.
		freezeController.getWriteToken("deleteTree file: " + path);
		try
		{
			if (stopped)
			{
				throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
			}
			boolean b = true;
			// Files are deleted directly. Directories are emptied depth-first so that each one is
			// empty when it is deleted. A path that is neither is left alone, and the result is
			// true in every case.
			if (isFile(path))
			{
				delete(path);
				return b;
			}
			if (isDirectory(path))
			{
				Iterator iter = FolderIterator.iterate(path);
				while (iter.hasNext())
				{
					String fileName = (String) iter.next();
					String fullPath = (new File(path, fileName)).getPath();
					deleteTree(fullPath);
				}
				delete(path);
			}
			return b;
		}
		finally
		{
			freezeController.releaseWriteToken("deleteTree file: " + path);
		}
	}

	/**
	 * Create a new directory.
	 * @param path - path of the new directory in file system.
	 */
	public final void mkdir(String path)
		throws
			LfsException
	{
		freezeController.getWriteToken("mkdir file: " + path);
		try
		{
			if (stopped)
			{
				throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
			}
			long time = System.currentTimeMillis();
			File f = new File(path);
			// The mkdir result is ignored; the creation is logged whether or not the directory was
			// made.
			f.mkdir();
			if (isLogging() && isLoggedPath(path))
			{
				logFileManager.logFlag(config.getSize(), time, path);
			}
		}
		finally
		{
			freezeController.releaseWriteToken("mkdir file: " + path);
		}
	}

	/**
	 * Create a new directory with required parents created as well.
	 * @param path - path of the new directory in file system.
	 */
	public final void mkdirs(String path)
	{
		try
		{
			freezeController.getWriteToken("mkdirs file: " + path);
			try
			{
				if (stopped)
				{
					throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
				}
				long time = System.currentTimeMillis();
				File f = new File(path);
				f.mkdirs();
				if (isLogging() && isLoggedPath(path))
				{
					logFileManager.logTyped(config.getSize(), time, path);
				}
			}
			finally
			{
				freezeController.releaseWriteToken("mkdirs file: " + path);
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Logs a close record for the given path without releasing the write token.
	 * @param path - file the record is for
	 * @param filePos - position recorded for the file
	 * @param update - true if the record should be written to the log file
	 */
	public final void logObjectRecord(String path, long filePos, byte logPos, long ins, Object message, boolean update)
	{
		// Every argument except path, filePos and update is ignored; the record is always written
		// as type 1 with a length of 0, which means no token is released.
		logStringRecord(path, filePos, (byte) 1, 0L, update, "file: " + path);
	}

	/**
	 * Logs a close record for the given path. Unless <code>logPosition</code>
	 * is 1, the write token held under <code>whoAmI</code> is released.
	 * @param path - file the record is for
	 * @param recordNumber - position recorded for the file
	 * @param logPosition - record type
	 * @param numBytes - length recorded for the file
	 * @param bUpdateURN - true if the record should be written to the log file
	 * @param whoAmI - name of the write token holder
	 */
	public final void logStringRecord(String path, long recordNumber, byte logPosition, long numBytes, boolean bUpdateURN, String whoAmI)
	{
		try
		{
			try
			{
				if (DefaultLoggedFileSystem.debugEnabled)
				{
					DefaultLoggedFileSystem.log(Thread.currentThread().getName() + "Close " + whoAmI);
				}
				if (stopped)
				{
					throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
				}
				long time = System.currentTimeMillis();
				if (isLogging() && bUpdateURN && isLoggedPath(path))
				{
					logFileManager.logByteLong(config.getSize(), time, path, recordNumber, logPosition, numBytes);
				}
			}
			finally
			{
				// The write token is released for every record type except 1, so a record logged
				// with type 1 leaves the token held by the caller. logObjectRecord always passes
				// 1, so it never releases a token.
				if (logPosition != 1)
				{
					freezeController.releaseWriteToken(whoAmI);
				}
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 *  Adds a General Byte[] Operation to the log file
	 *  @param path
	 *  @param bytes
	 *  @param off
	 *  @param length
	 */
	final void logBytes(String path, byte[] bytes, int off, int length)
		throws
			LfsException
	{
		if (stopped)
		{
			throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
		}
		long time = System.currentTimeMillis();
		// The copy starts at index off of bytes. Unlike
		// logBytesRecord, this writes whether or not logging is on and whether or not the path is
		// logged.
		logFileManager.logByteArray(config.getSize(), time, path, bytes, off, length, (byte) 0);
	}

	/**
	 *  Adds a General Byte[] Operation to the log file
	 *  @param path
	 *  @param bytes
	 *  @param off
	 *  @param length to extract
	 *  @param logToLogFile true if this operation should be logged to a log file
	 */
	final void logBytesRecord(String path, byte[] bytes, int off, int length, boolean logToLogFile)
	{
		try
		{
			// Besides logging and the path filter, the log writer must already be started;
			// otherwise the call does nothing.
			if (isLogging() && isLoggedPath(path) && logFileManager.isStarted())
			{
				if (stopped)
				{
					throw new LfsException(DefaultLoggedFileSystem.messages.getMessage(DefaultLoggedFileSystem.messages.stopped));
				}
				long time = System.currentTimeMillis();
				if (logToLogFile)
				{
					logFileManager.logByteArray(config.getSize(), time, path, bytes, off, length, (byte) 1);
				}
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	public static synchronized void log(String msg)
	{
		if (DefaultLoggedFileSystem.debugEnabled && debugLogger != null)
		{
			debugLogger.log(LogUtil.getLogPrefix() + " " + System.currentTimeMillis() + " " + msg);
		}
	}

	public static synchronized void logVerbose(String msg)
	{
		if ((DefaultLoggedFileSystem.debugEnabled || DefaultLoggedFileSystem.tokenDebugEnabled) && debugLogger != null)
		{
			debugLogger.log(LogUtil.getLogPrefix() + " " + System.currentTimeMillis() + " " + msg);
		}
	}

	// --------------------------------------------------------------------------------------------
	//	Maintain Paths which are backup paths
	// --------------------------------------------------------------------------------------------
	public final Collection getIncludePaths()
	{
		return includePaths;
	}

	public final synchronized void setIncludePaths(Collection filterPaths)
	{
		// The given collection is stored as is, so later changes the caller makes to it change the
		// filter.
		includePaths = filterPaths;
	}

	public final synchronized void addIncludePaths(String path)
	{
		includePaths.add(path);
	}

	public final Collection getExcludePaths()
	{
		return excludePaths;
	}

	public final void setExcludePaths(Collection filterPaths)
	{
		excludePaths = filterPaths;
	}

	public final Collection getIgnoredPaths()
	{
		return ignoredPaths;
	}

	public final void setIgnoredPaths(Collection ignoredPaths)
	{
		this.ignoredPaths = ignoredPaths;
	}

	/**
	 * Set the home directories.
	 * @param paths may be a file or folder.
	 */
	public final void setHomeDirs(Collection paths)
	{
		homeDirs = paths;
	}

	public final Collection getHomeDirs()
	{
		return homeDirs;
	}

	public final boolean getReplicateAll()
	{
		return replicateAll;
	}

	public final void setReplicateAll(boolean bReplicateAll)
	{
		replicateAll = bReplicateAll;
	}

	/**
	 * Check to see if operations to this file should
	 * be logged.
	 * @param path to check
	 * @return true if the operations performed on the parameter should be logged.
	 */
	private synchronized boolean isLoggedPath(String path)
	{
		// With replicateAll on, which is the default, every path is logged and the include list is
		// never consulted.
		if (getReplicateAll())
		{
			return true;
		}
		else
		{
			char fileSeparator = File.separatorChar;
			// can be a directory, needs the separator appended to the end.
			if (path.charAt(path.length() - 1) != fileSeparator)
			{
				path += fileSeparator;
			}
			for (Iterator iter = includePaths.iterator(); iter.hasNext();)
			{
				String currentPath = (String) iter.next();
				// Only a plain prefix test is done: no normalisation and no case folding.
				if (path.startsWith(currentPath))
				{
					return true;
				}
			}
			return false;
		}
	}

	public final void getWriteToken()
		throws
			LfsException
	{
		// An empty holder name is used, so this pairs only with releaseWriteToken() and not with
		// named token releases.
		freezeController.getWriteToken("");
	}

	public final void releaseWriteToken()
	{
		freezeController.releaseWriteToken("");
	}

	/**
	 *  Sets that last time this LFS was synchronized.
	 *  @param time last synchronized
	 */
	public final void setSyncTime(long time)
	{
		syncTime = time;
	}

	/**
	 * @return the time of the last synchronization
	 */
	public final long getSyncTime()
	{
		return syncTime;
	}
	
	/**
	 * @return true if a thread is waiting to freeze the LFS
	 */
	public final boolean isWaitingFreeze()
	{
		return waitingFreeze;
	}

	/**
	 * Rethrows the given throwable without requiring it to be declared.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
		throws
			T
	{
		// Relies on erasure: the cast to T is unchecked and vanishes at runtime, so the original
		// throwable propagates unchanged, checked or not. The declared RuntimeException return is
		// never produced; it only lets callers write "throw sneakyThrow(t)" so the compiler sees
		// the branch end.
		throw (T) thrown;
	}

}
