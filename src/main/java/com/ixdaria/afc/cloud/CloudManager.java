package com.ixdaria.afc.cloud;

import com.ixdaria.afc.cloud.azure.AzureManager;
import com.ixdaria.afc.cloud.dropbox.DropboxManager;
import com.ixdaria.afc.cloud.gcs.GCSManager;
import com.ixdaria.afc.cloud.gdrive.GDriveManager;
import com.ixdaria.afc.cloud.onedrive.OneDriveManager;
import com.ixdaria.afc.cloud.s3.S3Manager;
import com.ixdaria.afc.cloud.sftp.SftpManager;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.io.LevelGzipOutputStream;
import com.ixdaria.afc.io.PbeDecryptInputStream;
import com.ixdaria.afc.io.PbeEncryptOutputStream;
import com.ixdaria.afc.io.TolerantGzipInputStream;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.CTYunManager;
import com.alrero.backup.CloudCache;
import com.alrero.backup.Environment;
import com.alrero.cb.FtpManager;
import com.alrero.backup.LocalDiskManager;
import com.alrero.backup.OpenStackManager;
import com.alrero.backup.RackspaceStorage;
import com.alrero.backup.ScpManager;
import com.alrero.backup.LineCommandUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;

import lombok.SneakyThrows;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageBucket;

/**
 * Base for every storage back end. Path handling, mirroring, tree deletion and stream wrapping
 * live here, while listing, attribute lookup and access info come from each subclass.
 */
public abstract class CloudManager
implements CloudStorage
{
	protected static final ThreadGroup threadGroup = new ThreadGroup( "afc-cloud" );
	protected final File rootDir;

	private LocalDiskManager delegate = null;
	private ConcurrencyManager concurrencyManager = null;
	
	public CloudEventSource eventManager;
	protected BandwidthThrottle ioConfig;

	protected CloudManager( File rootDir, ConcurrencyManager manager, CloudEventSource eventSource, BandwidthThrottle ioConfig )
	{
		this.rootDir = rootDir;
		this.concurrencyManager = manager;
		this.eventManager = eventSource;
		this.ioConfig = ioConfig;
	}

	/**
	 * The local delegate is created on first use and then reused. It points at rootDir and serves
	 * as the local side of the mirror operations.
	 */
	private LocalDiskManager getDelegate()
	{
		if ( delegate == null )
		{
			if ( throttleDebugEnabled )
				delegate = new LocalDiskManager( new LocalAccessInfo(), rootDir, createConcurrencyManager(), eventManager, ioConfig );
			else
				delegate = new LocalDiskManager( new LocalAccessInfo(), rootDir, createConcurrencyManager(), eventManager );
		}
		return delegate;
	}

	/**
	 * Picks the manager from the runtime type of accessInfo. The first matching instanceof wins,
	 * so a subtype placed below its supertype would never be reached. An unmatched type ends in
	 * InvalidAccessInfoException.
	 */
	public static CloudManager create( IAccessInfo accessInfo, File dest, CloudEventSource eventManager, BandwidthThrottle ioConfig )
	throws CloudException
	{
		ConcurrencyManager ccMan = createConcurrencyManager();
		BandwidthThrottle i = ioConfig;
		CloudEventSource eM = eventManager;
		ConcurrencyManager cM = ccMan;
		File dst = dest;
		IAccessInfo aI = accessInfo;
		
		if( accessInfo instanceof LocalAccessInfo )
		{
			if ( throttleDebugEnabled )
				return new LocalDiskManager( (LocalAccessInfo)aI, dst, cM, eM, i );
			else
				return new LocalDiskManager( (LocalAccessInfo)aI, dst, cM, eM );
		}
		else if ( aI instanceof GcsAccessInfo )
		{
			return new GCSManager( (GcsAccessInfo)aI, dst, cM, eM, i );
		}
		else if ( aI instanceof S3AccessInfo )
		{
			return new S3Manager( (S3AccessInfo)aI, dst, cM, eM, i );
		}
		else if ( aI instanceof CTYunAccessInfo )
		{
			return new CTYunManager( (CTYunAccessInfo)aI, dst, cM, eM, i );
		}
		else if( aI instanceof NttAccessInfo )
		{
			return new RestCloudManager( (NttAccessInfo)aI, dst, cM, eM, i );
		}
		else if( aI instanceof S3CompatibleCloudAccessInfo )
		{
			return new RestCloudManager( (S3CompatibleCloudAccessInfo)aI, dst, cM, eM, i );
		}
		else if( aI instanceof ScpCloudInfo )
		{
			return new ScpManager( (ScpCloudInfo)aI, dst, cM, eM, i );
		}
		else if( aI instanceof CloudAccessInfo )
		{
			return new SftpManager<>( (CloudAccessInfo)aI, dst, cM, eM, i );
		}
		else if( aI instanceof FtpAccessInfo )
		{
			return new FtpManager( (FtpAccessInfo)aI, dst, cM, eM, i );
		}
		else if( aI instanceof DropboxAccessInfo )
		{
			return new DropboxManager( (DropboxAccessInfo)aI, dst, cM, eM, i );
		}
		else if ( aI instanceof AzureAccessInfo )
		{
			return new AzureManager( (AzureAccessInfo)aI, dst, cM, eM, i );
		}
		else if( aI instanceof GDriveAccessInfo )
		{
			return new GDriveManager( (GDriveAccessInfo)aI, dst, cM, eM, i );
		}
		else if( aI instanceof OneDriveAccessInfo )
		{
			return new OneDriveManager( (OneDriveAccessInfo)aI, dst, cM, eM, i );
		}
		else if( aI instanceof RackspaceAccessInfo )
		{
			return new RackspaceStorage( (RackspaceAccessInfo)aI, dst, cM, eM, i );
		} else if( aI instanceof OpenStackAccessInfo )
		{
			return new OpenStackManager( (OpenStackAccessInfo)aI, dst, cM, eM, i );
		}
		throw new InvalidAccessInfoException( aI );
	}

	/**
	 * Each call builds a fresh ConcurrencyManager, so a manager made by create and its lazily made
	 * local delegate do not share a task pool.
	 */
	private static ConcurrencyManager createConcurrencyManager()
	{
		return new ConcurrencyManager( threadGroup, 4 );
	}
	
	public static String encodeCertificate( X509Certificate cert ) throws CertificateEncodingException
	{        	
		byte[] bEncCert = cert.getEncoded();

		return LineCommandUtil.encode( bEncCert );
	}

	public static X509Certificate decodeCertificate( String s1 ) throws CertificateException
	{
		CertificateFactory certFactory = CertificateFactory.getInstance( "X509" );

		byte[] bEncCert = LineCommandUtil.decode( s1 );
		return (X509Certificate)certFactory.generateCertificate( new ByteArrayInputStream( bEncCert ) );
	}

	/* Converts the byte data of the certificate signature to a colon delimited ascii string. */
	public static String getSignatureHex( X509Certificate cert )
	{
		if ( cert == null )
		{
			return null;
		}
		
		byte[] sig;
		String nibble, ret = "";
		char hexArr[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		sig = cert.getSignature();

		for ( int i = 0; i < sig.length; i++ )
		{
			if ( ret.length() > 0 ) ret += ':';

			// The high nibble is appended to ret here, the low nibble is added to the same text on
			// the next line, and the result is stored back into ret.
			nibble = ret += hexArr[ ( sig[i] & 240 ) >> 4 ];
			nibble += hexArr[ sig[i] & 15 ];
			ret = nibble;
		}

		return ret;
	}

	public final CloudEventSource getEventManager() { return eventManager; }

	/**
	* Shut down this <code>CloudManager</code>. This method shall block until all tasks are completed.
	*/
	public synchronized void shutdown2()
	{
		if ( debugEnabled )
		{
			eventManager.fireDebugEvent( "[CloudManager.shutdown] Start to shutdown CloudManager ..." );
		}

		waitForTasks();

		if ( debugEnabled )
		{
			eventManager.fireDebugEvent( "[CloudManager.shutdown] All tasks in ConcurrencyManager completed." );
		}
	}

	/**
	 * Polls the task count once a second. wait() releases this object's monitor while it sleeps.
	 * Interrupts are swallowed, so this returns only when the count reaches zero.
	 */
	public final synchronized void waitForTasks()
	{
		while ( concurrencyManager.getTaskCount() > 0 )
		{
			try
			{
				this.wait( 1000 );
			}
			catch ( InterruptedException e )
			{
				continue; // Ignore
			}
		}	
	}

	/**
	* Returns the full path from the specified <code>sDirectory</code> and <code>sName</code>. The full path will
	* include the value from {@link IAccessInfo#getTopDir() }.
	* @param sDirectory the directory
	* @param sName the leaf name
	* @return the full path
	*/
	public final String getFullPath( String sDirectory, String sName )
	{
		String sResolvedDirectory = resolveDir( sDirectory );
		return resolvePath( sResolvedDirectory, sName );
	}

	/**
	 * If no top directory is set, sDir is returned unchanged. If sDir is null or empty, the top
	 * directory alone is returned. Otherwise the two are joined with resolvePath.
	 */
	public final String resolveDir( String sDir )
	{
		IAccessInfo info = getAccessInfo();
		String sTopDir = info.getTopDir();
		if ( sTopDir == null || sTopDir.length() == 0 )
		{
			return sDir;
		}
		else
		{
			if ( sDir == null || sDir.length() == 0 )
			{
				return sTopDir;
			}
			else
			{
				return resolvePath( sTopDir, sDir );
			}
		}
	}

	public final String resolvePath( String sDir, String sName )
	{
		return buildPath( sDir, new FileAttribute( sName, FileType.FILE ), false, false );
	}

	/**
	 * Returns the full path of the specified attribute.
	 * @param sDir the parent directory of the file
	 * @param met the attribute information
	 * @param bGzipped true if the path refers to the gzip content file
	 * @param bEncrypted true if the content file is encrypted
	 * @return the storage path for the file, similar to a local file path.
	 */
	private String buildPath( String sDir, FileAttribute met, boolean bGzipped, boolean bEncrypted )
	{
		String sName = met.getName();
		String sPathDiv = "/";
		StringBuffer sb = new StringBuffer( 1024 );
		boolean bEndCorrectly = false;
		if ( sDir != null && !"".equals( sDir ) )
		{
			// append the directory path
			sb.append( StringUtil.removeTrailing( sDir, sPathDiv ) );
			
			// A three-character drive root such as "C:\" already ends in a separator, so no "/" is
			// added after it.
			bEndCorrectly = sDir.endsWith( ":\\" ) && sDir.length() == 3 ? true : false;
			
			if ( !bEndCorrectly )
			{
				sb.append( sPathDiv );
			}
		}
		// append the base filename
		sb.append( sName );
		if ( bGzipped )
		{
			// append the gzip suffix
			sb.append( "." ); // suffix delimiter
			long lFileSize = met.getSize();
			sb.append( Long.toHexString( lFileSize ) ); // hex representation of file size
			sb.append( "." ); // suffix delimiter
			long lLastModified = met.getLastModified();
			sb.append( Long.toHexString( lLastModified ) ); // hex representation of last modification stamp
			if ( bEncrypted )
			{
				sb.append( ".cgz" ); // cgz suffix
			}
			else
			{
				sb.append( ".gz" ); // gz suffix
			}
		}
		return sb.toString();
	}

	/**
	 * Mirror the directory <code>sSrcPath</code> to <code>sDestPath</code>. The destination files are written in
	 * gzip format.
	 * 
	 * @param sSrcPath full path to the source directory
	 * @param sDestPath full path to the destination directory
	 * @param bChecksum not used
	 * @param bEncrypt true if the destination files shall be encrypted
	 * @param bRecursive true if the copy shall be recursive to the sub directories
	 * @return always 0
	 * @throws CloudException
	 * @throws InterruptedException
	 */
	public final long mirrorDir( String sSrcPath, String sDestPath, boolean bChecksum, boolean bEncrypt, boolean bRecursive )
	throws CloudException, InterruptedException
	{
		// Copies local files under rootDir to this storage in gzip form. Transfers run as pooled
		// tasks, and config.waitForTasks blocks until they finish.
		int iCompare = 0;
		boolean bGzipDest = true;
		MirrorConfig config = new MirrorConfig( getDelegate(), this );
		mirrorTree( config, sSrcPath, false, false, sDestPath, bGzipDest, bEncrypt, bRecursive, false );
		config.waitForTasks( concurrencyManager );
		return 0;
	}

	/**
	 * Default case of {@link #mirrorDirWithOptions(String, boolean, boolean, String, boolean, boolean)} with gzipped
	 * source files, no encryption, no recursion and no update-only mode. The given flags are not used.
	 * 
	 * @return always 0
	 * @throws CloudException
	 * @throws InterruptedException
	 */
	public final long mirrorDirDefault( String sSrcPath, boolean bRecursive, boolean bEncrypted,
	                                                 String sDestPath, boolean bChecksum )
	throws CloudException, InterruptedException
	{
		return mirrorDirWithOptions( sSrcPath, true, false, sDestPath, false, false );
	}

	/**
	 * Copy all files in <code>sSrcPath</code> to directory <code>sDestPath</code>. The destination files are written
	 * uncompressed and unencrypted.
	 * 
	 * @param sSrcPath source parent directory
	 * @param bGzipped true if the source files are in gzip format
	 * @param bEncrypted true if the source files are encrypted
	 * @param sDestPath destination parent directory
	 * @param bRecursive true if all sub-directories shall be included
	 * @param bMirror true if only newer files shall be copied and no destination files shall be deleted
	 * @return always 0
	 */
	public final long mirrorDirWithOptions( String sSrcPath, boolean bGzipped, boolean bEncrypted, String sDestPath,
	                                        boolean bRecursive, boolean bMirror )
	throws CloudException, InterruptedException
	{
		// Copies from this storage to the local delegate, writing plain files. bGzipped and
		// bEncrypted describe how the source is stored.
		MirrorConfig config = new MirrorConfig( this, getDelegate() );
		mirrorTree( config, sSrcPath, bGzipped, bEncrypted, sDestPath, false, false, bRecursive, bMirror );
		config.waitForTasks( concurrencyManager );
		return 0;
	}

	public final File getRootDir() { return rootDir; }

	/**
	 * Upload or download a file.
	 * 
	 * @param cmSrc the source cloud manager
	 * @param sSrcTopDir parent directory of the source file
	 * @param fileMetaSrc file to upload or download
	 * @param bGzipSrc true if the source file is gzip format
	 * @param bEncryptSrc true if the source file is encrypted
	 * @param cmDest the destination cloud manager
	 * @param sDestTopDir parent directory of the destination file
	 * @param fileMetaDest file destination name information
	 * @param bGzipDest true if the destination file shall be gzip format
	 * @param bEncryptDest true if the destination file shall be encrypted
	 * @return the number of bytes transferred
	 * @throws IOException
	 */
	final long transfer( CloudManager cmSrc, String sSrcTopDir, FileAttribute fileMetaSrc, boolean bGzipSrc,
	                     boolean bEncryptSrc, CloudManager cmDest, String sDestTopDir,
	                     FileAttribute fileMetaDest, boolean bGzipDest, boolean bEncryptDest )
	throws IOException
	{
		final String sSrcName = fileMetaSrc.getName();
		final String sDestName = fileMetaDest.getName();
		if ( debugEnabled )
		{
			eventManager
			.fireDebugEvent( "[CloudManager.transfer] cmSrc=" + cmSrc + ", sSrcParent=" + sSrcTopDir
							+ ", sSrcName=" + sSrcName + ", cmDest=" + cmDest + ", sDestParent=" + sDestTopDir
							+ ", sDestName=" + sDestName );
		}
		long lStartTime = System.currentTimeMillis();
		long lNumOfBytes = 0; // the number of byte read or written
		// The source is opened with its key only when bEncryptSrc is set, and the destination with
		// its key only when bEncryptDest is set.
		InputStream in = cmSrc.openInputStream3( cmSrc.buildPath( sSrcTopDir, fileMetaSrc, bGzipSrc, bEncryptSrc  ), bGzipSrc, bEncryptSrc, bEncryptSrc == false ? null : cmSrc.getAccessInfo().getEncryptKey() );
		try
		{	
			final OutputStream out = cmDest.getOutputStreamWithOptions( cmDest.buildPath( sDestTopDir, fileMetaDest, bGzipDest, bEncryptDest ), bGzipDest, bEncryptDest, bEncryptDest == false ? null : cmDest.getAccessInfo().getEncryptKey() );
			try
			{
				// Data is copied in 256 KiB chunks. The interrupt flag is checked after each read,
				// so a cancel takes effect within one chunk.
				final int iBufLen = 256 * 1024; // 256k
				final byte[] buffer = new byte[ iBufLen ];
				int iCount = -1;				
				while ( ( iCount = in.read( buffer ) ) != -1 )
				{
					if ( eventManager.isInterrupted() )
					{
						throw new CloudInterruptedException( "[CloudManager.transfer] has been interrupted" );
					}

					out.write( buffer, 0, iCount );
					lNumOfBytes += iCount;
				}
			}
			finally
			{
				// The output is closed before the input in nested finally blocks, so both are
				// closed even when the copy throws.
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		// Plain destination files get the source modification time afterwards. Gzip destinations
		// already carry it in their name.
		if ( !bGzipDest )
		{
			long lLastModified = fileMetaSrc.getLastModified();
			if ( lLastModified == -1 )
			{
				final String sSrcPath = cmSrc.buildPath( sSrcTopDir, fileMetaSrc, bGzipSrc, bEncryptSrc );
				final String sSrcParent = FileUtil.getParentPath( sSrcPath );
				final String sSrcFileName= FileUtil.getFileName( sSrcPath );
				lLastModified = cmSrc.lastModified( sSrcParent, sSrcFileName );
			}
			fileMetaDest.setLastModified( lLastModified );
			final String sDestPath = cmDest.buildPath( sDestTopDir, fileMetaDest, bGzipDest, bEncryptDest );
			final String sDestParent = FileUtil.getParentPath( sDestPath );
			final String sDestFileName = FileUtil.getFileName( sDestPath );
			cmDest.setModifiedTime( sDestParent, sDestFileName, lLastModified );
		}
		if ( debugEnabled )
		{
			long lEndTime = System.currentTimeMillis();
			double fSeconds = ( lEndTime - lStartTime ) / 1000.0;
			eventManager.fireDebugEvent( "[CloudManager.transfer] cmSrc=" + cmSrc + ", sSrcParent=" + sSrcTopDir
							+ ", sSrcName=" + sSrcName + ", cmDest=" + cmDest + ", sDestParent=" + sDestTopDir
							+ ", sDestName=" + sDestName + " " + lNumOfBytes
							+ " # of bytes transfer completed in " + fSeconds + " seconds."
							+ ( lNumOfBytes <= 0 ? "" : " (" + NumberFormat.getInstance().format( lNumOfBytes
											/ 1024 / fSeconds ) + " kB/s)" ) );
		}
		return lNumOfBytes;
	}

	protected final boolean isEncryptionEnabled()
	{
		if ( ioConfig==null )
			return false;
		if ( this instanceof LocalDiskManager )
		{
			if ( throttleDebugEnabled && ioConfig.isThrottled() )
			{	
				return true;
			}
		}
		else
		{
			return ioConfig.isThrottled();
		}
		return false;
	}
	
	/**
	 * Recursively mirror the difference between the source and destination directories.
	 * 
	 * @param config source and destination cloud manager settings
	 * @param sSrcDir full path of the source directory
	 * @param bGzipSrc true if the source file is gzip format
	 * @param bEncryptSrc true if the source file is encrypted
	 * @param sDestDir full path of the destination directory
	 * @param bGzipDest true if the destination file shall be gzip
	 * @param bEncryptDest true if the destination file shall be encrypted
	 * @param bRecursive true if sub-directories shall be mirrored too
	 * @param bMirror true if only newer files shall be copied and no destination files shall be deleted
	 * @throws CloudException
	 */
	private void mirrorTree( MirrorConfig config, String sSrcDir, boolean bGzipSrc, boolean bEncryptSrc,
	                                            String sDestDir, boolean bGzipDest, boolean bEncryptDest,
	                                            boolean bRecursive, boolean bMirror )
	throws CloudException
	{
		if ( eventManager.isInterrupted() )
		{
			throw new CloudInterruptedException( "[CloudManager.mirrorDir] has been interrupted" );
		}
		if ( !config.isIncluded( sSrcDir ) )
		{
			// do not proceed
			return;
		}
		if ( debugEnabled )
		{
			String sLog = MessageFormat.format(
							"[CloudManager.mirrorDir] Mirroring SrcPath={0} to DestPath={1}, bRecursive={2}",
							sSrcDir, sDestDir, bRecursive );
			eventManager.fireDebugEvent( sLog );
		}
		final CloudManager srcMgr = config.getSource();
		final CloudManager destMgr = config.getDestination();
		if ( !destMgr.exists( FileUtil.getParentPath( sDestDir ), FileUtil.getFileName( sDestDir ) ) )
		{
			destMgr.mkdirs( sDestDir );
		}
		FileAttribute fileMetaSrc = null; // name of file from source
		FileAttribute fileMetaDest = null; // name of file from destination
		final ListFilesTask destTask = new ListFilesTask( destMgr, sDestDir, "dest-", bGzipDest, bEncryptDest );
		try
		{
			concurrencyManager.submit( destTask, destTask.toString() );
			final ListFilesTask srcTask = new ListFilesTask( srcMgr, sSrcDir, "src-", bGzipSrc, bEncryptSrc );
			try
			{
				concurrencyManager.submit( srcTask, srcTask.toString() );
				int iCount = 0;
				// The listing loop does a sorted merge of source and destination entries by
				// String.compareTo, so both listings must arrive in that same ascending order. An
				// unmatched entry is held in fileMetaSrc or fileMetaDest until the other side
				// catches up.
				while ( fileMetaSrc != null || srcTask.hasNext() )
				{
					if ( eventManager.isInterrupted() )
					{
						throw new CloudInterruptedException( "[CloudManager.mirrorDir] has been interrupted" );
					}
					++iCount;
					// A progress message is sent every 4096 entries, when the low 12 bits of the
					// count are zero.
					if ( ( iCount & 0xFFF ) == 0 ) // show every 4K
					{
						String sLog = "[CloudManager.mirrorDir] Compared " + iCount + " files in '" + sSrcDir + "'";
						eventManager.fireInfoEvent( sLog );
					}
					if ( fileMetaSrc == null )
					{
						fileMetaSrc = srcTask.nextAttribute();
					}
					final String sSrcName = fileMetaSrc.getName();
					final String sSrcPath = srcMgr.resolvePath( sSrcDir, sSrcName );
					final FileType fileTypeSrc = fileMetaSrc.getFileSystemObjectType();
					if ( !config.isIncluded( sSrcPath ) )
					{
						if ( debugEnabled )
						{
							String sLog = "[CloudManager.mirrorDir] '" + sSrcPath
											+ "' is skipped because it is not to mirror.";
							eventManager.fireDebugEvent( sLog );
						}
						fileMetaSrc = null;
						continue; // with next source file
					}
					if ( fileMetaDest == null && destTask.hasNext() )
					{
						fileMetaDest = destTask.nextAttribute();
					}
					final String sDestName = fileMetaDest == null ? "" : fileMetaDest.getName();
					// A source name that sorts before the current destination name, or any source
					// name once the destination list is exhausted, has no counterpart and is
					// copied or recursed into as new.
					if ( fileMetaDest == null || sSrcName.compareTo( sDestName ) < 0 )
					{
						// destination is not existing
						final String sDestPath = destMgr.resolvePath( sDestDir, sSrcName );
						if ( fileTypeSrc.isDirectory() )
						{
							if ( bRecursive )
							{
								mirrorTree( config, sSrcPath, bGzipSrc, bEncryptSrc, sDestPath, bGzipDest,
												bEncryptDest, bRecursive, bMirror );
							}
						}
						else if ( fileTypeSrc.isFile() )
						{
							if ( debugEnabled )
							{
								String sLog = "[CloudManager.mirrorDir] Mirroring new file '" + sSrcPath
												+ "' to '" + sDestPath + "'";
								eventManager.fireDebugEvent( sLog );
							}
							TransferFileTask task = new TransferFileTask( this, config, sSrcDir, fileMetaSrc,
											bGzipSrc, bEncryptSrc, sDestDir, fileMetaSrc, bGzipDest, bEncryptDest );
							concurrencyManager.submit( task, task.toString() );
						}
						else
						{
							String sLog = "[CloudManager.mirrorDir] Unsupported FileSystemObjectType, "
											+ fileTypeSrc.name();
							throw new CloudException( sLog );
						}
						fileMetaSrc = null;
						continue;
					}

					// A destination name that sorts first has no source counterpart. It is removed
					// unless bMirror is set, and subdirectories are removed only when recursing.
					if ( sSrcName.compareTo( sDestName ) > 0 )
					{
						// destination entry does not exist in source
						if ( !bMirror )
						{
							final String sDestPath = destMgr.resolvePath( sDestDir, sDestName );
							final FileType fileTypeDest = fileMetaDest.getFileSystemObjectType();
							if ( fileTypeDest.isFile() )
							{
								if ( debugEnabled )
								{
									String sLog = "[CloudManager.mirrorDir] Deleting file '" + sDestPath
													+ "' because it no longer exists in source directory.";
									eventManager.fireDebugEvent( sLog );
								}
								destMgr.deleteAttribute( sDestDir, fileMetaDest, bGzipDest, bEncryptDest );
							}
							else if ( bRecursive && fileTypeDest.isDirectory() )
							{
								if ( debugEnabled )
								{
									String sLog = "[CloudManager.mirrorDir] Deleting directory '" + sDestPath
													+ "' because it no longer exists in source directory.";
									eventManager.fireDebugEvent( sLog );
								}
								destMgr.deleteTree( sDestPath, false );
							}
						}
						fileMetaDest = null;
						continue;
					}

					// source and destination match name
					final String sDestPath = destMgr.resolvePath( sDestDir, sSrcName );
					final FileType fileTypeDest = fileMetaDest.getFileSystemObjectType();
					// When the same name has a different type on each side, the destination is
					// deleted before mirroring. Replacing a destination directory with a file is
					// refused when not recursive.
					if ( !fileTypeSrc.equals( fileTypeDest ) )
					{
						if ( !bRecursive && fileTypeDest.isDirectory() && fileTypeSrc.isFile() )
						{
							String sLog = MessageFormat.format(
											"[CloudManager.mirrorDir] Unsupported non-recursive operation for SrcPath={0} SrcType={1} DestPath={2} DestType={3}",
											sSrcPath, fileTypeSrc.name(), sDestPath, fileTypeDest.name() );
							throw new CloudException( sLog );
						}
						destMgr.deleteTree( sDestPath, false );
					}
					if ( fileTypeSrc.isDirectory() )
					{
						if ( bRecursive )
						{
							mirrorTree( config, sSrcPath, bGzipSrc, bEncryptSrc, sDestPath, bGzipDest, bEncryptDest,
											bRecursive, bMirror );
						}
					}
					else if ( fileTypeSrc.isFile() )
					{
						// The file is copied when the attributes differ. In bMirror mode the
						// source must also be strictly newer.
						if ( !fileMetaSrc.isSameFile( fileMetaDest, bGzipSrc || bEncryptSrc || bGzipDest || bEncryptDest )
										&& ( !bMirror || fileMetaSrc.getLastModified() > fileMetaDest.getLastModified() ) )
						{
							if ( debugEnabled )
							{
								String sLog = "[CloudManager.mirrorDir] Mirroring updated file '" + sSrcPath + "' to '"
												+ sDestPath + "'";
								eventManager.fireDebugEvent( sLog );
							}
							// Gzip destination names contain size and mtime, so the updated copy
							// gets a new name. The old object is deleted first so it is not left
							// behind.
							if ( bGzipDest )
							{
								destMgr.deleteAttribute( sDestDir, fileMetaDest, bGzipDest, bEncryptDest );
							}
							TransferFileTask task = new TransferFileTask( this, config, sSrcDir, fileMetaSrc, bGzipSrc,
											bEncryptSrc, sDestDir, fileMetaSrc, bGzipDest, bEncryptDest );
							concurrencyManager.submit( task, task.toString() );
						}
					}
					else
					{
						String sLog = "[CloudManager.mirrorDir] FileSystemObjectType mis-matched, src="
										+ fileTypeSrc.name() + ", dest=" + fileTypeDest.name();
						throw new CloudException( sLog );
					}
					fileMetaDest = null;
					fileMetaSrc = null;
					continue;
				}
			}
			finally
			{
				// Both listing tasks are cleaned up in finally blocks, so an interrupt or
				// exception still releases them.
				srcTask.cleanup();
			}
			// delete files that remains in the destination,
			// i.e. does not exist in this source
			if ( !bMirror )
			{
				while ( fileMetaDest != null || destTask.hasNext() )
				{
					if ( fileMetaDest == null )
					{
						fileMetaDest = destTask.nextAttribute();
					}
					final String sDestName = fileMetaDest.getName();
					final String sDestPath = destMgr.resolvePath( sDestDir, sDestName );
					if ( debugEnabled )
					{
						String sLog = "[CloudManager.mirrorDir] Deleting '" + sDestPath
										+ "' because it no longer exists in source directory.";
						eventManager.fireDebugEvent( sLog );
					}
					if ( fileMetaDest.getFileSystemObjectType() == FileType.DIRECTORY )
					{
						if ( bRecursive )
						{
							destMgr.deleteTree( sDestPath, false );
						}
					}
					else
					{
						destMgr.deleteAttribute( sDestDir, fileMetaDest, bGzipDest, bEncryptDest );
					}
					fileMetaDest = null;
				}
			}
		}
		finally
		{
			destTask.cleanup();
		}
	}

	/**
	 * Delete all files under the full path specified in the named variable. <code>deleteTree()</code> does the actual
	 * work but uses {@link com.ixdaria.afc.util.ConcurrencyManager} to perform the deletion.
	 * 
	 * @param sParentPath parent directory
	 * @param sName directory name
	 * @return sum of the size of the file deleted
	 */
	public final long deleteTreeAt( String sParentPath, String sName )
	{
		boolean bDeleteParent = false;
		return deleteTree( resolvePath( sParentPath, sName ), bDeleteParent );
	}

	/**
	 * Delete all files under the directory specified in the full path string. <code>deleteTree()</code> does the actual
	 * work but uses {@link com.ixdaria.afc.util.ConcurrencyManager} to perform the deletion.
	 * 
	 * @param sFullPath parent directory
	 * @return sum of the size of the file deleted
	 */
	public final long deleteTreeDefault( String sFullPath ) { return deleteTree( sFullPath, false ); }

	/**
	 * Delete all files under the specified directory, then the directory itself.
	 * 
	 * @param sFullPath path to storage location to delete
	 * @param bDeleteParent not used; the directory itself is always deleted
	 * @return sum of the size of the file deleted
	 */
	@SneakyThrows
	public long deleteTree( String sFullPath, boolean bDeleteParent )
	{
		if ( debugEnabled )
		{
			String sLog = "[CloudManager.deleteTree] " + sFullPath;
			eventManager.fireDebugEvent( sLog );
		}
		CompletionListener lstnr = new CompletionListener();
		// A listener is registered for the duration of the call so an interrupt event stops the
		// walk. The finally block always removes it.
		eventManager.addListener( lstnr );
		try
		{
			String sPathDiv = "/";
			long lDeleteSize = 0;
			String sDirName = FileUtil.getParentPath( sFullPath );
			String sDirBaseName = FileUtil.getFileName( sFullPath );
			FolderIterator<FileAttribute> iter = listFiles( sFullPath );

			while ( iter.hasNext() )
			{
				if ( lstnr.isFired() )
				{
					throw new CloudInterruptedException( "[CloudManager.deleteTree] has been interrupted" );
				}

				final FileAttribute file = iter.next();
				final String sName = file.getName();
				// A separator is added only when sFullPath does not already end with "/".
				final String sFullFileName = sFullPath.endsWith( sPathDiv ) ? sFullPath + sName
								: sFullPath + sPathDiv + sName;
				if ( file.getFileSystemObjectType() == FileType.DIRECTORY )
				{
					lDeleteSize += // add up
					deleteTree( sFullFileName, false );
				}
				else
				{
					if ( debugEnabled )
					{	
						String sLog = "[CloudManager.deleteTree] Run DeleteFileTask of " + sFullFileName;
						eventManager.fireDebugEvent( sLog );
					}
					DeleteFileTask task = new DeleteFileTask( this, this, sFullPath, sName );
					concurrencyManager.submit( task, sFullFileName );
					lDeleteSize += file.getSize(); // add up
				}
			}
			// delete the directory itself
			if ( debugEnabled )
			{
				String sLog = "[CloudManager.deleteTree] Run DeleteFileTask of "
								+ ( sDirName == null ? "" : sDirName )
								+ ( sDirName != null && !sDirName.equals( "" ) ? sPathDiv + sDirBaseName
												: sDirBaseName );
				eventManager.fireDebugEvent( sLog );
			}
			waitForTasks(); // the children must be gone before the directory is deleted
			DeleteFileTask task = new DeleteFileTask( this, this, sDirName, sDirBaseName );
			concurrencyManager.submit( task, sFullPath );
			// This waits on the whole shared pool, not just these deletions, so unrelated pending
			// tasks also delay the return.
			waitForTasks(); // block until all is done
			return lDeleteSize;
		}
		finally
		{
			eventManager.removeListener( lstnr );
		}
	}

	/**
	 * Read from a file stream of this object.
	 * 
	 * @param sFullPath full path name of the file
	 * @return file input stream
	 */
	public final InputStream getInputStream2( String sFullPath )
	throws CloudException
	{
		final String sDir = FileUtil.getParentPath( sFullPath );
		final String sName = FileUtil.getFileName( sFullPath );
		return openInputStream2( sDir, sName );
	}

	/**
	 * Read from a file stream of this object.
	 * 
	 * @param sFullPath full path name of the file
	 * @return file input stream
	 */
	private InputStream openInputStream3( String sFullPath, boolean bGzipped, boolean bEncrypted, String sKey )
	throws CloudException
	{
		try
		{
			InputStream is = getInputStream2( sFullPath );
			if ( bGzipped )
			{
				if ( bEncrypted )
				{
					is = new PbeDecryptInputStream( is, sKey );
				}
				is = new TolerantGzipInputStream( is );
			}
			return is;
		}
		catch ( IOException e )
		{
			String sLog = "[CloudManager.getInputStream] Fail to open '" + sFullPath + "'. Error='" + e.getMessage()
							+ "'";
			throw new CloudException( sLog, e );
		}
	}

	/**
	 * Write into a file stream of this object.
	 * 
	 * @param sFullPath full path name of the file
	 * @return file output stream
	 */
	public final OutputStream getOutputStream( String sFullPath )
	throws CloudException
	{
		final long lLastModified = 0;
		final String sDir = FileUtil.getParentPath( sFullPath );
		final String sName = FileUtil.getFileName( sFullPath );
		return openOutputStream( sDir, sName, lLastModified );
	}

	public OutputStream openOutputStream( String sDirectory, String sName, long lLastModified )
	throws CloudException
	{
		return openOutputStream( sDirectory, sName );
	}

	/**
	 * Write into a stream of this <code>CloudManager</code> instance.
	 * 
	 * @param sFullPath full path name of the destination file
	 * @param bGzipped true if the destination shall be gzip format
	 * @return file output stream
	 */
	@SneakyThrows
	public final OutputStream getOutputStreamWithOptions( String sFullPath, boolean bGzipped, boolean bEncrypted,
	                                                      String sKey )
	{
		try
		{
			OutputStream os = getOutputStream( sFullPath );
			try
			{
				// The encryptor wraps the raw stream and gzip is outermost, so written data is
				// compressed before it is encrypted. Encryption applies only together with gzip.
				if ( bGzipped )
				{
					if ( bEncrypted )
					{	
						os = new PbeEncryptOutputStream( os, sKey );
					}
					// Paths whose extension matches an archive type get the best-compression
					// setting.
					boolean bBestCompression = isCompressed( sFullPath );
					os = new LevelGzipOutputStream( os, bBestCompression );
				}
			}
			catch ( Exception ee )
			{
				// If wrapping fails, the raw stream already opened is closed so it does not leak,
				// and the failure is rethrown as an IOException.
				os.close();
				throw new IOException( ee );
			}
			return os;
		}
		catch ( CloudException e )
		{
			throw e;
		}
		catch ( IOException e )
		{
			String sLog = "[CloudManager.getOutputStream] Fail to open '" + sFullPath + "'. Error='" + e.getMessage()
							+ "'";
			throw new CloudException( sLog, e );
		}
	}

	/**
	 * Creates the missing parent directories of the file at sFullPath; false when it has no parent.
	 */
	public final boolean createParentDirs( String sFullPath )
	throws CloudException
	{
		final String sDirectory = FileUtil.getParentPath( sFullPath );
		return sDirectory != null && sDirectory.length() > 0 && mkdirs( sDirectory );
	}

	public final boolean exists2( String sFullPath )
	throws CloudException
	{
		final String sDirectory = FileUtil.getParentPath( sFullPath );
		final String sName = FileUtil.getFileName( sFullPath );
		return exists( sDirectory, sName );
	}

	private boolean existsFile( String sFullPath )
	throws CloudException
	{
		final String sDirectory = FileUtil.getParentPath( sFullPath );
		final String sName = FileUtil.getFileName( sFullPath );
		return isFile( sDirectory, sName );
	}

	public final boolean isDirectory( String sFullPath )
	throws CloudException
	{
		final String sDirectory = FileUtil.getParentPath( sFullPath );
		final String sName = FileUtil.getFileName( sFullPath );
		return isDirectory( sDirectory, sName );
	}

	/**
	 * Renames the specified file or directory. A directory is renamed by creating the destination directory, renaming
	 * each child into it and then deleting the source directory.
	 * 
	 * @param sFromPath source full path
	 * @param sToPath destination full path
	 * @return true if the rename was successful
	 */
	public final boolean renameTo2( String sFromPath, String sToPath )
	throws CloudException
	{
		// A missing source throws CloudException.
		if ( !exists2( sFromPath ) )
		{
			String sLog = "[CloudManager.renameTo] sFromFullPath='" + sFromPath + "' does not exist";
			throw new CloudException( sLog );
		}
		if ( existsFile( sFromPath ) ) // rename a single file
		{
			if ( exists2( sToPath ) )
			{
				if ( existsFile( sToPath ) )
				{
					deleteFile( sToPath );	
				}
				else
				{
					deleteTree( sToPath, false );
				}
				if ( exists2( sToPath ) )
				{
					String sLog = "[CloudManager.renameTo] sToFullPath='" + sToPath + "' should not exist";
					throw new CloudException( sLog );
				}
			}
			return renameTo( FileUtil.getParentPath( sFromPath ), FileUtil.getFileName( sFromPath ),
							FileUtil.getParentPath( sToPath ), FileUtil.getFileName( sToPath ) );
		}
		else // move all files in a directory
		{
			mkdirs( sToPath );
			boolean bRet = true;
			FolderIterator<FileAttribute> iter = listFiles( sFromPath );
			while ( iter.hasNext() )
			{
				FileAttribute file = iter.next();
				final String sName = file.getName();
				// Child paths are joined with "/" directly, without resolvePath.
				bRet &= renameTo2( sFromPath + "/" + sName, sToPath + "/" + sName );
			}
			deleteFile( sFromPath ); // delete the from directory, children files shall have been deleted
			return bRet;
		}
	}

	/**
	 * Delete a file from the storage.
	 * 
	 * @param sFullPath full path name of the file
	 * @return true if the file is deleted successfully
	 */
	public final boolean deleteFile( String sFullPath )
	{
		return deleteFile( FileUtil.getParentPath( sFullPath ),
						   FileUtil.getFileName( sFullPath ) );
	}

	protected final boolean deleteAttribute( String sDir, FileAttribute met, boolean bGzipped, boolean bEncrypted )
	{
		return deleteFile( buildPath( sDir, met, bGzipped, bEncrypted ) );
	}

	/**
	 * Get {@link FileAttribute} by full path string.
	 * 
	 * @param sFullPath full path of the file
	 * @return {@link FileAttribute}
	 */
	public final FileAttribute getFileAttribute2( String sFullPath )
	throws CloudException
	{
		return getAttribute( FileUtil.getParentPath( sFullPath ),
							 FileUtil.getFileName( sFullPath ), FileType.UNKNOWN, false, false );
	}

	/**
	 * Get {@link FileAttribute} by full path and file name.
	 * 
	 * @param sDirectory full path of the directory
	 * @param sName file name in the directory
	 * @return {@link FileAttribute}
	 */
	public final FileAttribute getFileAttribute3( String sDirectory, String sName )
	throws CloudException
	{
		return getAttribute( sDirectory, sName, FileType.UNKNOWN, false, false );
	}
	
	/**
	 * Get the list of files in the specified directory in the <code>CloudManager</code>.
	 * 
	 * @param sDirectory top directory (full path)
	 * @return Iterator object to the files
	 */
	public FolderIterator<FileAttribute> listFiles( String sDirectory )
	{
		return listFolder( sDirectory, false, false );
	}

	/**
	 * Get the list of all storage buckets
	 * 
	 * @return the list of storage buckets
	 */
	public StorageBucket[] getStorageBuckets()
	{
		return new StorageBucket[0]; // empty list
	}

	/**
	 * Unpack a 3-part name into a <code>FileAttribute</code> object.
	 * 
	 * @param sName file name in the 3-part suffix format
	 * @return a <code>FileAttribute</code> object consistent to this <code>CloudManager</code> instance
	 * @throws CloudException if the name is not in the expected format
	 */
	public final FileAttribute parseZipName( String sName )
	throws CloudException
	{
		// On macOS a ".DS_Store" file can sit among the gzip files without the suffix layout, so
		// it is returned as a plain zero-size file instead of failing the parse.
		if ( Environment.isMac && ".DS_Store".equals( sName ) )
		{
			return new FileAttribute( ".DS_Store", FileType.FILE, 0, 0, -1, false, false );
		}
		FileType eType = FileType.FILE;
		boolean bEncrypted = sName.endsWith( ".cgz" );
		int iLastDotIdx = sName.lastIndexOf( "." );
		if ( iLastDotIdx == -1 )
		{
			String sLog = "[CloudManager.parseZipName] sName '" + sName + "' is not in correct format. (iLastDotIdx==-1)";
			throw new CloudException( sLog );
		}
		else
		{
			int i2ndLastDotIdx = sName.lastIndexOf( ".", iLastDotIdx - 1 );
			if ( i2ndLastDotIdx == -1 )
			{
				String sLog = "[CloudManager.parseZipName] sName '" + sName + "' is not in correct format. (i2ndLastDotIdx==-1)";
				throw new CloudException( sLog );
			}
			else
			{
				int i3rdLastDotIdx = sName.lastIndexOf( ".", i2ndLastDotIdx - 1 );
				if ( i3rdLastDotIdx == -1 )
				{
					String sLog = "[CloudManager.parseZipName] sName '" + sName
									+ "' is not in correct format. (i3rdLastDotIdx==-1)";
					throw new CloudException( sLog );
				}
				else
				{
					String sLastModified = sName.substring( i2ndLastDotIdx + 1, iLastDotIdx );
					long lLastModified = -1;
					try
					{
						lLastModified = Long.parseLong( sLastModified, 16 );
					}
					catch ( NumberFormatException ne )
					{
						String sLog = "[CloudManager.parseZipName] sName '" + sName
										+ "' is not in correct format. (NumberFormatException for sLastModified="
										+ sLastModified + ")";
						throw new CloudException( sLog );
					}
					String sFileSize = sName.substring( i3rdLastDotIdx + 1, i2ndLastDotIdx );
					long lFileSize = -1;
					try
					{
						lFileSize = Long.parseLong( sFileSize, 16 );
					}
					catch ( NumberFormatException ne )
					{
						String sLog = "[CloudManager.parseZipName] sName '" + sName
										+ "' is not in correct format. (NumberFormatException for sFileSize="
										+ sFileSize + ")";
						throw new CloudException( sLog );
					}
					String sBaseName = sName.substring( 0, i3rdLastDotIdx );
					return new FileAttribute( sBaseName, eType, lLastModified, lFileSize, -1, true, bEncrypted );
				}
			}
		}
	}

	/**
	 * Returns true if the extension of the specified file path is an archive file type
	 * 
	 * @param sPath the full path to compare
	 * @return true if the file extension is an archive file type, i.e. using best compression when generating a
	 *         compressed file on a destination cloud storage.
	 */
	protected static boolean isCompressed( String sPath )
	{
		if ( sPath == null || sPath.length() == 0 ) return false;
		sPath = sPath.toLowerCase( Locale.US );
		for ( String sExt : archiveExtensions )
		{
			if ( sPath.endsWith( sExt ) ) return true;
		}
		return false;
	}
	
	public static String getPathSeparator() { return "/"; }
	
	public static void logDebug( String className, String s )
	{
		if ( debugEnabled )
		{
			StringBuilder sb = new StringBuilder( LogUtil.getLogPrefix() ).append( " [" ).append( className ).append( "] " ).append( s );
			System.out.println( sb.toString() );
		}
	}
	
	/**
	 * Prints only in debug mode. For ServiceException2 with a non-zero status, the HTTP status and
	 * error code come before the message.
	 */
	public static void logError( String className, String s, Exception e )
	{
		if ( debugEnabled )
		{
			StringBuilder sb = new StringBuilder( LogUtil.getLogPrefix() ).append( " [" ).append( className )
							.append( "] " );
			if ( s != null )
			{
				sb.append( s ).append( " " );
			}
			if ( e instanceof com.ixdaria.afc.cloud.restclient.ServiceException2 )
			{
				com.ixdaria.afc.cloud.restclient.ServiceException2 ne = ( com.ixdaria.afc.cloud.restclient.ServiceException2 )e;
				int iHttpCode = ne.getStatusCode();
				if ( iHttpCode != 0 )
				{
					sb.append( "(HTTP code " ).append( ne.getStatusCode() ).append( " " );
					sb.append( ne.getErrorCode() ).append( ": " );
				}
			}
			sb.append( e.getMessage() );
			System.out.println( sb.toString() );
			e.printStackTrace();
		}
	}

	public final void logServiceError( String method, String action, ServiceException e )
	{
		logServiceErrorWithCause( method, action, e, null );
	}

	/**
	 * When the service gives no error code or message, the cause's class and message are printed
	 * instead, if there is a cause.
	 */
	public final void logServiceErrorWithCause( String method, String action, ServiceException e, String sCause )
	{
		if ( debugEnabled )
		{
			StringBuilder sb = new StringBuilder( LogUtil.getLogPrefix() ).append( " [" )
							.append( getClass().getSimpleName() ).append( "." ).append( method )
							.append( "] " ).append( "service:" ).append( action ).append( "(), " )
							.append( "Response Code = " ).append( e.getResponseCode() );
			if ( e.getErrorCode() != null || e.getErrorMessage() != null )
			{
				sb.append( ", " ).append( "Error Code = " ).append( e.getErrorCode() ).append( ", " )
								.append( "Error Message = " ).append( e.getErrorMessage() );
			}
			else
			{
				Throwable eCause;
				if ( ( eCause = e.getCause() ) != null )
				{
					sb.append( ", getCause: ").append( eCause.getClass().getName() );
					if ( eCause.getMessage() != null )
					{
						sb.append( ", error message from cause: " ).append( eCause.getMessage() );
					}
				}
				else
				{
					sb.append( ", without any cause provided." );
				}
			}
			if ( sCause != null )
			{
				sb.append( " (" ).append( sCause ).append( ")" );
			}
			System.out.println( sb.toString() );
		}
	}

	@Override
	public String toString()
	{
		// Shows the cloud name and the top directory, since resolveDir("") returns the top
		// directory or "".
		return getAccessInfo().getCloudName() + "(" + resolveDir( "" ) + ")";
	}

	public CloudCache getCache() { return null; }

	protected abstract FolderIterator<FileAttribute> listFolder(
					final String path, final boolean zipFile,
					final boolean isGzip );

	protected abstract FileAttribute getAttribute( final String parent,
	                                               final String name,
	                                               final FileType fileType,
	                                               final boolean gzipped,
	                                               final boolean encrypted )
	throws CloudException;

	public abstract IAccessInfo getAccessInfo();
}
