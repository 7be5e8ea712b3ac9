package com.ixdaria.afc.io;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Timer used to close streams once their timeout has passed.
 */
public final class WriteTimer implements Runnable
{
    /**
     * A system property lets expired streams be dropped from the schedule without being closed.
     */
    private static final boolean disableClose           = "true"
            .equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.io.WriteTimer.disableCloseStream" ) );

    /**
     * A single shared timer; the first schedule() call creates it and starts its daemon thread, so
     * later threadName values are ignored.
     */
    private static WriteTimer    instance               = null;

    private HashMap<OutputStream,Long> deadlines        = new HashMap<OutputStream,Long>();

    /**
     * Schedules a stream to be closed after timeoutMS.
     * 
     * @param key - the output stream to schedule
     * @param threadName - name a worker thread
     * @param timeoutMS - max num ms until the stream times out
     */
    public static synchronized WriteTimer schedule( OutputStream key, String threadName, int timeoutMS )
    {
        if( null == instance )
        {
            instance = new WriteTimer();
            Thread t;
            ( t = new Thread( instance, threadName ) ).setDaemon( true );
            t.start();
        }
        // Scheduling the same stream again replaces its deadline rather than adding a second one.
        instance.register( key, timeoutMS );
        return instance;
    }

    /**
     * Register the st to be closed after iTimeoutMS ms
     */
    private synchronized void register( OutputStream st, int iTimeoutMS )
    {
        // The deadline is absolute, so a stream can close up to about 10 seconds after it expires,
        // since run() checks on that interval.
        final Long deadlineL = new Long( System.currentTimeMillis() + iTimeoutMS );
        deadlines.put( st, deadlineL );
    }

    /**
     * Cancel the closing action prior to timing out.
     */
    public synchronized void cancel( OutputStream st )
    {
        deadlines.remove( st );
    }

    /**
     * Every 10 seconds, closes the streams whose deadline has passed and removes them
     * from the schedule.
     */
    public synchronized void run()
    {
        while( true )
        {
            try
            {
                // wait() releases the lock, so schedule() and cancel() can run between checks.
                this.wait( 10000 );
                final long current = System.currentTimeMillis();
                for( Iterator<Map.Entry<OutputStream,Long>> iter = deadlines.entrySet().iterator(); iter.hasNext(); )
                {
                    Map.Entry<OutputStream,Long> nextPair;
                    final Long nextDeadline = ( nextPair = iter.next() ).getValue();
                    if( nextDeadline.longValue() <= current )
                    {
                        final OutputStream stream = ( OutputStream ) nextPair.getKey();
                        try
                        {
                            // Expired entries are removed even when closing is disabled or close()
                            // throws, so each stream is handled once.
                            if( !disableClose )
                                stream.close();
                        }
                        catch( Throwable e )
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            iter.remove();
                        }
                    }
                }
            }
            catch( Throwable e )
            {
                e.printStackTrace();
            }
        }
    }
}
