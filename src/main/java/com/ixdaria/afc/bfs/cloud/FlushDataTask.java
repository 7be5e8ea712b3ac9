/*
 * Writes one in-memory chunk buffer of a ChunkedOutputStream to a cloud path, failing over across
 * the pool's destinations. The constructor registers a TimestampedCounter for the chunk in the
 * owner's pendingChunks. run stamps that counter with the ID of the destination it is writing to,
 * which ChunkedInputStream later uses to locate the chunk. Each destination gets up to 10 attempts
 * with growing waits, and failure on every destination sets the owner's flushFailed and error
 * fields. cleanup hands the buffer back to the owner, and cancel interrupts the thread running
 * run.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.TimestampedCounter;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.QuotaExceededException;
import com.ixdaria.afc.io.DiskFullException;
import com.ixdaria.afc.util.CleanableTask;
import com.ixdaria.afc.util.FileUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

final class FlushDataTask implements CleanableTask
{
    /**
     * run sets this so cancel can interrupt the writer while it waits or writes; it is null until
     * run starts.
     */
    private volatile Thread worker;
    private String path;
    private byte[] data;
    private int length;
    private TimestampedCounter chunk;
    private ChunkedOutputStream owner;

    FlushDataTask(ChunkedOutputStream owner, String path, byte[] data, int length)
    {
        this.owner = owner;

        this.worker = null;
        this.path = path;
        this.data = data;
        this.length = length;
        // The count holds the data length, and the timestamp stays 0 until run picks a
        // destination.
        this.chunk = new TimestampedCounter(0L, length);
        owner.pendingChunks.add(this.chunk);
    }

    public final void cancel()
    {
        if (worker != null)
            worker.interrupt();
    }

    public final void run()
    {
        // try each destination of the pool in turn until the chunk is written
        while (true)
        {
            this.worker = Thread.currentThread();

            boolean bIORelatedError = false;
            Throwable lastCloudError = null;
            final String encodedPath = FileUtil.escapePath(path);

            // run starts from the owner's current destination. A successful write leaves
            // currentDest unchanged, so the next chunk tries the same destination first.
            final int destIdx = owner.currentDest;
            // When isNoPrePoolable is true, every chunk is stamped with ID 0 whatever the
            // destination index.
            final long lDestID =
                    (owner.dest2Cloud.isNoPrePoolable()) ? 0L : owner.dest2Cloud.getDestID(destIdx);
            chunk.setTimestamp(lDestID);
            CloudManager cm = owner.dest2Cloud.getCldMgr(destIdx);

            for (int i = 0; i < 10; i++)
            {
                try
                {
                    // Closing is checked both before and after the backoff wait, so a close during
                    // the wait stops the task without writing.
                    if(owner.closed || owner.fileSystem.isClosed())
                    {
                        throw new InterruptedException();
                    }

                    if (i != 0)
                    {
                        // Backoff before retrying after an IOException
                        synchronized(owner)
                        {
                            // Waiting on the owner's monitor means a notify on the owner can end
                            // the wait early. Attempt 1 waits 2 s, and attempt 9 waits 512 s.
                            owner.wait(1000L * (1 << i)); // 2,4,8,16,32 ...
                        }
                    }

                    if(owner.closed || owner.fileSystem.isClosed())
                    {
                        throw new InterruptedException();
                    }

                    cm.createParentDirs(encodedPath);

                    OutputStream out = cm.getOutputStream(path);

                    try
                    {
                        int bufSize;
                        int offset = 0;

                        while (offset < length)
                        {
                            if(owner.closed || owner.fileSystem.isClosed())
                            {
                                throw new InterruptedException();
                            }

                            // Data is written in slices of at most 65536 bytes, with a close check
                            // between slices; a 150000-byte chunk goes out as 65536, 65536 and
                            // 18928.
                            bufSize = Math.min(65536, length - offset);
                            out.write(data, offset, bufSize);
                            offset += bufSize;
                        }
                    }
                    finally
                    {
                        // The output is closed even when a slice write fails, before the catch
                        // blocks decide whether to retry.
                        out.close();
                    }


                    // A successful write clears a flushFailed flag that an earlier task may have
                    // set.
                    owner.flushFailed = false;
                    return;
                }
                catch (DiskFullException dfe)
                {
                    // Disk-full and quota errors skip the remaining attempts on this destination
                    // and move to the next one, without marking the failure as IO-related.
                    lastCloudError = dfe;
                    break;
                }
                catch (QuotaExceededException qe)
                {
                    lastCloudError = qe;
                    break;
                }
                catch (InterruptedException ie)
                {
                    // A stopped owner means the interruption was requested, so the task ends
                    // without recording an error.
                    if(owner.stopped)
                    {
                        return;
                    }

                    owner.flushFailed = true;
                    final String msg =  MessageFormat.format(
                        "[ChunkedOutputStream.FlushData.run]  OutputStream for backup file, {0}, has been interrupted",
                        new Object[]{owner.backupFile.getFullPath()});

                    owner.error = new CloudException(msg, ie);
                    return;
                }
                catch (IOException ce)
                {
                    // Only an IOException continues the attempt loop; after the tenth attempt the
                    // task falls through to the next destination.
                    lastCloudError = ce;
                    bIORelatedError = true;
                    // retry again
                }
                catch (Throwable t)
                {
                    // Any other failure moves on at once, but it is reported as a cloud error if
                    // it ends the whole pool.
                    lastCloudError = t;
                    bIORelatedError = true;
                    break;
                }
            }

            try
            {
                // lets the handler below compile
                if (false) throw (CloudException) null;
                // Any partial object at this path is removed before another destination is tried,
                // and a failure to remove it is ignored.
                cm.deleteFile(path);
            }
            catch (CloudException cle) // ignore failure to remove the file
            {
            }

            final int sz;
            // Destinations are tried in a ring until it wraps back to startDest. With 3
            // destinations and startDest 1, the order is 1, 2, 0; after 0 the next index is 1, so
            // the flush fails.
            if ( (sz = (destIdx + 1) % owner.dest2Cloud.size() ) == owner.startDest )
            {
                owner.flushFailed = true;
                final String msg = MessageFormat.format(
                    "[ChunkedOutputStream.FlushData.run] " +
                        (owner.dest2Cloud.size() > 1 ?
                         " Failed to flush buffer ({0}) to all destination(s) in this pool. Error=''{1}''" :
                         " Failed to flush buffer ({0}) to this destination. Error=''{1}''"),
                    new Object[]{owner.backupFile.getFullPath(), lastCloudError.toString()});

                // IO related errors are reported as cloud errors
                if (bIORelatedError)
                {
                    // The error kind reflects only the last destination tried, because
                    // bIORelatedError is reset for each destination.
                    owner.error = new CloudException(msg, lastCloudError);
                }
                else
                {
                    // treat destinations as over quota
                    owner.error = new QuotaExceededException(CloudType.Pooled.name(), msg, lastCloudError);
                }
                return;
            }

            // The next destination is stored on the owner, so later chunks also start from it.
            owner.currentDest = sz;
        }
    }

    public final void cleanup()
    {
        try
        {
            // The data buffer is handed back to the owner through releaseBuffer.
            owner.releaseBuffer(data);
        }
        catch (CbfsException ce)
        {
            // An error that is already set, such as a flush failure, is kept; a release failure is
            // recorded only when no error exists yet.
            if(owner.error == null)
            {
                final String msg =  MessageFormat.format(
                    "[ChunkedOutputStream.FlushData.runPostTask]  Failed to release chunk buffer",
                    new Object[]{owner.backupFile.getFullPath()});

                owner.error = new CloudException(msg, ce);
            }
        }
    }
}
