package com.ixdaria.afc.io.lfs;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream over a file path, optionally buffered.
 */
public final class LfsInputStream extends InputStream implements LfsDebug
{
    private boolean closed = false;
    private InputStream in = null;

    LfsInputStream(String path) throws FileNotFoundException
    {
        in = new FileInputStream(path);
    }

    LfsInputStream(String path, int buffSizeLog) throws FileNotFoundException
    {
        in = new BufferedInputStream(new FileInputStream(path), 1 << buffSizeLog);
    }

    /**
     * @see InputStream.read()
     * @return int
     * @throws IOException cannot read
     */
    public final int read() throws IOException
    {
        byte[] bytes = new byte[1];
        int len = read(bytes, 0, 1);
        if (len == -1)
            return -1;
        else
            return bytes[0] & 0x0FF;
    }

    /**
     * @see InputStream.read(byte[])
     * @param b byte[]
     * @return int
     * @throws IOException cannot read
     */
    public final int read(byte[] b) throws IOException
    {
        return read(b, 0, b.length);
    }

    /**
     * @see InputStream.read(byte[], int, int)
     * @param b byte[]
     * @param offset int
     * @param len int
     * @return int
     * @throws IOException cannot read
     */
    public final int read(byte[] b, int offset, int len) throws IOException
    {
        int read = in.read(b, offset, len);
        return read;
    }

    /**
     * @see InputStream.skip(long)
     * @param n long
     * @return long
     * @throws IOException cannot skip
     */
    public final long skip(long n) throws IOException
    {
        // Skips by reading and throwing bytes away in chunks of at most 1536 bytes.
        int BUFF_SIZE = 1536;
        byte[] buff = new byte[BUFF_SIZE];
        long read = 0;
        while (true)
        {
            long diff = n - read;
            if (diff > BUFF_SIZE)
                diff = BUFF_SIZE;
            int diff_ = (int) diff;
            int read_ = read(buff, 0, diff_);

            // Stops at end of stream, so fewer than n bytes may be reported.
            if (read_ == -1)
                break;

            read += read_;
            // With n of zero or less, read never equals n after a positive read, so the loop runs
            // until end of stream.
            if (read == n)
                break;
        }

        return read;
    }

    /**
     * @see InputStream.close()
     * @throws IOException cannot close
     */
    public final void close() throws IOException
    {
        // A second close does nothing.
        if (closed)
            return;

        try
        {
            if (in != null)
            {
                in.close();
            }
        }
        finally
        {
            // Marks the stream closed even when the underlying close throws.
            closed = true;
        }
    }
}
