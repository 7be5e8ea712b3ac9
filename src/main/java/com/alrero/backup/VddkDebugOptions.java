/*
 * Receives VDDK log and error callbacks and prints each prefixed message to standard output, and
 * also appends it to a log file when file logging is on. File logging is on only if the given path
 * names a file that already exists at construction, and a start line is then written. Each message
 * opens the file in append mode, writes one CRLF-terminated line and closes it, and write failures
 * are ignored.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.vmware.vddk.VddkCallbacks;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public final
class VddkDebugOptions
implements VddkCallbacks
{
	private String logFilePath = null;
	
	public
	VddkDebugOptions( final VMHostVCenter vmHost, final VmInventoryHelper vmInventoryHelper, final String logFile )
	{
		super();
		
		if ( logFile != null && ! "".equals( logFile ) )
		{
			File f = new File( logFile );
			
			if ( f.exists() )
			{
				this.logFilePath = logFile;
				
				writeLine( LogUtil.getLogPrefix() + " VddkCallbackUtil" );
			}
		}
	}
	
	public final boolean
	isLogEnabled()
	{
		if ( this.logFilePath != null && ! "".equals( this.logFilePath ) )
		{
			return true;
		}
		
		return false;
	}

	private void
	writeLine( final String s )
	{
		System.out.println( s );
		
		if ( isLogEnabled() )
		{
			PrintWriter out = null;
	
			try
			{
			    out = new PrintWriter( new FileWriter( this.logFilePath, true ) );
			    out.write( s + "\r\n" );
			}
			catch ( Exception e )
			{
				// ignore exception caused by write file failure
			}
			finally
			{
				if ( out != null )
				{
					out.close();
				}
			}
		}
	}

	public final void
	onLog( final String s )
	{
		writeLine( "[VDDK] " + s );
	}

	public final void
	onError( final String s )
	{
		writeLine( "[VDDK] Error: " + s );
	}
}
