package com.ixdaria.afc.io;

/**
 * Bandwidth Throttle. Keeps track of the time at which the next block may be transferred.
 * A rate of 0 means unthrottled.
 *
 * @see ThrottledInputStream
 * @see ThrottledOutputStream
 **/
public final class BandwidthThrottle
{

    private static final String debugSetting = System.getProperty( "com.ixdaria.afc.io.ThrottleSetting.debug" );

    protected static final boolean debug = "true".equalsIgnoreCase( debugSetting );

    /**
     * Sentinel values force msPerBlock to be computed on the first reserve() call.
     */
    private volatile int lastBlockSize = Integer.MIN_VALUE;

    private volatile long msPerBlock = Integer.MIN_VALUE;

    private volatile long nextAllowedTime = Long.MIN_VALUE;

    private long bytesPerSecond;

    public BandwidthThrottle()
    {
        this( 0 );
    }

    private BandwidthThrottle( final long bandwidth )
    {
        // Converts bits to bytes; e.g. 80000 bits/s becomes 10000 bytes/s.
        this.bytesPerSecond = bandwidth >> 3; // bandwidth is in bits, not bytes
    }

    /**
     * Create a new, but empty, bandwidth throttle.
     */
    public static BandwidthThrottle create()
    {
        return new BandwidthThrottle();
    }

    /**
     * Sets the bandwidth
     *
     * @param tBandwidth
     *        the bandwidth in bits/second
     */
    public final void setRate( long tBandwidth )
    {
        bytesPerSecond = tBandwidth >> 3; // bandwidth is in bits, not bytes
        lastBlockSize = Integer.MIN_VALUE; // force msPerBlock to be recomputed with the new rate
    }

    /**
     * @return true if a rate above zero has been set
     */
    public final boolean isThrottled()
    {
        return ( bytesPerSecond > 0 ? true : false );
    }

    /**
     * Reserve bandwidth for sending an amount of bytes specified in argument.
     * Thread-safe
     * 
     * @param iMaxBlockSize -
     *        '''max''' number of bytes you're going to transfer.
     * @return the absolute time in ms at which the block is allowed to be fully transferred
     */
    // synchronized so that concurrent callers do not overwrite each other's nextAllowedTime
    public final synchronized long reserve( final int iMaxBlockSize )
    {
        long callTimeMS = System.currentTimeMillis();

        // the duration per block is only recalculated when the block size changes or after setRate()
        if( iMaxBlockSize != lastBlockSize )
        {
            lastBlockSize = iMaxBlockSize;
            // Divides by bytesPerSecond, so callers must check isThrottled() first; a zero rate
            // throws ArithmeticException. E.g. 2048 bytes at 10000 bytes/s gives 204 ms.
            msPerBlock = 1000L * iMaxBlockSize / bytesPerSecond; // long arithmetic to keep precision
        }

        // restart the schedule from now once it has fallen at least 500 ms behind
        if( callTimeMS >= nextAllowedTime && ( callTimeMS - 500 ) >= nextAllowedTime )
        {
            nextAllowedTime = callTimeMS + msPerBlock;
        }
        else
        {
            nextAllowedTime += msPerBlock;
        }

        return nextAllowedTime;
    }

}
