/*
 * Collects the pending entries for one log file in arrival order and writes them out in one
 * appending pass. add and poll are synchronized, so producers can keep adding while writeAll
 * drains the queue. writeAll gets its stream from the parent, which marks the path as busy in
 * openPaths. The final finally block clears that mark and wakes any readers or writers waiting on
 * openPaths, even when writing fails.
 */
package com.alrero.backup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;

final class LogFileQueue
{
	private final Queue entries;
	private final File logFile;
	private AbstractLogFile parent;
	
	public LogFileQueue(AbstractLogFile parent, LogEntry entry)
		throws InterruptedException
	{
		this.parent = parent;
		this.logFile = entry.getFile();
		this.entries = new LinkedQueue();
		add(entry);
	}

	/**
	 * @return Returns the log file.
	 */
	public final File getFile()
	{
		return logFile;
	}

	public final synchronized void add(LogEntry entry)
		throws InterruptedException
	{
		entries.enqueue(entry);
	}
	
	public final synchronized LogEntry poll()
	{
		return (LogEntry) entries.dequeue();
	}

	public final void writeAll()
		throws IOException
	{
		// With nothing queued, no stream is opened, so the parent never creates the file or marks
		// the path busy.
		if(entries.isEmpty())
		{
			return;
		}

		AbstractLogFile.prepareWrite();

		BufferedOutputStream bufout = new BufferedOutputStream(this.parent.openOutputStream(this.logFile), 64 * 1024);

		try
		{
			CsvWriter writer = new CsvWriter(new OutputStreamWriter(bufout, this.parent.charset), '#');

			try
			{
				LogEntry logEntry;
				// Writes all buffered log entries
				while((logEntry = poll()) != null)
				{
					writer.writeNext(logEntry.getLines());
				}
			}
			finally
			{
				writer.close();
			}
		}
		finally
		{
			try
			{
				bufout.close();
			}
			finally
			{
				// release the file for other readers / writers
				synchronized (this.parent.openPaths)
				{
					this.parent.openPaths.remove(this.logFile.getAbsolutePath());
					this.parent.openPaths.notifyAll();
				}
			}
		}
	}
}
