/*
 * Passes writes, flushes and close through to the stream returned by ChannelSftp.put, and turns
 * each IOException into a CloudFatalException after logging it. On the first close it hands the
 * channel back through SftpManager.releaseChannel. The failed flag, set by any call that throws,
 * makes that release disconnect the channel instead of pooling it.
 */
package com.ixdaria.afc.cloud.sftp;

import com.ixdaria.afc.cloud.CloudFatalException;
import com.jcraft.jsch.ChannelSftp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Wraps the SFTP output stream and returns its channel to the pool when closed.
 * 
 */
final class SftpOutputStream extends OutputStream
{

    private SftpManager manager = null;

    // true if the stream is closed, this field should be modifiable only within the close method.
    private volatile boolean closed = false;

    /** flag for hint if error occured in stream */
    private volatile boolean failed = false;

    // the wrapped stream, its target path and channel
    private ChannelSftp channel = null;

    private OutputStream stream = null;

    private String path = null;

    /**
     * Takes ownership of the channel; the manager gets it back only through close.
     */
    SftpOutputStream(SftpManager aManager, OutputStream os, String sPath, ChannelSftp aSftp)
    {
        super();
        manager = aManager;
        stream = os;
        path = sPath;
        channel = aSftp;
    }

    @Override
    public final void flush() throws CloudFatalException
    {
        // After a failure, flush does nothing and reports no error.
        if( failed )
        {
            return;
        }
        try
        {
            this.stream.flush();
        }
        catch( IOException ioe )
        {
            failed = true;
            SftpManager.logError("SFtpManager.getOutputStream.$1", "flush", ioe, path);
            String msg = "[SFtpManager.getOutputStream.$1.flush()] Failed to flush '" + path + "'";
            manager.getAccessInfo2().getCloudName();
            throw new CloudFatalException(msg, ioe);
        }
    }

    @Override
    public final void write(byte[] b) throws CloudFatalException
    {
        // A null array is ignored rather than rejected.
        if( b == null )
        {
            return;
        }
        write(b, 0, b.length);
    }

    @Override
    public final void write(int b) throws CloudFatalException
    {
        // Only the low eight bits are written; e.g. 0x1FF is sent as 0xFF.
        byte buf[] = new byte[1];
        buf[0] = (byte)b;
        write(buf, 0, buf.length);
    }

    @Override
    public final void write(byte[] b, int off, int len) throws CloudFatalException
    {
        try
        {
            this.stream.write(b, off, len);
        }
        catch( IOException ioe )
        {
            failed = true;
            SftpManager.logError("SFtpManager.getOutputStream.$1", "write", ioe, path);
            String msg = "[SFtpManager.getOutputStream.$1.write()] Failed to write to '" + path + "'";
            manager.getAccessInfo2().getCloudName();
            throw new CloudFatalException(msg, ioe);
        }
    }

    @Override
    public final void close() throws CloudFatalException
    {
        // prevent mutliple close operation from going through
        if( closed )
        {
            return;
        }

        // closed is set in finally, so a close that throws still releases the channel once,
        // disconnected because failed is then true, and later closes return at once.
        try
        {
            this.stream.close();
        }
        catch( IOException ioe )
        {
            failed = true;
            SftpManager.logError("SFtpManager.getOutputStream.$1", "close", ioe, path);
            String msg = "[SFtpManager.getOutputStream.$1.close()] Failed to close '" + path + "'";
            manager.getAccessInfo2().getCloudName();
            throw new CloudFatalException(msg, ioe);
        }
        finally
        {
            // mark as closed and release the channel
            closed = true;

            manager.releaseChannel(channel, failed);
        }
    }
}
