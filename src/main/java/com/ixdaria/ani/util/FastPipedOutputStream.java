/*
 * Connects a writer thread to a reader thread through a ring of fixed-size byte buffers; the
 * reader end comes from getInputStream. The writer fills the slot at writeIndex and hands it over
 * only when the slot is full or the stream is closed. The reader drains the slot at readIndex and
 * frees it again. Both ends share the arrays and flags below, make slot hand-overs under this
 * object's monitor, and wait in one-second steps, so a flag change is seen within a second even
 * without a notify. An error on either end is kept in ioError and rethrown to the other end.
 */
package com.ixdaria.ani.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

public class FastPipedOutputStream extends OutputStream
{
    /**
     * Ring of bufferCount slots of bufferSize bytes each; it is set to null once both the reader
     * and the writer are closed.
     */
    volatile byte[][] buffers;

    /**
     * Per slot, -1 while the reader may not touch it; the writer sets it to 0 when it publishes
     * the slot, and the reader then advances it as it consumes bytes.
     */
    volatile int[] readOffsets;

    /**
     * Per slot, -1 when free, the filled byte count while the writer fills it, and the unread byte
     * count once published. A slot whose two entries are both not -1 belongs to the reader.
     */
    volatile int[] bufferLengths;

    volatile boolean readerClosed = false;

    volatile boolean writerClosed = false;

    volatile IOException ioError = null;

    int bufferCount;

    int bufferSize;

    /**
     * Slot indexes wrap with a mask of bufferCount - 1, so they visit every slot only when
     * bufferCount is a power of two, as the default of 4 is.
     */
    private int writeIndex = 0;

    int readIndex = 0;

    private boolean waitForReader;

    public FastPipedOutputStream()
    {
        this(false);
    }

    public FastPipedOutputStream(boolean waitForReader)
    {
        // 4 buffers of 32 KB each
        this(32768, 4, waitForReader);
    }

    public FastPipedOutputStream(int bufferSize, int bufferCount)
    {
        this(bufferSize, bufferCount, false);
    }

    public FastPipedOutputStream(int bufferSize, int bufferCount, boolean waitForReader)
    {
        this.bufferSize = bufferSize;
        this.bufferCount = bufferCount;
        buffers = new byte[bufferCount][bufferSize];
        readOffsets = new int[bufferCount];
        bufferLengths = new int[bufferCount];

        for (int x = 0; x < bufferCount; x++)
        {
            readOffsets[x] = -1;
            bufferLengths[x] = -1;
        }

        this.waitForReader = waitForReader;
    }

    public void write(int b) throws IOException
    {
        byte[] temp = new byte[1];
        temp[0] = (byte) b;
        write(temp, 0, 1);
    }

    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        try
        {
            // Blocks while the current slot is still published to the reader; the reader's
            // notifyAll after draining it, or the one-second timeout, rechecks the condition.
            while (ioError == null && !writerClosed && !readerClosed && readOffsets[writeIndex] != -1 && bufferLengths[writeIndex] != -1)
            {
                wait(1000L);
            }

            // The reader has closed while still holding the slot the writer needs, so nothing
            // would ever free that slot.
            if (!writerClosed && readerClosed && readOffsets[writeIndex] != -1 && bufferLengths[writeIndex] != -1)
            {
                throw new IOException("[FastPipedOutputStream.write] FastPipedOutputStream.is has been closed already.");
            }

            // if writeOutputStream is closed
            if (writerClosed)
            {
                throw new IOException("[FastPipedOutputStream.write] FastPipedOutputStream has been closed already.");
            }

            if (ioError != null)
            {
                throw ioError;
            }

            if (bufferLengths[writeIndex] == -1)
            {
                bufferLengths[writeIndex] = 0;
            }
            int remainingLength = bufferSize - bufferLengths[writeIndex];

            // Example with bufferSize 32768 and 32000 bytes already in the slot: a 1000-byte write
            // copies 768 bytes, publishes the slot and recurses with the other 232 bytes into the
            // next slot, waiting there if the reader has not freed it. A write that fills a slot
            // exactly leaves it unpublished until the next write or close.
            if (len <= remainingLength)
            {
                System.arraycopy(b, off, buffers[writeIndex], bufferLengths[writeIndex], len);
                bufferLengths[writeIndex] += len;
            }
            else
            {
                System.arraycopy(b, off, buffers[writeIndex], bufferLengths[writeIndex], remainingLength);
                bufferLengths[writeIndex] += remainingLength;
                // Publishing sets the read offset to 0; the notifyAll wakes a reader that is
                // waiting on this slot.
                readOffsets[writeIndex] = 0;
                writeIndex = (writeIndex + 1) & (bufferCount - 1);
                notifyAll();
                write(b, off + remainingLength, len - remainingLength);
            }

            return;
        }
        catch (Exception e)
        {
            // Keeping the error makes the reader's next read fail as well, not only this call.
            if (e instanceof IOException)
            {
                ioError = (IOException) e;
            }
            else
            {
                ioError = new IOException("[FastPipedOutputStream.write] FastPipedOutputStream has error '" + e.getMessage() + "'");
                ioError.initCause(e);
            }
            notifyAll();
            throw ioError;
        }
    }

    @SneakyThrows
    public synchronized void close()
    {
        // if this output stream is already closed
        if (writerClosed)
        {
            return;
        }

        // if writeOutputStream has not filled the last buffer
        if (readOffsets[writeIndex] == -1 && bufferLengths[writeIndex] != -1)
        {
            // A partly filled slot has a length but no read offset; publishing it here lets the
            // reader get the tail bytes before end of stream.
            readOffsets[writeIndex] = 0;
        }

        // Set after the last publish, so a reader that sees writerClosed with no published slot
        // can safely report end of stream.
        writerClosed = true;
        notifyAll();

        try
        {
            while (waitForReader && !readerClosed)
            {
                wait(1000L);
            }

            // Buffers are dropped only when both ends are done; otherwise the reader still needs
            // the published data.
            if (readerClosed)
            {
                buffers = null;
                bufferLengths = null;
                readOffsets = null;
            }
            // An error from the reader end surfaces here; SneakyThrows lets the checked
            // IOException pass through the unchecked signature.
            if (ioError != null)
            {
                throw ioError;
            }
        }
        catch (InterruptedException e)
        {
            IOException ioe = new IOException("[FastPipedOutputStream.close] Unexpected InterruptedException");
            ioe.initCause(e);
            throw ioe;
        }
    }

    /**
     * Reader end of the pipe; it works on the outer fields and synchronizes on the outer object
     * for every slot hand-over.
     */
    private InputStream inputStream = new InputStream()
    {
        public final int read() throws IOException
        {
            byte[] temp = new byte[1];
            if (read(temp, 0, 1) == -1)
            {
                return -1;
            }
            // Masking maps the signed byte to 0 to 255, leaving -1 free to mean end of stream.
            return (int) temp[0] & 0xff;
        }

        public final int read(byte[] b, int off, int len) throws IOException
        {
            try
            {
                // if input stream has been closed
                if (readerClosed)
                {
                    throw new IOException("[FastPipedOutputStream.is.read] FastPipedOutputStream.is has been closed already.");
                }

                // Waits until the slot at readIndex is published; the end-of-stream test sits
                // inside the monitor, so it cannot race with close publishing a last slot.
                while (ioError == null && readOffsets[readIndex] == -1)
                {
                    if (readerClosed)
                    {
                        throw new IOException("[FastPipedOutputStream.is.read] FastPipedOutputStream.is has been closed already.");
                    }
                    try
                    {
                        synchronized (FastPipedOutputStream.this)
                        {
                            if (writerClosed && readOffsets[readIndex] == -1)
                            { // EOF
                                return -1;
                            }
                            FastPipedOutputStream.this.wait(1000L);
                        }
                    }
                    catch (InterruptedException e)
                    {
                        throw new IOException("[FastPipedOutputStream.is.read] FastPipedOutputStream.is has been interrupted. Error=" + e.getMessage());
                    }
                }

                if (ioError != null)
                {
                    throw ioError;
                }

                // the volatile arrays are reassigned to publish their element updates
                int required = Math.min(bufferSize, len);
                int available = 0;
                // Example with 100 unread bytes in the slot: a request for 50 copies 50 and leaves
                // offset 50 and length 50; a request for 8192 takes the else branch, copies all
                // 100 and empties the slot. One read never crosses into the next slot.
                if (required <= bufferLengths[readIndex])
                {
                    available = required;
                    System.arraycopy(buffers[readIndex], readOffsets[readIndex], b, off, available);
                    readOffsets[readIndex] += available;
                    readOffsets = readOffsets;
                    bufferLengths[readIndex] -= available;
                    bufferLengths = bufferLengths;
                }
                else
                {
                    available = Math.min(bufferSize, bufferLengths[readIndex]);
                    System.arraycopy(buffers[readIndex], readOffsets[readIndex], b, off, available);
                    bufferLengths[readIndex] = 0;
                    bufferLengths = bufferLengths;
                }
                // An emptied slot goes back to the free state under the monitor, and the writer is
                // woken because it may be waiting for this slot.
                if (bufferLengths[readIndex] == 0)
                {
                    synchronized (FastPipedOutputStream.this)
                    {
                        readOffsets[readIndex] = -1;
                        readOffsets = readOffsets;
                        bufferLengths[readIndex] = -1;
                        bufferLengths = bufferLengths;
                        readIndex = (readIndex + 1) & (bufferCount - 1);
                        FastPipedOutputStream.this.notifyAll();
                    }
                }

                return available;
            }
            catch (Exception e)
            {
                // Read failures, interruption included, are kept in ioError so that the writer's
                // next write or close fails too.
                if (e instanceof IOException)
                {
                    ioError = (IOException) e;
                }
                else
                {
                    ioError = new IOException("[FastPipedOutputStream.is.read] FastPipedOutputStream.is has error. Class='" + e.getClass().getName() + "'  Message='"
                        + e.getMessage() + "'");
                    ioError.initCause(e);
                }
                synchronized (FastPipedOutputStream.this)
                {
                    FastPipedOutputStream.this.notifyAll();
                }
                throw ioError;
            }
        }

        public final void close()
        {
            synchronized (FastPipedOutputStream.this)
            {
                // A writer blocked in write, or in close with waitForReader set, sees this flag
                // after the notify.
                readerClosed = true;
                if (writerClosed) // if both input and output streams are closed
                {
                    buffers = null;
                    bufferLengths = null;
                    readOffsets = null;
                }
                FastPipedOutputStream.this.notifyAll();
            }
        }
    };

    public final InputStream getInputStream()
    {
        return this.inputStream;
    }

    /**
     * Both ends rethrow this error at their next check; waiters notice it within their one-second
     * timeout, since no notify is sent.
     */
    public final void setError(IOException ioe)
    {
        ioError = ioe;
    }
}
