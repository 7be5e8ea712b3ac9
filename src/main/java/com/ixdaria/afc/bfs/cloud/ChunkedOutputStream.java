package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.TimestampedCounter;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.util.ConcurrencyManager;

import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An OutputStream that sends a backup file to the destinations of a pool in chunks. Data is
 * spooled into a buffer; each full buffer becomes the next chunk and is written by a
 * FlushDataTask on a shared pool of threads, which records in the chunk the destination it went
 * to. The buffer starts at the size the previous stream ended with and doubles up to the largest
 * chunk size. close() sends the last chunk, waits for every chunk and hands the chunk list to the
 * backup file.
 */
public class ChunkedOutputStream extends OutputStream
{
	/**
	 * Size of the first buffer when no earlier stream gives one.
	 */
	private static final int INITIAL_BUFFER_SIZE = 1024 * 1024;

	private static final ThreadGroup threadGroup = new ThreadGroup("ChunkedOutputStream");

	private static final ConcurrencyManager executor = new ConcurrencyManager(threadGroup, 3);

	/**
	 * Streams not closed yet, so closeAll can stop them.
	 */
	private static final Set<ChunkedOutputStream> openStreams = Collections.synchronizedSet(new HashSet<ChunkedOutputStream>());

	final CloudFileSystem fileSystem;

	final Dest2Cloud dest2Cloud;

	volatile BackupFile backupFile;

	/**
	 * Chunks in the order they were started; each holds its destination ID and length.
	 */
	final ArrayList<TimestampedCounter> chunks = new ArrayList<TimestampedCounter>();

	/**
	 * The chunk list, to which each FlushDataTask adds its chunk when it is created.
	 */
	final ArrayList<TimestampedCounter> pendingChunks = chunks;

	/**
	 * Destination the next chunk is tried on first, and the one the tries started from.
	 */
	volatile int currentDest = 0;

	volatile int startDest = 0;

	volatile boolean closed = false;

	/**
	 * Set by closeAll; chunks still being sent end without an error.
	 */
	volatile boolean stopped = false;

	volatile boolean flushFailed = false;

	volatile Exception error = null;

	private final int maxChunkSize;

	private int bufferSize;

	private byte[] buffer;

	private int count = 0;

	private int chunkIndex = 0;

	/**
	 * Chunks handed to the pool whose buffers have not come back yet.
	 */
	private int outstanding = 0;

	public ChunkedOutputStream(CloudFileSystem cfs, Dest2Cloud cloud, BackupFile bf, int nMaxSpoolFileSize, int nMaxChunkSize)
		throws CbfsException
	{
		if (cfs == null || cloud == null || bf == null)
		{
			throw new CbfsException("[ChunkedOutputStream.init] File system, destinations and backup file are required");
		}
		this.fileSystem = cfs;
		this.dest2Cloud = cloud;
		this.backupFile = bf;
		this.maxChunkSize = nMaxChunkSize;
		this.bufferSize = Math.min(nMaxSpoolFileSize > 0 ? nMaxSpoolFileSize : INITIAL_BUFFER_SIZE, nMaxChunkSize);
		this.buffer = new byte[bufferSize];
		openStreams.add(this);
	}

	/**
	 * Buffer size reached, to start the next stream with.
	 */
	public final int getBufferSize()
	{
		return bufferSize;
	}

	public void write(int b)
		throws CbfsException, CloudException
	{
		write(new byte[] {(byte)b}, 0, 1);
	}

	public void write(byte[] data, int offset, int length)
		throws CbfsException, CloudException
	{
		checkState();
		while (length > 0)
		{
			if (count == buffer.length)
			{
				sendBuffer();
				if (bufferSize < maxChunkSize)
				{
					bufferSize = (int)Math.min(2L * bufferSize, maxChunkSize);
				}
				buffer = new byte[bufferSize];
			}
			int n = Math.min(length, buffer.length - count);
			System.arraycopy(data, offset, buffer, count, n);
			count += n;
			offset += n;
			length -= n;
		}
	}

	/**
	 * Sends the last chunk, waits until every chunk is written and gives the chunk list to the
	 * backup file. A file with no data still gets one empty chunk.
	 */
	public void close()
		throws CbfsException, CloudException
	{
		if (closed)
		{
			return;
		}
		try
		{
			checkState();
			if (count > 0 || chunkIndex == 0)
			{
				sendBuffer();
			}
			synchronized (this)
			{
				while (outstanding > 0 && !stopped)
				{
					try
					{
						wait();
					}
					catch (InterruptedException e)
					{
						throw new CbfsException("[ChunkedOutputStream.close] Interrupted while sending " + backupFile.getFullPath(), e);
					}
				}
			}
			checkState();
			backupFile.setChunks(chunks);
		}
		finally
		{
			closed = true;
			openStreams.remove(this);
			synchronized (this)
			{
				notifyAll();
			}
		}
	}

	/**
	 * Stops every open stream, e.g. when the index is closed; chunks being sent end quietly.
	 */
	public static void closeAll()
	{
		ArrayList<ChunkedOutputStream> streams;
		synchronized (openStreams)
		{
			streams = new ArrayList<ChunkedOutputStream>(openStreams);
		}
		for (Iterator<ChunkedOutputStream> it = streams.iterator(); it.hasNext();)
		{
			ChunkedOutputStream out = it.next();
			out.stopped = true;
			out.closed = true;
			openStreams.remove(out);
			synchronized (out)
			{
				out.notifyAll();
			}
		}
	}

	/**
	 * Called by a FlushDataTask when its chunk is done, whether or not it was written.
	 */
	final void releaseBuffer(byte[] data)
		throws CbfsException
	{
		synchronized (this)
		{
			if (outstanding <= 0)
			{
				throw new CbfsException("[ChunkedOutputStream.releaseBuffer] No chunk of " + backupFile.getFullPath() + " is being sent");
			}
			outstanding--;
			notifyAll();
		}
	}

	private void sendBuffer()
		throws CbfsException
	{
		String path = fileSystem.getChunkPath(backupFile, chunkIndex++);
		startDest = currentDest;
		FlushDataTask task = new FlushDataTask(this, path, buffer, count);
		synchronized (this)
		{
			outstanding++;
		}
		String taskName = MessageFormat.format("{0} [{1}]", backupFile.getFullPath(), chunkIndex - 1);
		executor.submitAndWait(task, taskName, false);
		count = 0;
	}

	private void checkState()
		throws CbfsException, CloudException
	{
		if (error instanceof CloudException)
		{
			throw (CloudException)error;
		}
		if (error != null || flushFailed)
		{
			throw new CbfsException("[ChunkedOutputStream] Failed to send " + backupFile.getFullPath(), error);
		}
		if (closed)
		{
			throw new CbfsException("[ChunkedOutputStream] Stream of " + backupFile.getFullPath() + " is closed");
		}
	}
}
