package com.ixdaria.afc.io;

import com.jscape.inet.ssh.SshConnectedEvent;
import com.jscape.inet.ssh.SshDataReceivedEvent;
import com.jscape.inet.ssh.SshDisconnectedEvent;
import com.jscape.inet.ssh.SshListener;

/**
 * Collects the shell output of a SecshSession and signals when the footer arrives.
 */
final class SecshOutputListener implements SshListener
{
    volatile StringBuffer outputBuffer;

    private SecshSession  owner;

    SecshOutputListener( SecshSession owner )
    {
        this.owner = owner;
        this.outputBuffer = new StringBuffer( 4096 );
    }

    /**
     * Invoked when data arrives from the remote host. Data arriving after the footer has been
     * received is ignored.
     * 
     * @param e the event to which this method responds.
     */
    public final synchronized void dataReceived( final SshDataReceivedEvent e )
    {
        // Output after the footer (such as the next prompt) is dropped so it cannot leak into the
        // next command's result.
        if( owner.footerReceived == true )
        {
            return;
        }

        String data = e.getData();
        // A null event payload carries nothing to append and is ignored.
        if( data == null )
        {
            return;
        }
        // a carriage return drops a trailing space from the buffer
        if( data.charAt( 0 ) == '\r' )
        {
            if( outputBuffer.length() > 0 && ' ' == outputBuffer.charAt( outputBuffer.length() - 1 ) )
            {
                outputBuffer.setLength( outputBuffer.length() - 1 );
            }
            data = data.substring( 1 );
            if( data.length() == 0 )
            {
                return;
            }
        }

        if( SecshSession.debug )
            System.out.println( "[TheSshListener] append data to string buffer \"" + data + "\" character (0x" + Integer.toHexString( data.charAt( 0 ) ) + ") buffer length:" + outputBuffer.length() );
        outputBuffer.append( data );

        // The whole buffer is copied on every chunk, so the cost grows with the output length.
        String outputString = outputBuffer.toString();

        // the footer printed by the shell, not the echoed command line
        if( outputString.endsWith( "89S35hWjfdfQmbv2" ) && outputString.endsWith( "echo 89S35hWjfdfQmbv2" ) == false )
        {
            if( SecshSession.debug )
                System.out.println( "[TheSshListener] get Footer" );
            owner.footerReceived = true;
            // Wakes exec(), which waits on this same listener instance.
            this.notifyAll();
        }
    }

    public final void connected( final SshConnectedEvent e )
    {
    }

    public final synchronized void disconnected( final SshDisconnectedEvent e )
    {
        owner.disconnected = true;
        // Also marks the footer as received so a waiting exec() stops instead of waiting on a dead
        // connection.
        owner.footerReceived = true;

        this.notifyAll(); // incase anybody is waiting !
    }

}
