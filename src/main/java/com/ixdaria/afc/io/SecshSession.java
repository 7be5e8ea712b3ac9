/*
 * Runs shell commands over one interactive SSH session and opens separate SCP uploads. exec()
 * frames each command between an echoed header marker and footer marker and writes it to the
 * shell. It then waits on the current SecshOutputListener until that listener sees the footer or a
 * disconnect, and cuts the output out from between the markers. Connection state lives in the
 * volatile disconnected and footerReceived flags, which the listener also writes. exec()
 * reconnects on demand while stopped is false, and a keep-alive thread runs exec() every minute
 * while connected. close() sets stopped and disconnects, after which every exec() throws.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.PeriodicAction;
import com.ixdaria.afc.util.StringUtil;
import com.jscape.inet.scp.Scp;
import com.jscape.inet.ssh.Ssh;
import com.jscape.inet.ssh.SshConfiguration;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.transport.AlgorithmFactory;
import com.jscape.inet.ssh.util.SshParameters;
import com.jscape.inet.util.ConnectionParameters;

import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * SecSH connection handler.
 * 
 */

public class SecshSession
{
    /**
     * Read once when the class loads; SecshOutputListener also checks it before printing what it
     * appends.
     */
    public static final boolean debug = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.io.secsh.debug" ) );

    /**
     * Fires every 60 seconds once started in connect(); stop() is called from disconnect(), and
     * a successful connect() starts a thread for it unless the previous one is still running.
     */
    private PeriodicAction      keepAliveTimer = new PeriodicAction( 60000 ) {
                                                   @Override
                                                   public final void doAction()
                                                   {
                                                       // Without this check the exec() below would
                                                       // reconnect, since exec() opens a new connection
                                                       // whenever disconnected is true.
                                                       if( disconnected )
                                                       {
                                                           return;
                                                       }
                                                       // Any failure is dropped, so a failing keep-alive
                                                       // command never escapes doAction(); exec() is
                                                       // synchronized, so this call waits while a caller's
                                                       // command is running.
                                                       try
                                                       {
                                                           // run a harmless command to keep the connection alive
                                                           exec( "ls /" );
                                                       }
                                                       catch( Throwable e )
                                                       {
                                                       }
                                                   }
                                               };

    /**
     * Runs keepAliveTimer; connect() starts a new thread only when this is null or no longer
     * alive, so reconnects do not stack keep-alive threads.
     */
    private Thread              keepAliveThread;

    /**
     * The four connection settings are kept so connect() can rebuild the session after a
     * disconnect and openRemoteFileOutput() can open its own SCP connection.
     */
    private String              host;

    private int                 port;

    private String              username;

    private String              password;

    /**
     * Replaced on each connect(); exec() writes framed commands to its output stream.
     */
    private Ssh                 ssh;

    /**
     * Each connect() makes a new listener with an empty buffer; exec() locks and waits on it, and
     * its dataReceived() notifies when the footer arrives.
     */
    private volatile SecshOutputListener listener;

    /**
     * Starts true so the constructor's connect() runs; set false after a successful connect, and
     * true by disconnect() and by the listener's disconnected().
     */
    volatile boolean            disconnected   = true;

    /**
     * Cleared by exec() before it sends a command; set by the listener when the footer or a
     * disconnect arrives, which ends exec()'s wait loop.
     */
    volatile boolean            footerReceived;

    /**
     * Set only by close(); once true, exec() throws instead of reconnecting.
     */
    protected volatile boolean  stopped        = false;

    /**
     * Open a Secsh session and connect to the remote host.
     * 
     * @param sHost - hostname to be connected by SecSH.
     * @param iPort - port to be connected by SecSH. typically port 22.
     * @param sUsername - user name to be used to connect.
     * @param sPassword - password related to the username and will be used to connect.
     * @throws SshException if connection cannot be established.
     */
    public static SecshSession open( String sHost, int iPort, String sUsername, String sPassword ) throws IOException, SshException
    {
        // The constructor connects before returning, so the session handed back is already
        // connected and a failed connect surfaces here as SshException.
        SecshSession secsh = null;
        secsh = new SecshSession( sHost, iPort, sUsername, sPassword );

        return secsh;

    }

    /**
     * Executes a command. Command may also contain additional arguments passed to it.
     * 
     * @param sCmd - Command to be run.
     * @return the trimmed command output.
     * @throws IOException if an error occurred while executing the command.
     */
    public synchronized String exec( final String sCmd ) throws IOException
    {
        if( debug )
        {
            System.out.println( MessageFormat.format( "{0}[Secsh.exec] Executing {1}", LogUtil.getLogPrefix(), sCmd ) );
        }

        // Checked before any reconnect, so a closed session stays closed.
        if( stopped )
        {
            throw new IOException( "[Secsh.exec] Secsh has been stopped already" );
        }

        try
        {
            // Reconnects lazily, for example after the remote side dropped the connection and the
            // listener set disconnected.
            if( disconnected )
            {
                connect();
            }

            String sRaw = "";
            // Holding the listener's monitor is required for wait(), and it keeps dataReceived(),
            // synchronized on the same listener, from appending between the reset below and the
            // send.
            synchronized( listener )
            {
                if( debug )
                {
                    System.out.println( "Exec Cmd \"" + sCmd + "\" reset listener buffer" );
                }
                footerReceived = false;
                // we echo a header and a footer to synchronize
                final String sFinalCmd = "echo 89S35hWjfdfQmbv1 ; " + sCmd + " ; echo 89S35hWjfdfQmbv2" + "\n";
                // Output left from earlier commands is discarded, so the marker search only sees
                // this command's text.
                listener.outputBuffer.setLength( 0 );

                OutputStream out = ssh.getOutputStream();
                try
                {
                    out.write( sFinalCmd.getBytes( "UTF-8" ) );
                    out.flush();
                }
                catch( IOException e )
                {
                    // no retry, just quit
                    throw new IOException( e.getMessage() );
                }

                try
                {
                    // wait() releases the listener's monitor so dataReceived() can append and
                    // notify; the 5-second timeout only rechecks the flag, and the loop ends only
                    // once footerReceived is true, which a disconnect also sets.
                    while( footerReceived == false )
                    {
                        if( debug )
                        {
                            System.out.println( MessageFormat.format( "{0}[Secsh.exec] Waiting for command to finish, output = {1}", LogUtil.getLogPrefix(), listener.outputBuffer.toString() ) );
                        }
                        listener.wait( 5000 );
                    }
                }
                catch( InterruptedException ie )
                {
                    // An interrupt closes the whole session, so every later exec() fails with the
                    // stopped message.
                    close();
                    throw new IOException( "[Secsh.exec] Interrupted" );
                }

                sRaw = listener.outputBuffer.toString();
            }

            // lastIndexOf skips a header inside an echoed command line and finds the one the shell
            // printed. For raw text "echo H ; ls ; echo F\r\nH\r\nfoo\r\nF", with H and F the
            // header and footer, iStart lands after the printed H, iEnd at the final F, and the
            // trimmed result is "foo".
            final int iEchoEnd = sRaw.lastIndexOf( "89S35hWjfdfQmbv1" );
            if( iEchoEnd == -1 )
            {
                // Reached, for example, when a disconnect ended the wait before the header was
                // printed.
                throw new IOException( "Corrupted result received from remote server via ssh (" + sRaw + ")" );
            }
            final int iStart = iEchoEnd + "89S35hWjfdfQmbv1".length();
            final int iEnd = sRaw.lastIndexOf( "89S35hWjfdfQmbv2" );
            if( iEnd == -1 )
            {
                throw new IOException( "Corrupted result received from ssh (" + sRaw + ")" );
            }
            // trim() drops the line breaks around the output, so output made only of whitespace
            // comes back as an empty string.
            String sOutput = sRaw.substring( iStart, iEnd ).trim();
            if( debug )
            {
                System.out.println( MessageFormat.format( "{0}[Secsh.exec] Executing {1}, raw={2}, extracted={3}", LogUtil.getLogPrefix(), sCmd, sRaw, sOutput ) );
            }
            return sOutput;

        }
        catch( SshException e )
        {
            // exec() declares only IOException, so SshException from connect() is wrapped with the
            // original kept as cause.
            throw new IOException( "[Secsh.exec.SshException] " + e.getMessage(), e );
        }
    }

    public OutputStream openRemoteOutput( String sRemotePath, long lSize ) throws IOException
    {
        if( debug )
        {
            System.out.println( "[Secsh.getOutputStream] sRemotePath =" + sRemotePath + ", lSize=" + lSize );
        }

        return openRemoteFileOutput( FileUtil.getParentPath( sRemotePath ), FileUtil.getFileName( sRemotePath ), lSize );
    }

    public OutputStream openRemoteFileOutput( String sRemoteDir, String sRemoteFilename, long lSize ) throws IOException
    {
        if( debug )
            System.out.println( "[Secsh.getOutputStream] sRemoteDir =" + sRemoteDir + ", sRemoteFilename=" + sRemoteFilename + ", lSize=" + lSize );

        // try escape argument, in case there is special character
        sRemoteDir = escapeShellArg( sRemoteDir );
        sRemoteFilename = escapeShellArg( sRemoteFilename );

        // Each call opens a connection of its own, separate from the exec() session, with a
        // 60-minute reading timeout instead of connect()'s 24 hours.
        SshParameters sshParameters = new SshParameters( host, port, username, password );
        sshParameters.setConnectionTimeout( 30000 ); // 30 seconds
        // TODO: make timeout configurable
        sshParameters.setReadingTimeout( 3600000 ); // 60 minutes

        // increase the read buffer and write buffer
        ConnectionParameters connectionParameters = sshParameters.getConnectionParameters();

        // The same 32768-byte socket buffers and AES-CBC ciphers as connect() are set up.
        connectionParameters.setReceiveBuffer( 32768 );
        connectionParameters.setSendBuffer( 32768 );

        SshConfiguration configuration = new SshConfiguration();
        final AlgorithmFactory algorithmFactory = configuration.getTransportConfiguration().getAlgorithmFactory();

        // add our own cipher
        algorithmFactory.addCipher( Ssh.ENCRYPTION_ALG_AES128_CBC, "AES/CBC/NoPadding", 16 );
        algorithmFactory.addCipher( Ssh.ENCRYPTION_ALG_AES192_CBC, "AES/CBC/NoPadding", 24 );
        algorithmFactory.addCipher( Ssh.ENCRYPTION_ALG_AES256_CBC, "AES/CBC/NoPadding", 32 );

        Scp scp = new Scp( sshParameters, configuration );

        if( debug )
        {
            scp.setDebug( true );
            scp.setDebugStream( System.out );
        }

        return SCPOutputStream.open( scp, sRemoteDir, sRemoteFilename, lSize );
    }

    public synchronized void close()
    {
        if( debug )
        {
            System.out.println( "[Secsh.close] close()" );
        }

        // stopped is set before disconnecting, so a keep-alive tick that reaches exec() afterwards
        // throws instead of reconnecting.
        stopped = true;
        disconnect();
    }

    private synchronized void connect() throws SshException
    {
        if( !disconnected )
        {
            return; // the connection is already open
        }

        if( debug )
        {
            System.out.println( MessageFormat.format( "{0}[Secsh.openConn] Opening SSH connection ...", LogUtil.getLogPrefix() ) );
        }
        // Parameters are rebuilt from the stored settings on every connect, with a 24-hour reading
        // timeout.
        SshParameters sshParameters = new SshParameters( host, port, username, password );
        sshParameters.setConnectionTimeout( 30000 ); // 30 seconds
        // TODO: make timeout configurable
        sshParameters.setReadingTimeout( 86400000L ); // 24 hours

        // increase the read buffer and write buffer
        ConnectionParameters connectionParameters = sshParameters.getConnectionParameters();

        connectionParameters.setReceiveBuffer( 32768 );
        connectionParameters.setSendBuffer( 32768 );

        // A fresh listener per connection, so text from an earlier session's listener never lands
        // in the buffer exec() reads.
        listener = new SecshOutputListener( this );

        SshConfiguration configuration = new SshConfiguration();
        final AlgorithmFactory algorithmFactory = configuration.getTransportConfiguration().getAlgorithmFactory();
        algorithmFactory.addCipher( Ssh.ENCRYPTION_ALG_AES128_CBC, "AES/CBC/NoPadding", 16 );
        algorithmFactory.addCipher( Ssh.ENCRYPTION_ALG_AES192_CBC, "AES/CBC/NoPadding", 24 );
        algorithmFactory.addCipher( Ssh.ENCRYPTION_ALG_AES256_CBC, "AES/CBC/NoPadding", 32 );

        ssh = new Ssh( sshParameters, configuration );
        // Echo off and the terminal type are set before connecting; the listener still ignores a
        // footer that ends an echoed "echo" line.
        ssh.setEcho( false );
        ssh.setTerminalType( "vt100" );
        ssh.addSshListener( listener );

        if( debug )
        {
            ssh.setDebug( true );
            ssh.setDebugStream( System.out );
        }

        try
        {
            ssh.connect();
            // Set only after ssh.connect() succeeds, so a failure leaves the session disconnected
            // and the next exec() tries again.
            disconnected = false;
            if( keepAliveThread == null || !keepAliveThread.isAlive() )
            {
                keepAliveThread = new Thread( keepAliveTimer, "Secsh.KeepAlive" );
                keepAliveThread.start();
            }
        }
        catch( SshException e )
        {
            // The original exception is replaced by one with a fixed message.
            throw new SshException( "Cannot connect SSH, please check the SSH settings" );
        }
    }

    private synchronized void disconnect()
    {
        // stop() is still called on the keep-alive timer when already disconnected, so close()
        // after a dropped connection reaches the timer too.
        if( disconnected == true )
        {
            keepAliveTimer.stop();
            return; // Already disconnected
        }

        if( debug )
        {
            System.out.println( MessageFormat.format( "{0}[Secsh.close] Closing SSH connection ...", LogUtil.getLogPrefix() ) );
        }
        // The flag is set before ssh.disconnect(), so any doAction() that starts afterwards
        // returns at once.
        disconnected = true;
        keepAliveTimer.stop();

        ssh.disconnect();
    }

    private SecshSession( String sHost, int iPort, String sUsername, String sPassword ) throws SshException
    {
        this.host = sHost;
        this.port = iPort;
        this.username = sUsername;
        this.password = sPassword;
        // Connecting in the constructor means a failure throws SshException and no session object
        // is returned.
        connect();
    }

    /**
     * Leaves every connection field unset and does not connect; disconnected stays true.
     */
    protected SecshSession()
    {
    }

    /**
     * Backslashes are doubled first so the backslashes added by later replacements are not doubled
     * again: "a$b" becomes "a\$b", and "a\b" becomes "a\\b".
     */
    private static String escapeShellArg( String sArg )
    {
        String sArgEscaped = StringUtil.replace( sArg, "\\", "\\\\" );
        sArgEscaped = StringUtil.replace( sArgEscaped, "$", "\\$" );
        sArgEscaped = StringUtil.replace( sArgEscaped, "`", "\\`" );
        sArgEscaped = StringUtil.replace( sArgEscaped, "\"", "\\\"" );
        // This group is escaped only when the argument has no space: "my(f)" becomes "my\(f\)",
        // while "my (f)" keeps its parentheses unchanged.
        if( sArgEscaped.contains( " " ) == false )
        {
            sArgEscaped = StringUtil.replace( sArgEscaped, "(", "\\(" );
            sArgEscaped = StringUtil.replace( sArgEscaped, ")", "\\)" );
            sArgEscaped = StringUtil.replace( sArgEscaped, "&", "\\&" );
            sArgEscaped = StringUtil.replace( sArgEscaped, "<", "\\<" );
            sArgEscaped = StringUtil.replace( sArgEscaped, ">", "\\>" );
            sArgEscaped = StringUtil.replace( sArgEscaped, "*", "\\*" );
            sArgEscaped = StringUtil.replace( sArgEscaped, "'", "\\'" );
            sArgEscaped = StringUtil.replace( sArgEscaped, ";", "\\;" );
            sArgEscaped = StringUtil.replace( sArgEscaped, "?", "\\?" );
        }
        return sArgEscaped;
    }

    public void close2()
    {
        close();
    }
}
