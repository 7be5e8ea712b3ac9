/*
 * Wraps an HTTP download stream so that it counts the bytes read and disconnects the
 * HttpURLConnection when closed. Each read overload passes through to the wrapped stream and adds
 * any positive result to a running total, which the close debug message reports. close closes the
 * wrapped stream first and disconnects in a finally block, so the connection is dropped even if
 * that close throws.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.LogUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final
class RemoteInputStream
extends FilterInputStream
{
	private HttpURLConnection httpURLConnection;
	private BackupSetEvent bsEvent;
	/**
	 * Running byte count, used only in the debug message written by close.
	 */
	private long totalRead = 0;
	
	public
	RemoteInputStream( final HttpURLConnection httpURLConnection, final InputStream inputStream, final BackupSetEvent bsEvent )
	{
		super( inputStream );
		
		this.httpURLConnection = httpURLConnection;
		this.bsEvent = bsEvent;
		
		if ( VmConstants.vmDebugEnabled && bsEvent != null ) bsEvent.fireLogInfoEvent( "[VMHostServer2.DisconnectOnCloseIS] URL='" + httpURLConnection.getURL() + "'" );
	}

	public final
	void close()
	throws IOException
	{
		if ( VmConstants.debugEnabled6 || VmConstants.vmDebugEnabled )
		{
			String s = "[VMHostServer2.DisconnectOnCloseIS.close] URL='" + httpURLConnection.getURL() + "'; lTotalRead=" + totalRead;

			if      ( VmConstants.debugEnabled6 ) System.out.println( LogUtil.getLogPrefix() + s );
			else if ( bsEvent  != null          ) bsEvent.fireLogInfoEvent( s );
		}

		try
		{
			super.close();
		}
		finally
		{
			httpURLConnection.disconnect();
		}
	}
	
	public final int
	read()
	throws IOException
	{
		int nRead = super.read();

		// -1 marks end of stream; any other return, including a byte value of 0, is one byte read.
		if ( nRead != -1 ) countBytes( 1 );
		
		return nRead;
	}
	
	public final int
	read( byte pabBuffer[] )
	throws IOException
	{
		return countBytes( super.read( pabBuffer ) );
	}
	
	public final int
	read( byte pabBuffer[], int nOffset, int nLength )
	throws IOException
	{
		return countBytes( super.read( pabBuffer, nOffset, nLength ) );
	}

	private int
	countBytes( final int nLength )
	{
		// End of stream (-1) and zero-length reads pass back unchanged without touching the total.
		if ( nLength > 0 ) totalRead += nLength;
		
		return nLength;
	}
}
