/*
 * Presents a backup file stored as chunks on cloud destinations as one sequential InputStream. The
 * constructor picks a mode from the chunk list. With no chunks, a single object at chunk path 0 on
 * destination 0 is read. With one to three chunks, each chunk is opened on demand inside read, one
 * after another. With more than three, chunk 0 is opened at once and each later chunk goes to a
 * ReadLaterChunkTask submitted to a shared executor, which buffers it in memory. read drains
 * currentStream, closes it at its end and moves to the next source, while background tasks report
 * failures through the shared volatile error field.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.TimestampedCounter;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.util.ConcurrencyManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/** an InputStream that mimics non-chunked backup file */
public final class ChunkedInputStream extends InputStream implements BackupIndex
{
    /**
     * The thread group and executor are static, so every instance shares them.
     */
    private static final ThreadGroup threadGroup = new ThreadGroup("ChunkedInputStream");
    private static ConcurrencyManager executor = new ConcurrencyManager(threadGroup, 3);

	/**
	 * These are volatile because ReadLaterChunkTask threads read closed and write error while the
	 * caller's thread does the reverse.
	 */
	volatile boolean closed = false;
    volatile CbfsException error = null;

	/**
	 * These fields are package-visible so ReadLaterChunkTask can resolve destinations, chunk paths
	 * and file names through its owner.
	 */
	CloudFileSystem pathResolver;
	Dest2Cloud cloudManagers;
	BackupFile backupFile;

    private InputStream currentStream = null;
    private Iterator<TimestampedCounter> chunks;
	private Iterator<ReadLaterChunkTask> chunkTasks;
    /**
     * Holds the next chunk index passed to getChunkPath in the on-demand chunked mode; it starts
     * at 0 and advances in step with the chunks iterator.
     */
    private int chunkIndex = 0;
    private boolean multiChunk;
    private boolean chunked;

	public ChunkedInputStream(CloudFileSystem pathResolver, Dest2Cloud cloudManagers, BackupFile backupFile) throws CbfsException
    {
		this.pathResolver = pathResolver;
        this.cloudManagers = cloudManagers;
		this.backupFile = backupFile;

        final ArrayList<TimestampedCounter> chunkList = backupFile.getChunks();
        chunked = chunkList != null && !chunkList.isEmpty();
        // For example, a list of 4 chunks selects the background-task mode, while a list of 3 is
        // read on demand.
        multiChunk = chunked && chunkList.size() > 3;

        if (multiChunk)
        {
            final String path = backupFile.getFullPath();

            final ArrayList<ReadLaterChunkTask> allTasks = new ArrayList<ReadLaterChunkTask>(chunkList.size());
            int idx = 0;
            for (TimestampedCounter tc : chunkList)
            {
                if (idx == 0)
                {
                    // The chunk's timestamp field holds the ID of the destination it was written
                    // to, as FlushDataTask stamps it, and that ID selects the CloudManager.
                    final long lDestID = tc.getTimestamp();

                    final CloudManager cm = cloudManagers.getCldMgrByDestID(lDestID);
                    try
                    {
                        if (cm == null)
                        {
                            final String msg = MessageFormat.format(
                                "[ChunkedInputStream.init] Failed to locate the required chunk because this is no CloudManager for lDestID={0}",
                                new Object[]{lDestID});

                            throw new CbfsException(msg);
                        }

                        // The first chunk is opened directly; the remaining chunks are read by background tasks
                        currentStream = cm.getInputStream2(pathResolver.getChunkPath(backupFile, idx));
                    }
                    catch (CloudException ce)
                    {
                        final String msg = MessageFormat.format(
                            "[ChunkedInputStream.init] Failed to obtain InputStream for backup file at ''{0}'' from CloudManager=''{1}''",
                            new Object[]{path, cm.toString()});

                        throw new CbfsException(msg, ce);
                    }
                }
                else
                {
                    // Tasks are kept in chunk order so that read later consumes them in the same
                    // order as the file's bytes.
                    final ReadLaterChunkTask readTask = new ReadLaterChunkTask(this, tc, idx);
                    allTasks.add(readTask);

                    final String taskName = path + " [" + idx + "]";

                    try
                    {
                        // lets the handler below compile
                        if (false) throw (InterruptedException) null;
                        executor.submitAndWait(readTask, taskName, false);
                    }
                    catch (InterruptedException ie)
                    {
                        final String msg = MessageFormat.format(
                            "[ChunkedInputStream.init] Failed to initialize ReadLaterChunkTask for {0}",
                            backupFile.getFullPath());

                        throw new CbfsException(msg, ie);
                    }
                }
                ++idx;
            }
            this.chunkTasks = allTasks.iterator();
        }
        else if (chunked)
        {
            this.chunks = chunkList.iterator();
        }
        else
        {
            // A file without a chunk list is read from chunk index 0 on the CloudManager for
            // destination ID 0.
            final String physicalPath = pathResolver.getChunkPath(backupFile, 0);
            final CloudManager cm = cloudManagers.getCldMgrByDestID(0);

            try
            {
                this.currentStream = cm.getInputStream2(physicalPath);
            }
            catch (CloudException ce)
            {
                final String msg = MessageFormat.format(
                    "[ChunkedInputStream.init] Failed to obtain InputStream for non-chunked backup file at ''{0}'' from CloudManager=''{1}''",
                    new Object[]{physicalPath, cm.toString()});

                throw new CbfsException(msg, ce);
            }
        }
	}

	@Override
	public final int read() throws IOException
	{
		byte[] temp = new byte[1];

		// The byte is masked to 0..255, so a data byte of 0xFF returns 255 rather than the -1 end
		// marker.
		if(this.read(temp, 0, 1) == -1)
            return -1;
        else
            return temp[0] & 0xFF;
	}

	@Override
	public final int read(byte dest[]) throws IOException
	{
		return this.read(dest, 0, dest.length);
	}

	@Override
	public final int read(byte dest[], int off, int len) throws IOException
	{
        // The loop lets a chunk that ends mid-call be closed so the next source is tried in the
        // same call. The method returns only with data or with -1 once every source is used up;
        // otherwise it throws.
        while (true)
        {
		    if(closed)
		    {
			    final String msg = MessageFormat.format(
                    "[ChunkedInputStream.read]  InputStream for backup file, {0}, has been closed already",
                    new Object[]{backupFile.getFullPath()});

			    throw new CbfsException(msg);
            }

            // report an error raised by a background chunk task
            if (error != null)
                throw error;

            if (currentStream == null)
            {
                // In non-chunked mode, a null stream means the single object has already been read
                // to its end.
                if (!chunked)
                {
                    // non-chunked
                    return -1;
                }
                else if (multiChunk)
                {
                    if(chunkTasks.hasNext())
                    {
                        // Each task is itself an InputStream whose reads block until its
                        // background download supplies bytes.
                        currentStream = chunkTasks.next();
                    }
                    else
                    {
                        return -1;
                    }
                }
                else
                {
                    if(chunks.hasNext())
                    {
                        final TimestampedCounter tc = chunks.next();
                        final long lDestID = tc.getTimestamp();

                        CloudManager cm;
                        if ((cm = cloudManagers.getCldMgrByDestID(lDestID)) == null)
                        {
                            final String msg = MessageFormat.format("[ChunkedInputStream.read] Failed to locate the required chunk because this is no CloudManager for lDestID={0}", new Object[] {lDestID});

                            throw new CbfsException(msg);
                        }
                        else
                        {
                            // open the next chunk
                            currentStream = cm.getInputStream2(pathResolver.getChunkPath(backupFile, chunkIndex++));
                        }
                    }
                    else
                    {
                        return -1;
                    }
                }
            }

            final int bytesRead;
			// A positive count may be smaller than len, so callers must loop as with any
			// InputStream.
			if ((bytesRead = currentStream.read(dest, off, len))!= -1)
                return bytesRead;
            else
            {
                // current chunk is exhausted; move on to the next one
                currentStream.close();
                currentStream = null;
            }
        }
	}

	@Override
	public final void close() throws IOException
	{
        // Repeated calls to close return at once.
        if (closed)
        	return;

        // closed is set before cancelling so that background tasks and blocked reads see the
        // stream as closed and stop.
        closed = true;

        if(currentStream instanceof ReadLaterChunkTask)
        {
            final ReadLaterChunkTask chunkTask = (ReadLaterChunkTask)currentStream;
            chunkTask.cancel();
        }

        if (chunkTasks != null)
        {
            // Only tasks the reader has not yet taken remain in the iterator; cancelling each one
            // interrupts its worker thread and wakes any waiting reader.
            while (chunkTasks.hasNext())
            {
                final ReadLaterChunkTask pendingTask = chunkTasks.next();
                pendingTask.cancel();
                pendingTask.close();
            }
        }

        if( currentStream != null )
          currentStream.close();
        currentStream = null;
	}

	@Override
	public final void reset() throws IOException
    {
        // reset always fails; the stream only moves forward through its chunks.
        throw new IOException("[ChunkedInputStream.reset] reset() is not supported");
	}

}
