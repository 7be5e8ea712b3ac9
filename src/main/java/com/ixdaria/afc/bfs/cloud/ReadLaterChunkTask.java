/*
 * Downloads one chunk of a ChunkedInputStream into a byte array on a background thread while the
 * reader consumes it as an InputStream. run allocates a buffer of the chunk's size and streams the
 * chunk from the CloudManager named by the chunk's destination ID. As bytes arrive, run raises
 * bytesAvailable under the object's lock and notifies the reader, and read blocks until
 * bytesAvailable passes bytesRead. Errors go to the owner's shared error field, where only the
 * first is kept. cancel interrupts the download thread and wakes a waiting reader.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.TimestampedCounter;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.util.JobDescriptor;

import java.io.InputStream;
import java.text.MessageFormat;

/**
 * A task that reads a chunk's data from the cloud into memory so that it can be read later.
 */

final class ReadLaterChunkTask extends InputStream implements JobDescriptor
{
    /**
     * The size is taken from the chunk's count, which FlushDataTask sets to the number of bytes
     * written.
     */
    private final int chunkSize;
    private volatile Thread worker;
    /**
     * Only run writes bytesAvailable and only read writes bytesRead, both under the object lock;
     * bytesRead never exceeds bytesAvailable.
     */
    private int bytesAvailable = 0;
    private int bytesRead = 0;
    private TimestampedCounter chunk;
    private int index;
    private byte[] buffer;
    private ChunkedInputStream owner;

    public ReadLaterChunkTask(ChunkedInputStream owner, TimestampedCounter chunk, int index)
    {
        this.owner = owner;
        this.chunk = chunk;
        this.index = index;
        this.chunkSize = chunk.getCount();
    }

    public synchronized final void cancel()
    {
        if (worker != null)
            this.worker.interrupt();

        // notifyAll wakes a reader blocked in read, or run waiting for memory, so each rechecks
        // the closed flag.
        notifyAll();
    }

    @Override
    public final int read() throws CbfsException
    {
        byte[] temp = new byte[1];

        if(this.read(temp, 0, 1) == -1)
        {
            return -1;
        }
        else
        {
            return temp[0] & 0xFF;
        }
    }

    @Override
    public final int read(byte dest[]) throws CbfsException
    {
        return this.read(dest, 0, dest.length);
    }

    @Override
    public final synchronized int read(byte dest[], int off, int len)  throws CbfsException
    {
        try
        {
            if(owner.closed)
            {
                throw new InterruptedException();
            }

            // After the whole chunk has been handed out, the buffer is dropped and every later
            // call returns -1.
            if (bytesRead == chunkSize)
            {
                buffer = null; // release the buffer once the whole chunk has been read
                return -1;
            }
            else
            {
                // The wait polls every second, so a close, an owner error or a closed file system
                // ends it even without a notify. wait also releases the lock so run can add bytes.
                while (bytesRead == bytesAvailable)
                {
                    if (owner.error != null)
                        throw owner.error;

                    if(owner.closed)
                    {
                        throw new InterruptedException();
                    }

                    if(owner.pathResolver.isClosed())
                    {
                        throw new InterruptedException();
                    }

                    wait(1000);
                }

                // Example: with chunkSize 100, 60 bytes downloaded, 50 already read and len 30,
                // the call copies 10 bytes.
                final int nLenToRead = Math.min(len, bytesAvailable - bytesRead);
                System.arraycopy(buffer, bytesRead, dest, off, nLenToRead);
                bytesRead += nLenToRead;
                return nLenToRead;
            }
        }
        catch (InterruptedException ex)
        {
            // Interruption and closing both reach the caller as a CbfsException.
            final String msg = MessageFormat.format(
                "[ChunkedInputStream.ReadLaterChunkTask.read]  InputStream for backup file, {0}, has been interrupted",
                new Object[]{owner.backupFile.getFullPath()});

            throw new CbfsException(msg);
        }
    }

    public final void run()
    {
        // A task that starts after the stream is closed does nothing.
        if(owner.closed)
        {
            return;
        }

        worker = Thread.currentThread();

        // open cloudmanager
        final long lDestID = chunk.getTimestamp();

        CloudManager cm;

        if ((cm = owner.cloudManagers.getCldMgrByDestID(lDestID)) == null)
        {
            final String msg = MessageFormat.format("[ChunkedInputStream.ReadLaterChunkTask.run] Failed to locate the required chunk because this is no CloudManager for lDestID={0}", new Object[] {lDestID});

            // Only the first error is kept, so a later failure does not hide the original cause.
            if(owner.error == null)
            {
                owner.error = new CbfsException(msg);
            }

            return;
        }

        String sPhysicalPath = null;

        try
        {
            // retry the buffer allocation until memory is available or the stream is closed
            final InputStream is;
            synchronized (this)
            {
                while(true)
                {
                    if(owner.closed)
                    {
                        return;
                    }

                    try
                    {
                        // The whole chunk is allocated at once; an OutOfMemoryError makes run wait
                        // a second and retry until memory is available or the stream closes.
                        buffer = new byte[chunkSize];
                        break;
                    }
                    catch (OutOfMemoryError e)
                    {
                        wait(1000);
                    }
                }
            }

            sPhysicalPath = owner.pathResolver.getChunkPath(owner.backupFile, index);
            is = cm.getInputStream2(sPhysicalPath);

            try
            {
                int iBytesRead;
                while (chunkSize > bytesAvailable)
                {
                    if(owner.closed)
                    {
                        return;
                    }

                    // Data is read directly into the buffer at its current fill level, so no extra
                    // copy is needed.
                    if ((iBytesRead = is.read(buffer, bytesAvailable, chunkSize - bytesAvailable)) == -1)
                        break;

                    synchronized (this)
                    {
                        bytesAvailable += iBytesRead;
                        // notify wakes a reader waiting in read once more bytes are usable.
                        notify();
                    }
                }

                if(owner.closed)
                {
                    return;
                }

                // A source that ends before chunkSize bytes would leave the reader waiting
                // forever, so an error is posted for the reader's loop to throw.
                if (chunkSize != bytesAvailable)
                {
                    final String msg = MessageFormat.format("[ChunkedInputStream.ReadLaterChunkTask.run] Failed to locate the required chunk because this is no CloudManager for lDestID={0}", new Object[] {lDestID});

                    if(owner.error == null)
                    {
                        owner.error = new CbfsException(msg);
                    }
                }
            }
            finally
            {
                is.close();
            }
        }
        catch (Throwable t)
        {
            // Any failure, including an interrupt from cancel, is recorded with the path, the
            // chunk index and the destination ID.
            final String msg = MessageFormat.format("[ChunkedInputStream.ReadLaterChunkTask.run] Unknown exception for path={0}, sPhysicalPath={1}, iChunkIdx={2}, lDestID={3}", new Object[] {owner.backupFile.getFullPath(), sPhysicalPath, index, lDestID});

            if(owner.error == null)
            {
                owner.error = new CbfsException(msg, t);
            }
        }
    }
}
