/*
 * Describes one tar archive entry in ustar header form, built from a local File for writing, from
 * a name for synthetic entries, or from a 512-style header block read back from an archive. Field
 * values flow into and out of header bytes through BackupSetActions, which parses and writes the
 * name, octal and ASCII fields at fixed offsets. writeHeader serializes the fields in header order
 * and then computes the checksum over the finished block. Equality and hashing depend only on the
 * entry name.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.NumberUtil;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public final class TarEntry implements ArchiveEntry
{

	private StringBuffer	m_sbName;
	private int		m_i32Mode;	// Mode bit mask for used this TarEntry object
	private int		m_i32UserId;	// dummy user id
	private int		m_i32GroupId;	// dummy group id
	private long	m_lSize;
	private long	m_lModTime;	// in sec
	private byte	m_bytLinkFlag;
	private StringBuffer	m_sbLinkName;	// Original names of links
	/**
	 * Written into the 8-byte magic field; the header constructor replaces it with whatever magic
	 * the archive holds.
	 */
	private StringBuffer	m_sbMagic	= new StringBuffer( "ustar" );
	private StringBuffer	m_sbUserName;
	private StringBuffer	m_sbGroupName;
	private int		m_i32DevMajor;
	private int		m_i32DevMinor;
	private File	m_fFile;


	/**
	 * Shared base for the other constructors: empty name and link name, ids zero, user name from
	 * the JVM, no backing file.
	 */
	private TarEntry()
	{
		m_sbName = new StringBuffer();
		m_sbLinkName = new StringBuffer();

		String sBackup = System.getProperty( "user.name", "" );

		// Keeps the user name within the 32-byte user-name field written by writeHeader, with one
		// byte to spare.
		if ( sBackup.length() > 31 )
			sBackup = sBackup.substring( 0, 31 );

		m_i32UserId = 0;
		m_i32GroupId = 0;
		m_sbUserName = new StringBuffer( sBackup );
		m_sbGroupName = new StringBuffer( "" );
		m_fFile = null;
	}


	private TarEntry( String _sName )
	{
		this();
		boolean bIsDir = _sName.endsWith( "/" );
		m_i32DevMajor = 0;
		m_i32DevMinor = 0;

		m_sbName = new StringBuffer( _sName );
		// A trailing slash alone decides the type, for example "logs/" gets the octal directory
		// mode 040755 and flag 53, while "logs/a.txt" gets 0100644 and flag 48.
		m_i32Mode = bIsDir ? 040755 : 0100644;
		m_bytLinkFlag = bIsDir ? ( byte ) 53 : ( byte ) 48;
		m_i32UserId = 0;
		m_i32GroupId = 0;
		m_lSize = 0;
		// Stored in whole seconds; getModTime multiplies back by 1000.
		m_lModTime = ( new Date() ).getTime() / 1000;
		m_sbLinkName = new StringBuffer( "" );
		m_sbUserName = new StringBuffer( "" );
		m_sbGroupName = new StringBuffer( "" );
		m_i32DevMajor = 0;
		m_i32DevMinor = 0;
	}


	public TarEntry( String _sName, byte _bytLinkFlag )
	{
		this( _sName );
		m_bytLinkFlag = 76;
	}


	public TarEntry( File _fFile )
	{
		this();
		m_fFile = _fFile;
		String sFileName = _fFile.getPath();
		String sOSName = System.getProperty( "os.name" ).toLowerCase( Locale.US );

		if ( sOSName != null )
		{
			if ( sOSName.startsWith( "windows" ) )
			{
				// A drive prefix is stripped only when more characters follow, for example
				// "C:\data\a.txt" becomes "\data\a.txt" and, after the steps below, "data/a.txt".
				if ( sFileName.length() > 2 )
				{
					char ch1 = sFileName.charAt( 0 );
					char ch2 = sFileName.charAt( 1 );

					if ( ch2 == ':' && ( ( ch1 >= 'a' && ch1 <= 'z' ) || ( ch1 >= 'A' && ch1 <= 'Z' ) ) )
						sFileName = sFileName.substring( 2 );
				}
			}
			else
			{
				// Handle Netware name pattern
				// Eg. TEST_TEM:/Testing/ => /Testing/
				if ( sOSName.indexOf( "netware" ) >= 0 )
				{
					int i32Index;

					// Drops everything up to and including the first colon, as in the volume
					// example above.
					if ( ( i32Index = sFileName.indexOf( ':' ) ) != -1 )
						sFileName = sFileName.substring( i32Index + 1 );
				}
			}
		}

		sFileName = sFileName.replace( File.separatorChar, '/' );

		// No absolute pathnames
		// Windows (and Posix?) paths can start with "\\NetworkDrive\",
		// so we loop on starting /'s.
		while ( sFileName.startsWith( "/" ) )
		{
			// Stored names are always relative; several leading slashes, as in a network path, are
			// all removed.
			sFileName = sFileName.substring( 1 );
		}

		m_sbLinkName = new StringBuffer( "" );
		m_sbName = new StringBuffer( sFileName );

		if ( _fFile.isDirectory() )
		{
			m_i32Mode = 040755;
			m_bytLinkFlag = 53;

			// Directory names end in "/", which isDirectory relies on when no backing file is
			// present; an empty name gets no slash.
			if ( m_sbName.length() > 0 && m_sbName.charAt( m_sbName.length() - 1 ) != '/' )
			{
				m_sbName.append( "/" );
			}
		}
		else
		{
			m_i32Mode = 0100644;
			m_bytLinkFlag = 48;
		}

		// Only regular files carry a data size; directories and other kinds are written with size
		// 0.
		m_lSize = ( _fFile.isFile() ) ? _fFile.length() : 0;
		m_lModTime = _fFile.lastModified() / 1000;
		m_i32DevMajor = 0;
		m_i32DevMinor = 0;
	}


	/**
	 * Construct an entry from an archive's header bytes. File is set
	 * to null.
	 * 
	 * @param _abyteHeader
	 *            The header bytes from a tar archive entry.
	 */
	public TarEntry( byte[] _abyteHeader )
	{
		this();
		// Reads the standard ustar offsets: name 0, mode 100, uid 108, gid 116, size 124, mtime
		// 136, flag 156, link name 157, magic 257, user 265, group 297, device numbers 329 and
		// 337.
		m_sbName = BackupSetActions.parseName( _abyteHeader, 0, 100 );
		m_i32Mode = ( int ) BackupSetActions.parseOctal( _abyteHeader, 100, 8 );
		m_i32UserId = ( int ) BackupSetActions.parseOctal( _abyteHeader, 108, 8 );
		m_i32GroupId = ( int ) BackupSetActions.parseOctal( _abyteHeader, 116, 8 );

		// A size field starting with byte 0x80 holds a binary length; this matches writeHeader,
		// which puts the 8 size bytes at offset 127 after the marker and two zero bytes.
		if ( _abyteHeader[ 124 ] != ( byte ) 0x80 )
		{
			m_lSize = BackupSetActions.parseOctal( _abyteHeader, 124, 12 );
		}
		else
		{
			// Large sizes are stored as 8 binary bytes after the 0x80 marker
			byte[] abyteSize = new byte[ 8 ];
			System.arraycopy( _abyteHeader, 127, abyteSize, 0, abyteSize.length );
			m_lSize = NumberUtil.bytesToLong( abyteSize );
		}

		m_lModTime = BackupSetActions.parseOctal( _abyteHeader, 136, 12 );
		m_bytLinkFlag = _abyteHeader[ 156 ];
		m_sbLinkName = BackupSetActions.parseName( _abyteHeader, 157, 100 );
		m_sbMagic = BackupSetActions.parseName( _abyteHeader, 257, 8 );
		m_sbUserName = BackupSetActions.parseName( _abyteHeader, 265, 32 );
		m_sbGroupName = BackupSetActions.parseName( _abyteHeader, 297, 32 );
		m_i32DevMajor = ( int ) BackupSetActions.parseOctal( _abyteHeader, 329, 8 );
		m_i32DevMinor = ( int ) BackupSetActions.parseOctal( _abyteHeader, 337, 8 );
	}


	@Override
	public final boolean equals( Object obj )
	{
		// Two entries are equal whenever their names match, whatever their size, time or type;
		// hashCode uses the same name, so the two stay consistent.
		if ( obj == null || ( getClass() != obj.getClass() ) )
		{
			return false;
		}
		else
		{
			TarEntry taren = ( TarEntry ) obj;
			return ( this.getName().toString().equals( taren.getName().toString() ) );
		}
	}


	@Override
	public final int hashCode()
	{
		TarEntry taren = this;
		return ( taren.getName().toString().hashCode() );
	}


	public final String getName()
	{
		return ( m_sbName.toString() );
	}


	public final void setName( String _sNm )
	{
		m_sbName = new StringBuffer( _sNm );
	}


	public final Date getModTime()
	{
		return ( new Date( m_lModTime * 1000 ) );
	}


	public final long getSize()
	{
		return ( m_lSize );
	}


	public final void setSize( long _lSize )
	{
		m_lSize = _lSize;
	}


	public final boolean isLongLink()
	{
		return ( m_bytLinkFlag == 76 && m_sbName.toString().equals( "././@LongLink" ) );
	}


	public final boolean isDirectory()
	{
		// A backing file takes priority and is asked live, so the answer follows the current file
		// system; otherwise flag 53 or a trailing slash marks a directory.
		if ( m_fFile != null )
			return ( m_fFile.isDirectory() );

		if ( this.m_bytLinkFlag == 53 )
			return ( true );

		TarEntry taren = this;
		if ( taren.getName().toString().endsWith( "/" ) )
			return ( true );

		return ( false );
	}


	public final void writeHeader( byte[] _abyteHeader )
	{
		int eoi;

		// Each writer returns the next offset, so the fields land back to back in header order;
		// the array must hold at least the 345 bytes these fields fill.
		eoi = BackupSetActions.writeAsciiString( m_sbName, _abyteHeader, 0, 100 );
		eoi = BackupSetActions.writeOctal( m_i32Mode, _abyteHeader, eoi, 8 );
		eoi = BackupSetActions.writeOctal( m_i32UserId, _abyteHeader, eoi, 8 );
		eoi = BackupSetActions.writeOctal( m_i32GroupId, _abyteHeader, eoi, 8 );

		// 0x200000000 is 8^11, the first value that needs more than the 11 octal digits of the
		// 12-byte field, so sizes from 8 GiB upward switch to the binary form.
		if ( m_lSize < 0x200000000L )
		{
			eoi = BackupSetActions.writeOctalTwelve( m_lSize, _abyteHeader, eoi, 12 );
		}
		else
		{
			byte[] abyteSize = null;
			// Marker, two zero bytes, 8 size bytes and a trailing space fill exactly the 12-byte
			// size field.
			_abyteHeader[ eoi ++ ] = ( byte ) 0x80;
			_abyteHeader[ eoi ++ ] = 0;
			_abyteHeader[ eoi ++ ] = 0;
			abyteSize = NumberUtil.longToBytes( m_lSize );
			System.arraycopy( abyteSize, 0, _abyteHeader, eoi, abyteSize.length );
			eoi += abyteSize.length;
			_abyteHeader[ eoi ++ ] = ( byte ) 0x20;
		}

		eoi = BackupSetActions.writeOctalTwelve( m_lModTime, _abyteHeader, eoi, 12 );
		// Remembered so the checksum can be written into this field once every other byte is
		// final.
		int i32ChkSumOffset = eoi;

		// Write a simple integer of 8 bytes worth of blanks.
		for ( int i = 0 ; i < 8 ; i ++ )
		{
			_abyteHeader[ eoi ++ ] = ( byte ) 0x20;
		}

		_abyteHeader[ eoi ++ ] = m_bytLinkFlag;

		eoi = BackupSetActions.writeAsciiString( m_sbLinkName, _abyteHeader, eoi, 100 );
		eoi = BackupSetActions.writeAsciiString( m_sbMagic, _abyteHeader, eoi, 8 );
		eoi = BackupSetActions.writeAsciiString( m_sbUserName, _abyteHeader, eoi, 32 );
		eoi = BackupSetActions.writeAsciiString( m_sbGroupName, _abyteHeader, eoi, 32 );
		eoi = BackupSetActions.writeOctal( m_i32DevMajor, _abyteHeader, eoi, 8 );
		eoi = BackupSetActions.writeOctal( m_i32DevMinor, _abyteHeader, eoi, 8 );

		// Zero-fills the rest of the block, so stale data in a reused array cannot alter the
		// checksum.
		while ( eoi < _abyteHeader.length )
		{
			_abyteHeader[ eoi ++ ] = 0;
		}

		long lChkSum = 0;

		// Sums all bytes as unsigned values while the checksum field still holds eight spaces; for
		// example byte 0x80 adds 128, not -128.
		for ( int i = 0 ; i < _abyteHeader.length ; i ++ )
		{
			lChkSum += ( long ) ( 0xff & _abyteHeader[ i ] );
		}

		BackupSetActions.writeOctal( lChkSum, _abyteHeader, i32ChkSumOffset, 8 );

		// Terminate the checksum field with a NUL and a space.
		_abyteHeader[ i32ChkSumOffset + 8 - 1 ] = 0x20;
		_abyteHeader[ i32ChkSumOffset + 8 - 2 ] = 0;
	}
}
