/*
 * Reads a file for backup through the native utility picked once in the static block (Windows,
 * Unix or Mac), or through FileInputStream when Java is forced, no platform is supported, or the
 * native library fails to link. Callers get an instance only through open, which always wraps it
 * in a BufferedInputStream or in an AlignedBufferedInputStream sized by the volume's sector size.
 * On the Mac path the stream returns the data fork first, then for each further fork its info
 * bytes followed by its contents. position adds up bytes read and skip lengths so that skip can
 * tell which fork it ends in.
 */
package com.ixdaria.afc.io;

import com.ixdaria.ani.util.MacFileList;
import com.ixdaria.ani.util.MacFileList.MacFork;
import com.ixdaria.ani.util.nix.NixFileHandle;
import com.ixdaria.ani.util.nix.NixUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.MacDiskUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.alrero.backup.EnvironmentFlags;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Input stream that reads a file through the native file utilities on Windows,
 * Unix and Mac, and falls back to java.io.FileInputStream otherwise.
 */
public final class BackupInputStream extends InputStream
{
	/**
	 * When true, every stream opens in buffered mode and gets a BufferedInputStream wrapper; it is
	 * assigned once in the static block.
	 */
	public static final boolean useAlignedIo;
	private static String debugProperty = System.getProperty( "com.ixdaria.afc.io.BackupInputStream.debug");
	private static boolean debug = "true".equalsIgnoreCase( debugProperty);
	private static String forceJavaProperty = System.getProperty( "com.ixdaria.afc.io.BackupInputStream.forceJava");
	private static boolean forceJava = "true".equalsIgnoreCase( forceJavaProperty);
	private static String allowSystemCacheProperty = System.getProperty( "com.ixdaria.afc.io.BackupInputStream.allowSystemCache");
	/**
	 * The static block sets at most one of these three, and each instance method takes the first
	 * non-null one in Windows, Unix, Mac order; when all are null, fileStream is used.
	 */
	private static WindowsRegistryUtil winFileUtil = null;
	private static NixUtil nixUtil = null;
	private static MacDiskUtil macFileUtil = null;

	/**
	 * This default stays when there is no Windows lookup or the lookup returns 0 or less; it is
	 * passed to AlignedBufferedInputStream and to the Windows ByteBuffer read.
	 */
	private int sectorSize = 512;

	private boolean closed = false;
	private boolean bufferedMode;
	private FileInputStream fileStream = null;
	private String path;
	
	private long position = 0;

	/**
	 * Runs once at class load: with forceJava set, no native utility is chosen; otherwise only the
	 * first supported platform in Windows, Unix, Mac order gets one.
	 */
	static
	{
		//force to use Java implementation
		if( forceJava)
		{
			System.out.println( "[BackupInputStream.static] BackupInputStream is disabled. Default to java.io.FileInputStream");
		}
		else if( WindowsRegistryUtil.supported)
		{
			winFileUtil = new WindowsRegistryUtil();
		}
		else if( NixUtil.supported)
		{
			nixUtil = NixUtil.getInstance();
		}
		else if( MacDiskUtil.supported)
		{
			macFileUtil = new MacDiskUtil();
		}
		
		// Aligned mode is off only when Java is not forced, the system cache property is not true,
		// Windows support is present and the environment flag is false; on Unix or Mac, for
		// example, it is on because WindowsRegistryUtil.supported is false.
		useAlignedIo = forceJava || "true".equalsIgnoreCase( allowSystemCacheProperty) 
			|| !WindowsRegistryUtil.supported 
			|| EnvironmentFlags.alignedIo;
	}
	
	//Windows
	private long lWinFileHandle;
	
	//Nix	
	private NixFileHandle nixFileHandle;
	
	//Mac data fork info and current reference
	private long lMacDataFileRef;
	private long lMacDataFileSize;
	private long lCurrentFileRef;
	
	//Mac resource Fork list
	private MacFileList oMacForkList;
	/**
	 * Info bytes of a fork that did not fit in the caller's last array; while non-null, read
	 * returns these before any more fork data.
	 */
	private byte[] info = null;
	private MacFork oCurrentFork = null;
	/**
	 * Stays true until a fork becomes current, so that getNextFork starts at index 0.
	 */
	private boolean bIsFirstFork = true;	

	public static InputStream open( String path, boolean privileged)
	{
		// The buffered flag defaults to false, but the stream is still buffered when useAlignedIo
		// is true.
		return openStream( path, privileged, false, 65536);
	}

	public static InputStream open(String sPath, boolean bPrivileged, boolean bBuffered)
	{
		return openStream(sPath, true, bBuffered, 65536);
	}

	private static InputStream openStream(String sPath, boolean bPrivileged, boolean bBuffered, int iBufferSize)
	{
		// The privilege is enabled before the file is opened.
		if (bPrivileged && winFileUtil != null)
		{
			winFileUtil.enableBackupPrivilege();
		}
		BackupInputStream oBackupInputStream = new BackupInputStream(sPath, bBuffered);
		if (oBackupInputStream.bufferedMode)
		{
			if(debug)
			{
				System.out.println("Using BufferedInputStream");
			}
			return new BufferedInputStream(oBackupInputStream, 65536);
		}
		if(debug)
		{
			System.out.println("Using AlignedBufferedInputStream");
		}
		return new AlignedBufferedInputStream(oBackupInputStream, 65536, oBackupInputStream.sectorSize);
	}

	/**
	 * SneakyThrows lets the FileNotFoundException for a missing path, and any failure from the
	 * FileInputStream fallback, escape without a throws clause.
	 */
	@SneakyThrows
	private BackupInputStream(String sPath, boolean bBuffered)
	{
		//if file path(specified by sPath) does not exist
		if( !FileUtil.exists( new File( sPath)))
		{
			throw new FileNotFoundException( sPath);
		}
		
		//fall back to FileInputStream if the native library cannot be loaded
		try
		{
			path = sPath;

			//Windows - check if need to get/refresh sector size 
			if(  winFileUtil != null)
		    {
		        //refresh sector size
		        File oFile = new File(sPath);
		        // The sector size is looked up for the file's absolute path; an answer of 0 or
		        // less keeps the 512 default.
		        String sRoot = oFile.getAbsolutePath();
		        int iSectorSize = winFileUtil.getSectorSize( sRoot);
		        if( iSectorSize > 0)
		        {
		        	sectorSize = iSectorSize;
		        }
		    }
		
			// bufferedMode picks the wrapper in openStream and, on Windows, the flags the file is
			// opened with.
			bufferedMode = bBuffered || useAlignedIo;
			
			//Windows		
			if( winFileUtil != null)
			{
			    //sequential scan and backup semantics; no buffering is added when not in buffered mode
			    int iFlagsAndAttributes	= 0x0A000000;
			    if(!bufferedMode )
			    {
				    iFlagsAndAttributes	= 0x2A000000;
			    }
			    
			    //generic read access, shared for read and write
			    lWinFileHandle = winFileUtil.openFileRead( sPath, Integer.MIN_VALUE, 3, iFlagsAndAttributes);
		    }
			//Nix
			else if( nixUtil != null)
			{
				nixFileHandle = nixUtil.openFile( sPath);
			}
			//Mac
			else if( macFileUtil != null)
			{
				oMacForkList = new MacFileList();
				lMacDataFileSize = macFileUtil.getDataSize( sPath);
				lMacDataFileRef  = macFileUtil.openFile( sPath);
				lCurrentFileRef = lMacDataFileRef;
				if( debug)
				{
					System.out.println( " Open File " + sPath + " lMacDataFileRef " + lMacDataFileRef + ", lCurrentFileRef " + lCurrentFileRef );
				}
				if( debug)
				{
					System.out.println( " get all fork, File " + sPath );
				}	
				macFileUtil.getAllForks( sPath, oMacForkList);
			}
			else
			{
				fileStream = new FileInputStream( sPath);
			}
		}
		catch( java.lang.UnsatisfiedLinkError e)
		{
			// nixUtil is static, so a link failure also turns off the Unix path for every later
			// stream, and those streams read through FileInputStream.
			nixUtil = null;
			fileStream = new FileInputStream( sPath);
		}
	}

	public final int read() throws IOException
	{
		byte abData[] = new byte[1];
		if( read(abData, 0, 1) == -1)
		{
			return -1;
		}
		// The mask gives a value in 0..255, so a 0xFF byte is not confused with the -1 end marker.
		return (int) abData[0] & 0x0FF;
	}
	
	public final int read( byte abData[]) throws IOException
	{
		return read(abData, 0, abData.length);
	}
	
	/**
	 * On Windows the native call fills the ByteBuffer directly using sectorSize; elsewhere the
	 * bytes go into a temporary array and are copied to the buffer at off with an absolute put,
	 * which leaves the buffer's position unchanged.
	 */
	public final int readInto(ByteBuffer b, int off, int len) throws IOException
	{
		if (winFileUtil != null)
		{
			return WindowsRegistryUtil.read(lWinFileHandle, b, off, len, sectorSize);
		}
		byte abData[] = new byte[len];
		int iLen = read(abData, 0, len);
		if (iLen > 0)
		{
			b.put(off, abData, 0, iLen);
		}
		return iLen;
	}
	
	public final int read( byte abData[], int off, int len) throws IOException
	{
		int iLen = 0;
	    //Windows		
		if( winFileUtil != null)
		{
		    iLen = winFileUtil.read( lWinFileHandle, abData, off, len);
		    // On Windows a zero-byte read is reported as a lock by another process, not as end of
		    // file.
		    if(iLen == 0)
		    {
		    	throw new IOException("[BackupInputStream.read] File '" + path + "' is locked by another process.");
		    }
		}
		//Nix
		else if( nixUtil != null)
		{
			iLen = nixUtil.read( nixFileHandle, abData, off, len);
		}
		//Mac
		else if( macFileUtil != null)
		{
			if(  debug )
			{
				System.out.println( "read offset " + off + " length " + len);	
			}
			if( info != null )
			{ 
				if( debug )
				{
					System.out.println( " Copy Info, File " + info.toString() );	
				}
				iLen = copyInto( info, abData, len);
			}					
			else 
			{
				if( debug)
				{
					System.out.println( "read dataFork mCurrentFork " + lCurrentFileRef);
				}	
				iLen = macFileUtil.read( lCurrentFileRef, abData, off, len);
				// At the end of the current data (-1), the next fork's info bytes are returned by
				// this call and its ref becomes current, so the reads that follow return that
				// fork's contents; when no fork remains, -1 is returned.
				if( iLen == -1 )
				{
					oCurrentFork = getNextFork();
					if( debug)
					{
						System.out.println( "NextFork mCurrentFork " + oCurrentFork);
					}
					if( oCurrentFork != null )
					{
						iLen = copyInto( oCurrentFork.getInfo(), abData, len);
						lCurrentFileRef = oCurrentFork.getRef();
					}
				}
			}		
		}	
		else
		{
		    iLen = fileStream.read( abData, off, len);
		}
		
		// Only positive counts move position; a -1 at end leaves it as it was.
		if( iLen > 0)
		{
		    position += iLen;
		}
		if( debug)
		{
			System.out.println( "mCurrentFork " + oCurrentFork + " iRead " + iLen );
		}			
		return iLen;
	}
	
	public final long skip(long lLen) throws IOException
	{
		long lSkipLen = 0;
	    position += lLen;//updated first, the Mac section below depends on the new position
	    
	    //Windows		
		if( winFileUtil != null)
		{
		    lSkipLen = winFileUtil.skip( lWinFileHandle, lLen);
		}
		//Nix
		else if( nixUtil != null)
		{
			lSkipLen = nixUtil.skip( nixFileHandle, lLen);
		}
		//Mac
		else if( macFileUtil != null)
		{			
			//read dataFork
			if( position <= lMacDataFileSize )
			{
				lSkipLen = macFileUtil.skip( lMacDataFileRef, lLen );	
			}
			else
			{			
				//get previous position
				long lPrevPos = position - lLen ;
				
				if( lPrevPos < lMacDataFileSize )
				{
					//skip to end of dataFork
					long lSkipDataLen = lMacDataFileSize - lPrevPos ;
					
					lSkipLen = macFileUtil.skip( lMacDataFileRef, lSkipDataLen );
					lSkipLen += skipAcrossForks( lLen - lSkipDataLen );
				}
				else
				{		
					// When the skip starts at or past the end of the data fork, the fork list is
					// walked from its first fork with lLen minus the data size, and the data size
					// is added to the count returned.
					long lSkipForkLen = skipAcrossForks( lLen - lMacDataFileSize );							
					lSkipLen = lMacDataFileSize + lSkipForkLen ;
				}
			}
		}
		else
		{
		    lSkipLen = fileStream.skip( lLen);
		}
		
		return lSkipLen;
	}
	
	/**
	 * A second call returns at once. On Mac the data fork ref and each fork ref are closed, and
	 * the pending info and current fork are cleared.
	 */
	public final void close() throws IOException
	{
		if (closed)
		{
			return;
		}

		//Windows		
		if( winFileUtil != null)
		{
			winFileUtil.closeFile( lWinFileHandle);
		}
		//Nix
		else if( nixUtil != null)
		{
			nixUtil.closeFile( nixFileHandle);
		}
		//Mac
		else if( macFileUtil != null)
		{
			if( debug)
			{
				System.out.println( " close File " + path + " lMacDataFileRef " + lMacDataFileRef );
			}	
			macFileUtil.closeFile( lMacDataFileRef);
			
			closeForks();
			
			info = null;
			oCurrentFork = null;
			lMacDataFileRef = 0;
		}
		else
		{
		    fileStream.close();
		}
		closed = true;
	}
	
	private void closeForks() throws IOException
	{
		MacFork oFork;
		
		for( int idx = 0; idx < oMacForkList.size(); idx++)
		{
			oFork = ( MacFork)oMacForkList.get( idx);
			if( debug)
			{
				System.out.println( " close fork " + path + " Ref= " + oFork.getRef());
			}				
			macFileUtil.closeFile( oFork.getRef() );		
		}
	}
	
	/**
	 * Walks the forks in list order, counting each as its info length plus its fork size. Forks
	 * that the length covers completely are passed over, and the fork where it ends becomes
	 * current. Example: forks of 10+90 and 10+40 with a skip of 130 pass the first fork (100),
	 * then count the second's 10 info bytes and skip 20 natively.
	 */
	private long skipAcrossForks( long a_lLen ) throws IOException
	{
		long lReturn = 0;
		MacFork oFork = null;
		long lSkipLen = a_lLen;
		
		long lSize = 0;
		
		for( int idx = 0; idx < oMacForkList.size(); idx++)
		{
			oFork = ( MacFork)oMacForkList.get( idx);
			lSize = oFork.getForkSize() + oFork.getInfo().length;
			
			if( lSkipLen >= lSize )
			{
				//if length exceed all the fork
				lReturn += lSize;
				lSkipLen -= lSize;
				continue;
			}
			
			//get the current fork for future operations
			oCurrentFork = oFork;
			lCurrentFileRef = oFork.getRef();
			bIsFirstFork = false;
			
			// A length that ends inside the info bytes is used up through copyInto, which may keep
			// an unread tail of the info in info for the next read.
			if( lSkipLen <= oFork.getInfo().length )
			{
				byte[] btmp= new byte[ new Long( lSkipLen).intValue() ];
				lReturn += copyInto( oFork.getInfo(), btmp, new Long( lSkipLen).intValue() );	
			}
			else
			{			
				lReturn += oFork.getInfo().length ;
				lReturn += macFileUtil.skip( lCurrentFileRef, lSkipLen - oFork.getInfo().length );
			}
			
			lSkipLen = 0;
			
			break;
		}
			
		return lReturn;
	}
	
	/**
	 * When the destination can hold all of a_info, the whole array is copied and info is cleared.
	 * Otherwise the first offset bytes are copied and a tail is kept in info, sized a_info.length
	 * minus the destination length. Example: 10 info bytes, a 4-byte destination and offset 4 copy
	 * 4 bytes and keep 6. Returns -1 when either array is null.
	 */
	private int copyInto( byte[] a_info, byte[] a_byedata, int offset)
	{
		int iLen = 0;
		
		if (a_byedata != null && a_info != null)
		{
			if( a_byedata.length >= a_info.length )
			{ 
				//copy info to btData, no other info pending
				System.arraycopy( a_info, 0, a_byedata, 0, a_info.length);
				iLen = a_info.length ;
				info = null;
			}					
			else 
			{		
				//allocate memory for unread info 
				info = new byte[ a_info.length - a_byedata.length ];				
				System.arraycopy( a_info, 0, a_byedata, 0, offset );
				System.arraycopy( a_info, offset, info, 0, info.length );						
				iLen = offset;
			}
		}
		else
		{
			iLen = -1;
		}
		return iLen;
	}

	public final int getSectorSize()
	{
		return sectorSize;
	}
	
	private MacFork getNextFork()
	{
		MacFork oNextFork;
		int iIdx;
		if( oMacForkList.isEmpty() )
		{ 
			return null;
		}			
		else 
		{			
			// Until a fork becomes current, the first fork is returned; after that it returns the
			// one after oCurrentFork, or null past the last.
			if( bIsFirstFork)
			{
				bIsFirstFork = false;
				iIdx = 0;
			}			
			else
			{
				if( oCurrentFork == null)
				{
					return null;
				}
				// indexOf finds the current fork in the list, and the fork after it is returned.
				iIdx = oMacForkList.indexOf( oCurrentFork);
				if( iIdx == oMacForkList.size() - 1 )
				{ 
					return null;
				}					
				else
				{
					iIdx += 1;
				}
			}				
		}
		
		oNextFork = ( MacFork )oMacForkList.get( iIdx ); 
		
		return oNextFork;
		
	}
}
