/*
 * Checked exception root for file backup errors, with a static helper that turns any throwable
 * into log text whose detail depends on DebugLog.debugEnabled.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.obc.core.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class FileException extends Exception
{
    public FileException( String message, Throwable throwable )
    {
        super( message, throwable );
    }

    public FileException( String message )
    {
        super( message );
    }

    /**
     * With debug logging on, returns the full printed stack trace. Otherwise it returns one line
     * that walks the getCause chain until null, such as "[IOException] read failed, caused by
     * [EOFException] null".
     */
    public static String getTraceString( Throwable throwable )
    {
        if ( DebugLog.debugEnabled )
        {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream( 8192 );
            PrintStream printStream = new PrintStream( byteArrayOutputStream );
            try
            {
                throwable.printStackTrace( printStream );
            }
            finally
            {
                // Closing in finally flushes the PrintStream, so the buffer holds the whole trace
                // before toString reads it.
                printStream.close();
            }
            return byteArrayOutputStream.toString();
        }
        else
        {
            StringBuffer message = new StringBuffer( 1024 );
            Throwable nextTracable = throwable;

            do
            {
                // The separator goes before every cause but not before the outermost throwable.
                if ( nextTracable != throwable )
                {
                    message.append( ", caused by " );
                }
                message.append( "[" ).append( nextTracable.getClass().getSimpleName() ).append( "] " ).append( nextTracable.getMessage() );
            }
            while ( ( nextTracable = nextTracable.getCause() ) != null );

            return message.toString();
        }
    }
}
