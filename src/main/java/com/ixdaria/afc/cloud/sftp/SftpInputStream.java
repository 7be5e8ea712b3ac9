package com.ixdaria.afc.cloud.sftp;

import com.jcraft.jsch.ChannelSftp;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the SFTP input stream and returns its channel to the pool when closed.
 * 
 */
final class SftpInputStream extends InputStream
{

    /**
     * Duplicate fields: the stream methods use channel, stream and path, while the others are only
     * kept from the constructor.
     */
    private SftpManager manager = null;

    /** channel used to download the file */
    private ChannelSftp sftpChannel = null;

    /** file path in SFtp */
    private String streamPath = null;

    /** actual input stream */
    private InputStream rawStream = null;

    // copies of the above used by the stream methods
    private ChannelSftp channel = null;

    private InputStream stream = null;

    private String path = null;

    /** flag for hint if error occured in stream */
    private boolean failed = false;

    /** flag indicating whether close() has been called */
    private volatile boolean closed = false;

    SftpInputStream(SftpManager aManager, ChannelSftp aSftpChannel, InputStream aRawStream,
            String aStreamPath)
    {
        super();
        manager = aManager;
        sftpChannel = aSftpChannel;
        rawStream = aRawStream;
        streamPath = aStreamPath;

        // set the internal variables
        channel = sftpChannel;
        stream = rawStream;
        path = streamPath;

        failed = false;
        closed = false;
    }

    @Override
    public final int available() throws IOException
    {
        return stream.available();
    }

    /**
     * Idempotent. The channel is released exactly once, even if close throws, and it is
     * disconnected instead of pooled if any earlier read, skip or reset, or this close, failed.
     */
    @Override
    public final void close() throws IOException
    {
        // prevent mutliple close operation from going through
        if( closed )
        {
            return;
        }

        try
        {
            stream.close();
        }
        catch( IOException e )
        {
            // error occured, set failed to true
            failed = true;
            SftpManager.logError("SFtpManager.getInputStream", "close", e, "Path: " + path);
            throw e;
        }
        finally
        {
            // mark as closed and release the channel
            closed = true;
            manager.releaseChannel(channel, failed);
        }
    }

    @Override
    public final void mark(int readLimit)
    {
        stream.mark(readLimit);
    }

    @Override
    public final boolean markSupported()
    {
        return stream.markSupported();
    }

    /**
     * Any IOException marks the stream failed, so close() disconnects the channel instead of
     * returning a possibly broken one to the pool.
     */
    @Override
    public final int read() throws IOException
    {
        try
        {
            return stream.read();
        }
        catch( IOException e )
        {
            // error occured, set failed to true
            failed = true;
            SftpManager.logError("SFtpManager.getInputStream", "read", e, "Path: " + path);
            throw e;
        }
    }

    @Override
    public final int read(byte[] b) throws IOException
    {
        try
        {
            return stream.read(b);
        }
        catch( IOException e )
        {
            // error occured, set failed to true
            failed = true;
            SftpManager.logError("SFtpManager.getInputStream", "read", e, "Path: " + path);
            throw e;
        }
    }

    @Override
    public final int read(byte b[], int off, int len) throws IOException
    {
        try
        {
            return stream.read(b, off, len);
        }
        catch( IOException e )
        {
            // error occured, set failed to true
            failed = true;
            SftpManager.logError("SFtpManager.getInputStream", "read", e, "Path: " + path);
            throw e;
        }
    }

    @Override
    public final void reset() throws IOException
    {
        try
        {
            stream.reset();
        }
        catch( IOException e )
        {
            // error occured, set failed to true
            failed = true;
            SftpManager.logError("SFtpManager.getInputStream", "reset", e, "Path: " + path);
            throw e;
        }
    }

    @Override
    public final long skip(long n) throws IOException
    {
        try
        {
            return stream.skip(n);
        }
        catch( IOException e )
        {
            // error occured, set failed to true
            failed = true;
            SftpManager.logError("SFtpManager.getInputStream", "skip", e, "Path: " + path);
            throw e;
        }
    }
}
