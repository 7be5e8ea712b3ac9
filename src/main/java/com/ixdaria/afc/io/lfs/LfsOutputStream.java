/*
 * Writes bytes to a file through a buffered FileOutputStream and, when both the owning
 * LoggedFileSystem and this stream have logging on, hands a copy of each written chunk to
 * logBytes. Every write overload funnels into write(byte[], int, int), and flush pushes the buffer
 * through. Closing runs once, guarded by closed. It closes the file, reads the file's
 * last-modified time when logging is on, and always ends by recording a close string record
 * carrying that time.
 */
package com.ixdaria.afc.io.lfs;

import com.ixdaria.afc.util.LogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public final class LfsOutputStream extends OutputStream implements LfsDebug
{
    private OutputStream out = null;
    private OutputStream extra = null;
    private boolean closed = false;

    private LoggedFileSystem fs;
    private String path;

    private boolean logging = true;

    /**
     * The file is opened here, so a path that cannot be opened fails construction with
     * FileNotFoundException; append chooses appending over truncating, and logging switches chunk
     * logging for this stream alone.
     */
    LfsOutputStream(LoggedFileSystem fs, String path, boolean append, OutputStream extra, boolean logging) throws FileNotFoundException
    {
        if (debugEnabled)
        {
            DefaultLoggedFileSystem.log(LogUtil.getLogPrefix() + Thread.currentThread().getName() + " Opening file " + path);
        }

        this.fs = fs;
        this.path = path;

        this.extra = null;

        // A 32 * 1024 = 32768-byte buffer means small writes reach the file only on flush, when
        // the buffer fills, or on close.
        out = new BufferedOutputStream(new FileOutputStream(path, append), 32 * 1024);

        this.logging = logging;
    }

    /**
     * @see OutputStream.write(int)
     * @param b int
     * @throws IOException cannot write
     */
    public final void write(int b) throws IOException
    {
        // The cast keeps only the low 8 bits of b, as OutputStream.write(int) requires.
        byte[] bytes = new byte[] { (byte) b };
        write(bytes, 0, bytes.length);
    }

    /**
     * @see OutputStream.write(byte[])
     * @param b byte[]
     * @throws IOException cannot write
     */
    public final void write(byte[] b) throws IOException
    {
        write(b, 0, b.length);
    }

    /**
     * @see OutputStream.write(byte[], int, int)
     * @param b byte[]
     * @param offset int
     * @param len int
     * @throws IOException cannot write
     */
    public final void write(byte[] b, int offset, int len) throws IOException
    {
        if (out != null)
        {
            out.write(b, offset, len);

            // The copy starts at index 0 and holds exactly len bytes, so the log gets the chunk
            // whatever offset the caller used, and later reuse of b by the caller cannot change
            // it.
            if (fs.isLogging() && logging)
            {
                byte[] copy = new byte[len];
                System.arraycopy(b, offset, copy, 0, len);
                fs.logBytes(path, copy, 0, len);
            }
        }
    }

    /**
     * @see OutputStream.flush()
     * @throws IOException cannot flush
     */
    public final void flush() throws IOException
    {
        if (out != null)
            out.flush();
        if (extra != null)
            extra.flush();
    }

    /**
     * @see OutputStream.close()
     * @throws IOException cannot close
     */
    public final synchronized void close() throws IOException
    {
        // The debug message comes before the closed check, so it is printed on repeated closes
        // too.
        if (debugEnabled)
        {
            DefaultLoggedFileSystem.log(LogUtil.getLogPrefix() + Thread.currentThread().getName() + " Closing file " + path);
        }
        if (closed)
            return;

        // The current time is the default; it is replaced by the file's own last-modified time
        // only when logging is on, and it is read after out.close so the final flush is included.
        long lastModified = System.currentTimeMillis();

        try
        {
            if (out != null)
            {
                out.close();
            }
            if (fs.isLogging() && logging)
            {
                File tmpFile = new File(path);
                lastModified = tmpFile.lastModified();
                Date dt = new Date(lastModified);

                if (debugEnabled)
                    System.out.println("Setting last modified time of file " + path + " to " + dt);
            }
        }
        finally
        {
            // Being in finally, the close record is written and closed is set even when out.close
            // throws, so a second close returns early instead of logging twice.
            fs.logStringRecord(path, lastModified, (byte) 0, 0L, logging, "closing file: " + path);

            closed = true;
        }
    }
}
