package com.alrero.backup;

import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.SignalGate;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base for buffered record writers, the same as AbstractLogFile for RecordEntry. Entries are
 * queued per file by write() and appended to disk by
 * flush(), usually from the run() worker thread.
 */
public abstract class AbstractRecordFile implements Runnable
{
	private static String debugProperty = System.getProperty("com.ixdaria.afc.db.csv.AbstractRecordFile.debug");
	/**
	 * Read once when the class loads; changing the property later has no effect.
	 */
	public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

	/** The set of log files that have changes */
	private final RecordFileSet logFileSet;

	/** Flag on whether the Flush Thread should stop or not */
	private volatile boolean stopRequested = false;

	private final long flushIntervalMillis;
	final String charset;

	/**
	 * Absolute paths that currently have an open stream. Readers and writers wait on this object
	 * until a path is released, so a file is never read and written at the same time.
	 */
	final BackupFileList openPaths = new BackupFileList(null, BackupFileList.keyType, ObjectList.class);
	private final Object lock = new Object();

	private final SignalGate sleeper = new SignalGate();

	private final LoggedFileSystem fileSystem;

	/**
	 * Creates an AbstractRecordFile object with the default flush interval and initial queue size.
	 */
	public AbstractRecordFile()
	{
		// Defaults are a flush every 30000 ms and an initial path-map capacity of 1024.
		this(30000L, 1024);
	}

	private AbstractRecordFile(long flushIntervalMillis, int logFileSetSize)
	{
		this(30000L, 1024, "UTF8");
	}

	private AbstractRecordFile(long flushIntervalMillis, int logFileSetSize, String charset)
	{
		this(flushIntervalMillis, logFileSetSize, charset, null);
	}

  /**
   * Creates an AbstractRecordFile object with the specified flush interval and initial queue size.
   *
   * @param flushIntervalMillis The interval at which the queue is flushed, in milliseconds.
   * @param logFileSetSize The initial size of the log file queue.
   * @param charset The charset of the log files.
   * @param system Not used; the local file system is always used.
   */
  public AbstractRecordFile(long flushIntervalMillis, int logFileSetSize, String charset, LoggedFileSystem system)
  {
  	logFileSet = new RecordFileSet(this, logFileSetSize);
		this.flushIntervalMillis = flushIntervalMillis;
    this.charset = charset;
    // fileSystem is always null, so every fileSystem branch below falls through to plain java.io
    // file access.
    fileSystem = null;
  }

	/**
	 * This is to be run in a separate worker thread. At every flush interval the log files will be written out to
	 * disk. You can call write() method from any number of threads, as the implementation of the write()
	 * is theadsafe.
	 */
	public void run()
	{
		// The lock is held for the whole endless loop, so a second thread calling run() blocks
		// here while the first is running.
		synchronized (lock)
		{
			stopRequested = false;
			sleeper.reset();
			
			while(true)
			{
				// Get the remaining time before the next flush interval is reached
				long remainingMillis = flushIntervalMillis - System.currentTimeMillis() % flushIntervalMillis;
		
				// obtain amount of time to wait (milliseconds value is not considered wrt scheduled flush
				// start)
				long waitMillis = remainingMillis + 1000 - remainingMillis % 1000;
		
				// Waits until the next multiple of the interval, rounded up to a whole second. For
				// example, with a 30000 ms interval and the clock at 12345 ms past a boundary,
				// remaining is 17655 and the wait is 17655 + 1000 - 655 = 18000. Waits under 1.5 s
				// are raised to 1500 ms so a flush is not repeated almost immediately.
				if(waitMillis < 1500L)
				{
					// we are too close to the next flush interval
					waitMillis = 1500L;
				}
				
				// sleep for the amount of time remaining to the next scheduled flush interval
				sleeper.await(waitMillis);

				// flush the queue
				flush();
			}
		}
	}

	/**
	 * Flush all of the queued log messages to disk.
	 */
	public final void flush()
	{
		onFlush();

		// Drains queues until the set is empty. An entry written during the flush either joins a
		// queue still in the set or creates a new queue that this loop also picks up. Queues that
		// fail to write are put back only after the loop ends.
		List failedQueues = new ArrayList();
		for(RecordFileQueue logFileQueue; (logFileQueue = logFileSet.removeFirst()) != null;)
		{
			if(debugEnabled)
			{
				String sLogPath = logFileQueue.getFile().getAbsolutePath();
				System.out.print(LogUtil.getLogPrefix() + "[AbstractRecordFile.flush] Flushing sLogPath=" + sLogPath);
			}

			try
			{
				logFileQueue.writeAll();
			}
			catch(Exception e)
			{
				// print error message and ignore
				String threadName = Thread.currentThread().getName();
				System.out.println(threadName + " " + e.getMessage());
				
				// Restore not-flushed messages back to the log file set after the loop, so they will be push back in the next flush.
				failedQueues.add(logFileQueue);
			}
			finally
			{
				if(debugEnabled)
				{
					System.out.println(" completed");
				}
			}
		}

		for (int i = 0; i < failedQueues.size(); i++)
		{
			try
			{
				// Puts the failed queue back. Any entries queued for the same path in the
				// meantime are appended after it, so the write order is kept.
				logFileSet.replaceQueue((RecordFileQueue) failedQueues.get(i));
			}
			catch (InterruptedException ie)
			{
				// do nothing.
			}
		}
	}

	/**
	 * Writes the log entry to the log file
	 *
	 * @param logEntry The log entry
	 */
	public final void writeRecord(RecordEntry logEntry)
	{
		try
		{
			logFileSet.add(logEntry);
		}
		catch (InterruptedException e)
		{
			// The interrupt is reported as an unchecked exception, and the entry is not queued.
			throw new RuntimeException("[AbstractRecordFile.write] Failed to write log to " + logEntry.getFile());
		}
	}

	/**
	 * Called when the flush method is invoked
	 */
	public void onFlush()
	{
		// Do nothing
	}

	/**
	 * Reads the specified log file and puts its log entries to the specified collection.
	 *
	 * @param file The file to read
	 * @param szLogEntryCollection The collection to put all the log entries to
	 * @param iOffset Not used; all entries are read
	 * @param iLength Not used; all entries are read
	 * @return The number of log entries read
	 * @throws IOException If there is an error reading the file or parsing the line
	 */
	public final int read(File file, Collection szLogEntryCollection, int iOffset, int iLength)
		throws IOException
	{
		// An offset of -1 with Integer.MAX_VALUE as the length means every entry in range is kept.
		return readEntries(file, szLogEntryCollection, -1, Integer.MAX_VALUE, Long.MIN_VALUE, Long.MAX_VALUE, "", "");
	}

	/**
	 * Reads the specified log file and puts its log entries from the specified time on to the specified collection.
	 *
	 * @param file The file to read
	 * @param szLogEntryCollection The collection to put all the log entries to
	 * @param iOffset Not used; all entries are read
	 * @param iLength Not used; all entries are read
	 * @param lFromDate the time to consider first, inclusive
	 * @param lToDate Not used; no upper time limit is applied
	 * @return The number of log entries read
	 * @throws IOException If there is an error reading the file or parsing the line
	 */
	public final int read(File file, Collection szLogEntryCollection, int iOffset, int iLength, long lFromDate, long lToDate)
		throws IOException
	{
		return readEntries(file, szLogEntryCollection, -1, Integer.MAX_VALUE, lFromDate, Long.MAX_VALUE, "", "");
	}

  private int readEntries(File file, Collection szLogEntryCollection, int iOffset, int iLength, long lFromDate, long lToDate, String s1, String s2)
  	throws IOException
	{
		String sPath = file.getPath();

		if (debugEnabled)
		{
			System.out.println("[AbstractRecordFile.read] Reading sPath=" + sPath);
		}

    if (fileSystem == null && !file.exists())
    {
			return 0;
    }
    
    if (fileSystem != null)
    {
      if (!fileSystem.exists(sPath))
      {
        return 0;
      }
    }

		int iTotalLine = 0;
		int iReadLine = 0;
		int iLines = 0;
		// openInputStream registers the path in openPaths. The finally below removes it again,
		// even if reading fails.
		BufferedInputStream bufin = new BufferedInputStream(openInputStream(file), 64 * 1024);

		try
		{
			CsvReader reader = new CsvReader(new InputStreamReader(bufin, charset));
			
			try
			{
        reader.setCommentChars("#;!");
        reader.setEscapes("nrtf", "\n\r\t\f");
				String[] array = null;
				RecordEntry logEntry;

				while ((array = reader.readNext()) != null)
				{
					boolean bIsInRange = false;

					iTotalLine++;
					logEntry = parseEntry(file, array);

					// obtain record date
					long lDateTime = logEntry.getDate().getTime();
					// A date of -1 always counts as in range. The lower bound is inclusive and the
					// upper bound is exclusive.
					if ((lDateTime == -1) || (lFromDate <= lDateTime && lDateTime < lToDate))
					{
						bIsInRange = true;
					}

					if (bIsInRange)
					{
						iLines++;

						// With offset -1, the collection is cleared each time iLength entries have
						// been added, so only the last partial batch survives. For example,
						// iLength 100 with 250 matching entries leaves the last 50. Anything the
						// caller had already put in the collection is cleared too.
						if(iOffset == -1)
						{
						  if(iReadLine >= iLength)
						  {
						  	szLogEntryCollection.clear();
						  	iReadLine = 0;
						  }

						  iReadLine++;
						  szLogEntryCollection.add(logEntry);
						}
						else
						{
						  // Otherwise the first iOffset in-range entries are skipped and at most
						  // iLength entries are added. The return value still counts every
						  // in-range entry.
						  if (iLines > iOffset && iReadLine < iLength)
						  {
						  	iReadLine++;
						  	szLogEntryCollection.add(logEntry);
		  				}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any failure, including one from parseEntry, is reported with the 1-based number
				// of the record being read.
				throw new LogParseException(
						"[AbstractRecordFile.read] Line "
							+ (iTotalLine + 1)
							+ " of '"
							+ file.getPath()
							+ "' is corrupted."
							+ " Error=" + e.getMessage());
			}
			finally
			{
				reader.close();
			}
		}
		finally
		{
			try
			{
				bufin.close();
			}
			finally
			{
				// Releases the path and wakes all waiters even if closing the stream throws.
				synchronized (openPaths)
				{
					openPaths.remove(file.getAbsolutePath());
					openPaths.notifyAll();
				}
			}
		}

		return iLines;
	}

	/**
	 * Called before writing out a RecordFileQueue.
	 */
	protected static void prepareWrite()
	{
	}

	/**
	 * Called by RecordFileQueue.writeAll to get an output stream to the destination.
	 *
	 * @return Output stream
	 * @throws IOException If unable to open suitable OutputStream
	 */
	final OutputStream openOutputStream(File file)
		throws IOException
	{
		String sPath = file.getAbsolutePath();

		// track the files currently open for concurrent writing / reading

		synchronized (openPaths)
		{
			// The deadline is fixed before the loop, so total waiting stays near 30 s. The
			// condition is re-checked after each wake because notifyAll wakes every waiter.
			long timeout = System.currentTimeMillis() + 30000L;

			while (openPaths.contains(sPath))
			{
				if (timeout < System.currentTimeMillis())
				{
					// time out
					throw new IOException("[AbstractRecordFile.getOutputStream] Failed to obtain OutputStream for '" + sPath + "' within 30000ms");
				}
				else
				{
					// wait a while
					try
					{
						openPaths.wait(30000L);
					}
					catch (InterruptedException e)
					{
						IOException iox = new IOException("[AbstractRecordFile.getOutputStream] Failed to obtain OutputStream for '" + sPath + "'");
						iox.initCause(e);
						throw iox;
					}
				}
			}

			openPaths.add(sPath);
		}

		try
		{
    if (fileSystem == null)
    {
    	File parentFile = file.getParentFile();

    	// Missing parent directories and the file are created first. The stream is then opened in
    	// append mode.
    	if (!parentFile.exists() && !parentFile.mkdirs())
    	{
  			throw new IOException("[AbstractRecordFile.getOutputStream] Failed to obtain OutputStream for '" + sPath + "'");
    	}

    	if (!FileUtil.exists(file) && !file.createNewFile())
    	{
  			throw new IOException("[AbstractRecordFile.getOutputStream] Failed to obtain OutputStream for '" + sPath + "'");
    	}

  		return new FileOutputStream(file, true);
    }

    String parentPath = FileUtil.getParentPath(sPath);

    if (!fileSystem.exists(parentPath))
    {
      fileSystem.mkdirs(parentPath);
    }

		return fileSystem.getOutputStream(sPath, true, true, "AbstractRecordFile.write");
		}
		catch (IOException e)
		{
			synchronized (openPaths)
			{
				openPaths.remove(sPath);
				openPaths.notifyAll();
			}
			throw e;
		}
	}

	/**
	 * Opens an input stream to the file once no other stream holds it.
	 */
	private InputStream openInputStream(File file)
		throws IOException
	{
		String sPath = file.getAbsolutePath();

		// track the files currently open for concurrent writing / reading

		synchronized (openPaths)
		{
			long timeout = System.currentTimeMillis() + 30000L;

			while (openPaths.contains(sPath))
			{
				if (timeout < System.currentTimeMillis())
				{
					// time out
					throw new IOException("[AbstractRecordFile.getInputStream] Failed to obtain inputstream for '" + sPath + "' within 30000ms");
				}
				else
				{
					// wait a while
					try
					{
						openPaths.wait(30000L);
					}
					catch (InterruptedException e)
					{
						IOException iox = new IOException("[AbstractRecordFile.getInputStream] Failed to obtain inputstream for '" + sPath + "'");
						iox.initCause(e);
						throw iox;
					}
				}
			}

			openPaths.add(sPath);
		}

		try
		{
	    if (fileSystem == null)
	    {
	  		return new FileInputStream(file);
	    }

			return fileSystem.getInputStream(sPath);
		}
		catch (IOException e)
		{
			synchronized (openPaths)
			{
				openPaths.remove(sPath);
				openPaths.notifyAll();
			}
			throw e;
		}
	}

	/**
	 * To be overridden by implementing class.
	 * 
	 * @param logFile
	 * @param line Elements of the line
	 * @return RecordEntry
	 * @throws IOException (RecordParseException) when the line is not a record
	 */
	protected abstract RecordEntry parseEntry(File logFile, String[] line)
		throws IOException;
}
