/*
 * Wraps an HTTP upload stream, tracks how many bytes have been flushed toward an expected total,
 * and turns an HTTP error status at close into an IOException. write forwards the data, then
 * flushes whenever a whole chunk is already pending before adding the new bytes. close reads the
 * response, then flushes, closes and disconnects in nested finally blocks so each step runs even
 * when an earlier one throws. Any IOException is recorded for hasError and getErrorMessage before
 * it is rethrown, and isClosed, getCurrentSize and getTotalSize expose progress.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.LogUtil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public final
class UploadStream
extends FilterOutputStream
{
	private HttpURLConnection httpURLConnection;
	private BackupSetEvent bsEvent;
	/**
	 * Only reported through getTotalSize; no write checks it.
	 */
	private long expectedLength = 0L;
	/**
	 * Bytes written since the last flush; flushedBytes grows by this amount on each flush.
	 */
	private int pendingBytes = 0;
	private long flushedBytes = 0L;
	private boolean finished;
	private String label;
	private String errorMessage = null;
	private boolean failed = false;
	
	public
	UploadStream(
		final HttpURLConnection httpURLConnection,
		final OutputStream outputStream,
		final BackupSetEvent bsEvent,
		final long expectedLength,
		final String label
		)
	{
		super( outputStream );

		this.httpURLConnection = httpURLConnection;
		this.bsEvent = bsEvent;

		if ( VmConstants.vmDebugEnabled && bsEvent != null ) bsEvent.fireLogInfoEvent( "[VMHostServer2.DisconnectOnCloseOS] URL='" + httpURLConnection.getURL() + "'" );

		this.expectedLength = expectedLength;
		this.pendingBytes   = 0;
		this.flushedBytes   = 0L;
		this.finished       = false;
		this.label          = label;
	}
	
	public final
	void close()
	throws IOException
	{
		String s;
		
		try
		{
			try
			{
				try
				{
					try
					{
						// The response status is read before the output is flushed and closed.
						int    n      = httpURLConnection.getResponseCode();
						String strRes = httpURLConnection.getResponseMessage();
			
						if ( VmConstants.debugEnabled6 || VmConstants.vmDebugEnabled )
						{
							s = "[VMHostServer2.DisconnectOnCloseOS.close] URL='" + httpURLConnection.getURL() + "'  Response='" + strRes + "'";
			
							if      ( VmConstants.debugEnabled6 ) System.out.println( LogUtil.getLogPrefix() + s );
							else if ( bsEvent  != null          ) bsEvent.fireLogInfoEvent( s );
						}
			
						// Any 4xx or 5xx status becomes an IOException carrying the response
						// message; the finally blocks below still flush, close and disconnect.
						if ( n >= 400 && n <= 599 ) throw new IOException( strRes );
					}
					finally
					{
						super.flush();
			
						// Only reached when the flush succeeds, so getCurrentSize then covers
						// every byte written.
						flushedBytes += pendingBytes;
			
						pendingBytes = 0;
					}
				}
				finally
				{
					super.close();
				}
			}
			finally
			{
				// finished becomes true even when close fails, so callers need hasError as well.
				finished = true;

				httpURLConnection.disconnect();
			}
		}
		catch ( IOException e )
		{
			// Catches an IOException from any step above, whether the error status, the flush or
			// the close, so a failed close always leaves hasError true.
			failed = true;
			errorMessage = e.getMessage();
			throw e;
		}
	}

	public final boolean
	isClosed()
	{
		return finished;
	}

	public final String
	getName()
	{
		return label;
	}

	public final long
	getCurrentSize()
	{
		return flushedBytes;
	}
	
	public final long
	getTotalSize()
	{
		return expectedLength;
	}
	
	public final
	void write( byte[] pabData, int nOffset, int nLength )
	throws IOException
	{
		super.write( pabData, nOffset, nLength );
		
		// With a chunk size of 1000 and 400-byte writes, pending goes 400, 800, 1200; the fourth
		// write sees 1200 >= 1000, flushes, sets flushedBytes to 1200 and restarts pending at 400.
		long energy = nLength;

		// flush once a whole chunk is pending
		if ( pendingBytes >= VmHostServer.chunkSizeBytes )
		{
			super.flush();
			
			flushedBytes += pendingBytes;
			
			pendingBytes = 0;
		}
			
		pendingBytes += energy;
	}

	public final boolean
	hasError()
	{
		return failed;
	}

	public final String
	getErrorMessage()
	{
		// Null until a failure; after one it is the exception's message, which may itself be null.
		return failed ? errorMessage : null;
	}
}
