/*
 * Reads a BufferedRandomAccessFile as a stream starting at offset zero, keeping its own position
 * and passing it to readAtPreservingPosition on each read. Construction sets the file's
 * pendingFlag and close clears it. available, mark, reset and skip throw RuntimeException.
 */
package com.ixdaria.afc.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BrafInputStream extends FilterInputStream
{
	protected long position = 0L;
	private BufferedRandomAccessFile source;

	/**
	 * Construct a BrafInputStream and set the pending flag of the underlying BufferedRandomAccessFile.
	 * 
	 * @param source BufferedRandomAccessFile to be read from
	 */
	public BrafInputStream( BufferedRandomAccessFile source)
	{
		this(source, null);
	}
	
	public BrafInputStream( BufferedRandomAccessFile source, InputStream in)
	{
		super( in);
		
		this.source = source;
		source.pendingFlag = true;
		position = 0L;
	}

	public int read( byte[] b, int off, int len) throws IOException
	{
		// Only positive counts move this stream's offset, so a read of 0 or -1 leaves it as it
		// was.
		int iRead = source.readAtPreservingPosition( position, b, off, len);
		if( iRead > 0)
			position += ( long)iRead;
		return iRead;
	}

	public int available()
	{
		throw new RuntimeException( "BrafInputStream does not support available()");
	}

	public void close()
	{
		// This only clears the pending flag; the source file is not closed.
		source.pendingFlag = false;
	}

	public void mark( int iReadLimit)
	{
		throw new RuntimeException( "BrafInputStream does not support mark(int)");
	}

	public boolean markSupported()
	{
		return false;
	}

	public int read() throws IOException
	{
		byte[] btTmp = new byte[ 1];
		// When no byte could be read, end of data is reported as -1.
		if( read( btTmp, 0, 1) <= 0)
			return -1;
		return btTmp[ 0] & 0xFF;
	}

	public int read( byte[] b) throws IOException
	{
		return read( b, 0, b.length);
	}

	public void reset()
	{
		throw new RuntimeException( "BrafInputStream does not support reset()");
	}

	public long skip( long n)
	{
		throw new RuntimeException( "BrafInputStream does not support skip()");
	}
}
