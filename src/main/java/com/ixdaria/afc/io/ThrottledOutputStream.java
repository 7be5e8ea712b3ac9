/*
 * Writes to a sink at no more than the rate set on a shared BandwidthThrottle. Each write is split
 * into blocks, time is reserved for a block before writing it, and the thread sleeps until that
 * time afterwards. With no rate set, the whole range goes to the sink in one call.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.LogUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Throttled Output Stream.
 */
public final class ThrottledOutputStream extends OutputStream
{
    /**
     * Upper bound of each reserved and written block.
     */
    private final static int BLOCK_SIZE = 2 * 1024;

    private BandwidthThrottle throttle;

    private OutputStream      sink;

    public ThrottledOutputStream( final OutputStream sink, final BandwidthThrottle throttle )
    {
        this.sink = sink;
        this.throttle = throttle;
    }

    @Override
    public final void write( final int tBites ) throws IOException
    {
        byte[] buf = new byte[1];
        buf[0] = ( byte ) tBites;
        write( buf, 0, buf.length );
    }

    @Override
    public final void write( final byte[] payload ) throws IOException
    {
        write( payload, 0, payload.length );
    }

    @Override
    public final void write( final byte[] payload, int offset, int totalSize ) throws IOException
    {
        // Nothing to do
        if( totalSize <= 0 )
            return;

        // Checked on every call, so setRate() on the shared throttle applies from the next write.
        if( !throttle.isThrottled() )
        {
            sink.write( payload, offset, totalSize );
        }
        else
        {
            try
            {
                // write in blocks of at most BLOCK_SIZE, sleeping until each block's reserved time
                int blockSize;
                while( true )
                {
                    blockSize = Math.min( totalSize, BLOCK_SIZE );
                    long readyTimeMS = throttle.reserve( blockSize );
                    sink.write( payload, offset, blockSize );
                    // Sleeping after the write lets the reserved block go out first; the next
                    // reserve() then builds on the advanced schedule.
                    long timeToSleep = readyTimeMS - System.currentTimeMillis();
                    if( timeToSleep > 0 )
                    {
                        if( BandwidthThrottle.debug )
                        {
                            System.out.println( LogUtil.getLogPrefix() + "[ThrottledOutputStream.write][Thread]'" + Thread.currentThread().getName() + "'@" + this.hashCode() + " BlockSize=" + blockSize + " Sleeping for " + timeToSleep + "ms" );
                        }
                        Thread.sleep( timeToSleep );
                    }
                    // The last block is the one equal to what remains: 5000 bytes go out as 2048,
                    // 2048 and 904, and the loop ends after the 904-byte block.
                    if( blockSize == totalSize )
                        break;
                    offset += blockSize;
                    totalSize -= blockSize;
                }
            }
            catch( InterruptedException e )
            {
                throw new IOException( "[ThrottledOutputStream.write] InterruptedException", e );
            }
        }
    }

    @Override
    public final void flush() throws IOException
    {
        sink.flush();
    }

    @Override
    public final void close() throws IOException
    {
        sink.close();
    }
}
