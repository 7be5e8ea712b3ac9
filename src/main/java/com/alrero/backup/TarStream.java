package com.alrero.backup;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Reads a file, or a directory with everything under it, as a ustar archive built on the fly.
 * getSize gives the length of the whole archive before any byte is read. Names of 100 bytes or
 * more get a GNU "././@LongLink" entry, as TarInputStream reads them.
 */
public final class TarStream extends InputStream
{
	private static final int BLOCK = 512;

	private final ArrayList<File> m_alFiles = new ArrayList<File>();
	private final int m_iBufferSize;
	private int m_iNext = 0;	// index of the next file to emit

	private byte[] m_abyteBlock = null;	// header bytes being emitted
	private int m_iBlockPos = 0;
	private InputStream m_isData = null;	// data of the current file
	private long m_lDataLeft = 0;
	private long m_lPadLeft = 0;
	private boolean m_bTrailerDone = false;

	public TarStream( File _fFile, int _iBufferSize )
	{
		m_iBufferSize = _iBufferSize;
		collect( _fFile );
	}

	private void collect( File _fFile )
	{
		m_alFiles.add( _fFile );
		if ( _fFile.isDirectory() )
		{
			File[] afChildren = _fFile.listFiles();
			if ( afChildren != null )
			{
				Arrays.sort( afChildren );
				for ( File f : afChildren )
					collect( f );
			}
		}
	}

	private static long padded( long _lSize )
	{
		return ( _lSize + BLOCK - 1 ) / BLOCK * BLOCK;
	}

	private static byte[] nameBytes( TarEntry _tEntry ) throws IOException
	{
		return _tEntry.getName().getBytes( "UTF-8" );
	}

	/**
	 * Length in bytes of the whole archive, including headers, padding and the two closing zero
	 * blocks.
	 */
	public final long getSize() throws IOException
	{
		long lSize = 2 * BLOCK;
		for ( File f : m_alFiles )
		{
			TarEntry tEntry = new TarEntry( f );
			int iNameLen = nameBytes( tEntry ).length;
			if ( iNameLen >= 100 )
				lSize += BLOCK + padded( iNameLen + 1 );
			lSize += BLOCK + ( tEntry.isDirectory() ? 0 : padded( tEntry.getSize() ) );
		}
		return lSize;
	}

	/** Prepares the header bytes (and long name entry) of the next file, or the trailer. */
	private boolean nextSegment() throws IOException
	{
		if ( m_iNext >= m_alFiles.size() )
		{
			if ( m_bTrailerDone )
				return false;
			m_bTrailerDone = true;
			m_abyteBlock = new byte[ 2 * BLOCK ];
			m_iBlockPos = 0;
			return true;
		}

		File fFile = m_alFiles.get( m_iNext ++ );
		TarEntry tEntry = new TarEntry( fFile );
		byte[] abyteName = nameBytes( tEntry );
		byte[] abyteHeader = new byte[ BLOCK ];
		tEntry.writeHeader( abyteHeader );

		if ( abyteName.length >= 100 )
		{
			TarEntry tLong = new TarEntry( "././@LongLink", ( byte ) 76 );
			tLong.setSize( abyteName.length + 1 );
			int iLongLen = ( int ) padded( abyteName.length + 1 );
			m_abyteBlock = new byte[ BLOCK + iLongLen + BLOCK ];
			tLong.writeHeader( m_abyteBlock );
			System.arraycopy( abyteName, 0, m_abyteBlock, BLOCK, abyteName.length );
			System.arraycopy( abyteHeader, 0, m_abyteBlock, BLOCK + iLongLen, BLOCK );
		}
		else
		{
			m_abyteBlock = abyteHeader;
		}
		m_iBlockPos = 0;

		if ( !tEntry.isDirectory() )
		{
			m_lDataLeft = tEntry.getSize();
			m_lPadLeft = padded( m_lDataLeft ) - m_lDataLeft;
			m_isData = new BufferedInputStream( new FileInputStream( fFile ), m_iBufferSize );
		}
		return true;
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
		if ( _iLen == 0 )
			return 0;

		while ( true )
		{
			if ( m_abyteBlock != null && m_iBlockPos < m_abyteBlock.length )
			{
				int n = Math.min( _iLen, m_abyteBlock.length - m_iBlockPos );
				System.arraycopy( m_abyteBlock, m_iBlockPos, _abyteBuf, _iOff, n );
				m_iBlockPos += n;
				return n;
			}
			if ( m_lDataLeft > 0 )
			{
				int n = m_isData.read( _abyteBuf, _iOff, ( int ) Math.min( _iLen, m_lDataLeft ) );
				if ( n < 0 )
					throw new IOException( "File shrank while being archived" );
				m_lDataLeft -= n;
				return n;
			}
			if ( m_lPadLeft > 0 )
			{
				int n = ( int ) Math.min( _iLen, m_lPadLeft );
				Arrays.fill( _abyteBuf, _iOff, _iOff + n, ( byte ) 0 );
				m_lPadLeft -= n;
				return n;
			}
			closeData();
			if ( !nextSegment() )
				return -1;
		}
	}

	private void closeData() throws IOException
	{
		if ( m_isData != null )
		{
			m_isData.close();
			m_isData = null;
		}
	}

	@Override
	public final void close() throws IOException
	{
		closeData();
		m_iNext = m_alFiles.size();
		m_bTrailerDone = true;
		m_abyteBlock = null;
		m_lDataLeft = m_lPadLeft = 0;
	}
}
