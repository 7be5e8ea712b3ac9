/*
 * Reads from a source stream at no more than the rate set on a shared BandwidthThrottle. Each read
 * is split into blocks; time for a block is reserved on the throttle before the block is read, and
 * the thread then sleeps until that reserved time. When the throttle has no rate set, reads pass
 * straight through to the source.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Throttled Input Stream.
 */
public final class ThrottledInputStream extends InputStream
{
    /**
     * Largest amount reserved and read per step, which sets how coarse the sleeps are.
     */
    private final static int BLOCK_SIZE = 2 * 1024;

    private BandwidthThrottle throttle;

    private InputStream       source;

    public ThrottledInputStream( final InputStream source, final BandwidthThrottle throttle )
    {
        this.source = source;
        this.throttle = throttle;
    }

    @Override
    public final int read() throws IOException
    {
        byte[] buf = new byte[1];
        if( read( buf, 0, 1 ) == -1 )
            return -1;
        return buf[0] & 0xff;
    }

    @Override
    public final int read( final byte[] target ) throws IOException
    {
        return read( target, 0, target.length );
    }

    @Override
    public final int read( final byte[] target, int offset, int totalSize ) throws IOException
    {
        // Checked on every call, so setRate() on the shared throttle applies from the next read.
        if( !throttle.isThrottled() )
        {
            return source.read( target, offset, totalSize );
        }

        try
        {
            int len = 0;
            while( totalSize != 0 )
            {
                int blockSize = Math.min( totalSize, BLOCK_SIZE );
                // Reserving before reading spaces blocks by the throttle's per-block time: at 8000
                // bits per second, 1000 bytes per second, a 2048-byte block pushes the allowed
                // time 2048 ms further.
                long readyTimeMS = throttle.reserve( blockSize );
                int actualBlockSize = source.read( target, offset, blockSize );
                if( actualBlockSize == -1 )
                {
                    break;
                }
                long timeToSleep = readyTimeMS - System.currentTimeMillis();
                // The loop stops after a short read or when no more bytes are available, so like
                // a plain InputStream it may return a short read.
                if( timeToSleep > 0 )
                {
                    if( BandwidthThrottle.debug )
                    {
                        System.out.println( LogUtil.getLogPrefix() + "[ThrottledInputStream.write][Thread]'" + Thread.currentThread().getName() + "'@" + this.hashCode() + " BlockSize=" + blockSize + " Sleeping for " + timeToSleep + "ms" );
                    }
                    Thread.sleep( timeToSleep );
                }
                offset += actualBlockSize;
                totalSize -= actualBlockSize;
                len += actualBlockSize;
                // Instead of reading again and blocking for bytes not yet available, the loop
                // returns what it has, like a short read from a plain InputStream.
                if( actualBlockSize < blockSize || source.available() <= 0 )
                {
                    break;
                }
            }
            // len is zero when the first block hit end of stream, which is reported as -1.
            if( len == 0 )
                return -1;
            else
                return len;
        }
        catch( InterruptedException e )
        {
            throw new IOException( "[ThrottledOutputStream.write] InterruptedException", e );
        }
    }

    @Override
    public final int available() throws IOException
    {
        return source.available();
    }

    @Override
    public final long skip( long tNBytesToSkip ) throws IOException
    {
        // skips by reading, so the throttle also applies to skipped bytes
        final int bsize = 4 * 1024;
        long tSkipped = 0;
        byte block[] = new byte[bsize];
        int i = 0;
        // Ends at end of stream or once the requested count is reached; skipping 10000 bytes asks
        // for 4096, 4096, then 1808, with later requests shrinking if a read comes back short.
        while( tNBytesToSkip > 0 && ( i = read( block, 0, ( int ) Math.min( tNBytesToSkip, bsize ) ) ) != -1 )
        {
            tSkipped += i;
            tNBytesToSkip -= i;
        }
        return tSkipped;
    }

    @Override
    public final void close() throws IOException
    {
        source.close();
    }
}
