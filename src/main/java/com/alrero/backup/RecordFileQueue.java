/*
 * Collects the pending records for one file in arrival order and writes them out as rows through a
 * stream from the parent. add and poll are synchronized, so records can keep arriving while
 * writeAll drains the queue. In every case writeAll ends by removing the file's absolute path from
 * the parent's openPaths and calling notifyAll. Threads waiting on that set can then use the file.
 */
package com.alrero.backup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;

final class RecordFileQueue
{
	private final Queue entries;
	private final File logFile;
	private AbstractRecordFile parent;
	
	public RecordFileQueue(AbstractRecordFile parent, RecordEntry entry)
		throws InterruptedException
	{
		this.parent = parent;
		this.logFile = entry.getFile();
		this.entries = new LinkedQueue();
		add(entry);
	}

	/**
	 * @return Returns the record file.
	 */
	public final File getFile()
	{
		return logFile;
	}

	public final synchronized void add(RecordEntry entry)
		throws InterruptedException
	{
		entries.enqueue(entry);
	}
	
	public final synchronized RecordEntry poll()
	{
		return (RecordEntry) entries.dequeue();
	}

	public final void writeAll()
		throws IOException
	{
		// Returning here opens nothing when there is nothing to write.
		if(entries.isEmpty())
		{
			return;
		}

		AbstractRecordFile.prepareWrite();

		BufferedOutputStream bufout = new BufferedOutputStream(this.parent.openOutputStream(this.logFile), 64 * 1024);

		try
		{
			CsvWriter writer = new CsvWriter(new OutputStreamWriter(bufout, this.parent.charset), '#');

			try
			{
				RecordEntry logEntry;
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
