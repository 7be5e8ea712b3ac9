package com.alrero.backup;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a ustar archive entry by entry: getNextEntry moves to the next header, and read returns
 * that entry's data only. GNU long names (a "././@LongLink" entry holding the name of the next
 * entry) are applied to the entry that follows.
 */
public final class TarInputStream extends FilterInputStream
{
	private static final int BLOCK = 512;

	private final byte[] m_abyteHeader = new byte[ BLOCK ];
	private long m_lRemaining = 0;	// data bytes left in the current entry
	private long m_lPadding = 0;	// bytes after the data up to the next 512-byte boundary
	private boolean m_bEnd = false;

	public TarInputStream( InputStream _isInput )
	{
		super( _isInput );
	}

	/**
	 * Skips what is left of the current entry and reads the next header; null at the end of the
	 * archive (a zero block or the end of the stream).
	 */
	public final TarEntry getNextEntry() throws IOException
	{
		if ( m_bEnd )
			return null;

		skipFully( m_lRemaining + m_lPadding );
		m_lRemaining = m_lPadding = 0;

		TarEntry tEntry = readHeader();

		if ( tEntry != null && tEntry.isLongLink() )
		{
			byte[] abyteName = new byte[ ( int ) tEntry.getSize() ];
			readFully( abyteName );
			skipFully( padding( tEntry.getSize() ) );

			int iLen = 0;
			while ( iLen < abyteName.length && abyteName[ iLen ] != 0 )
				iLen ++;

			tEntry = readHeader();
			if ( tEntry != null )
				tEntry.setName( new String( abyteName, 0, iLen, "UTF-8" ) );
		}

		if ( tEntry == null )
			return null;

		m_lRemaining = tEntry.isDirectory() ? 0 : tEntry.getSize();
		m_lPadding = padding( m_lRemaining );
		return tEntry;
	}

	private TarEntry readHeader() throws IOException
	{
		int iRead = 0;
		while ( iRead < BLOCK )
		{
			int n = in.read( m_abyteHeader, iRead, BLOCK - iRead );
			if ( n < 0 )
				break;
			iRead += n;
		}

		boolean bZero = true;
		for ( int i = 0 ; i < iRead && bZero ; i ++ )
			bZero = m_abyteHeader[ i ] == 0;

		if ( iRead < BLOCK || bZero )
		{
			m_bEnd = true;
			return null;
		}
		return new TarEntry( m_abyteHeader );
	}

	private static long padding( long _lSize )
	{
		long lRest = _lSize % BLOCK;
		return lRest == 0 ? 0 : BLOCK - lRest;
	}

	private void readFully( byte[] _abyteBuf ) throws IOException
	{
		for ( int iOff = 0 ; iOff < _abyteBuf.length ; )
		{
			int n = in.read( _abyteBuf, iOff, _abyteBuf.length - iOff );
			if ( n < 0 )
				throw new EOFException( "Unexpected end of tar archive" );
			iOff += n;
		}
	}

	private void skipFully( long _lCount ) throws IOException
	{
		byte[] abyteSkip = null;
		while ( _lCount > 0 )
		{
			long n = in.skip( _lCount );
			if ( n <= 0 )
			{
				// skip may stop short on some streams; fall back to reading
				if ( abyteSkip == null )
					abyteSkip = new byte[ BLOCK ];
				n = in.read( abyteSkip, 0, ( int ) Math.min( abyteSkip.length, _lCount ) );
				if ( n < 0 )
					throw new EOFException( "Unexpected end of tar archive" );
			}
			_lCount -= n;
		}
	}

	@Override
	public final int read() throws IOException
	{
		byte[] abyte = new byte[ 1 ];
		return read( abyte, 0, 1 ) < 0 ? -1 : ( abyte[ 0 ] & 0xff );
	}

	@Override
	public final int read( byte[] _abyteBuf, int _iOff, int _iLen ) throws IOException
	{
		if ( m_lRemaining <= 0 )
			return -1;

		int n = in.read( _abyteBuf, _iOff, ( int ) Math.min( _iLen, m_lRemaining ) );
		if ( n < 0 )
			throw new EOFException( "Unexpected end of tar archive" );
		m_lRemaining -= n;
		return n;
	}

	@Override
	public final long skip( long _lCount ) throws IOException
	{
		long n = Math.min( _lCount, m_lRemaining );
		skipFully( n );
		m_lRemaining -= n;
		return n;
	}

	@Override
	public final int available() throws IOException
	{
		return ( int ) Math.min( Integer.MAX_VALUE, Math.min( m_lRemaining, in.available() ) );
	}

	@Override
	public final boolean markSupported()
	{
		return false;
	}
}
