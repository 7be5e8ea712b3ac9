/*
 * Streams at most length bytes of a file, starting at offset, through a read-only RandomAccessFile
 * positioned in the constructor. remaining caps every read and counts down to zero, after which
 * read returns -1.
 */
package com.ixdaria.afc.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public final class RangeInputStream extends InputStream
{
	private RandomAccessFile raf;
	private long remaining;
	
	public RangeInputStream( File f, long offset, long length) throws IOException 
	{
		remaining = length;
		raf = new RandomAccessFile( f, "r");
		raf.seek( offset);
	}
	
	public final int read() throws IOException 
	{
 		byte abData[] = new byte[1];
		if( read(abData, 0, 1) == -1)
		{
			return -1;
		}

		return (int) abData[0] & 0x00FF ;	
	}
	
	public final int read( byte abData[]) throws IOException
	{
		return read(abData, 0, abData.length);
	}
	
	public final int read( byte b[], int off, int len) throws IOException
	{
		// Example: with remaining 3 and len 10, at most 3 bytes are read; with remaining 0 the
		// count is 0 and -1 marks the end of the range, even when len is 0.
		int nLen = (int)Math.min(remaining, (long)len);
		if( nLen == 0)
		{
			return -1;
		}
		
		int nRead = raf.read( b, off, nLen);
		if( nRead == -1)
		{
			return -1;
		}
		
		// A short read lowers remaining only by the number of bytes actually read.
		remaining -= (long)nRead;
		return nRead;
	}
	
	public final void close() throws IOException 
	{
		raf.close();
	}
		
	public final void reset() throws IOException 
	{
		throw new IOException("[RangeInputStream.reset()] reset() not supported");
	}
	
	public final boolean markSupported()
	{
		return false;
	}
}
