/*
 * Restores a tar stream into a destination directory and is meant to run on its own thread.
 * Entries come from TarInputStream in archive order; directories are created, file data is copied
 * in 64 KiB chunks, and each file gets its archived modification time. Entries whose canonical
 * path falls outside the destination are skipped without any event. A volatile cancel flag is
 * checked between entries and between chunks, and I/O failures raised after cancellation are
 * swallowed.
 */
package com.alrero.backup;

import com.ixdaria.afc.io.RestoreOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TarExtractor implements Runnable
{

	private InputStream												m_isInput;
	private File															m_fDestination;
	private volatile boolean									m_bCancelled	= false;

	protected TarEventDispatcher							m_tAEB;


	public TarExtractor( InputStream _isInput, File _fDestination, TarEventDispatcher _tArchiveEventListener )
	{
		m_isInput = _isInput;
		m_fDestination = _fDestination;
		m_tAEB = _tArchiveEventListener;
	}


	public final void cancel()
	{
		m_bCancelled = true;
	}


	/**
	 * Compares canonical paths so ".." and links are resolved first; the added separator keeps
	 * "/dest2/x" from matching base "/dest". A null destination means the current directory.
	 */
	private boolean isInsideDestination( File _fFile ) throws IOException
	{
		String sBase = ( m_fDestination != null ? m_fDestination : new File( "" ) ).getCanonicalPath();
		String sPath = _fFile.getCanonicalPath();

		if ( sPath.equals( sBase ) )
			return true;

		String sPrefix = sBase.endsWith( File.separator ) ? sBase : sBase + File.separator;
		return sPath.startsWith( sPrefix );
	}


	/**
	 * Hook called before extraction starts.
	 */
	protected void onStart()
	{
	}


	/**
	 * Hook called after extraction ends.
	 */
	protected void onFinish()
	{
	}


	/**
	 * Order is onStart, fireStart, the entry loop, closing the tar stream, fireFinish, then
	 * onFinish; the nested finally blocks keep that sequence even when an entry fails.
	 */
	public void run()
	{

		try
		{
			onStart();

			try
			{
				final byte[] abyteData = new byte[ 65536 ];
				TarInputStream tInput = new TarInputStream( m_isInput );

				if ( m_tAEB != null )
					m_tAEB.fireStart();

				try
				{
					TarEntry tTe = null;

					entries:
					while ( ( tTe = tInput.getNextEntry() ) != null )
					{
						if ( m_bCancelled )
							break;

						File fOutputFile = new File( m_fDestination, tTe.getName() );

						// Entries that resolve outside the destination are not extracted
						if ( !isInsideDestination( fOutputFile ) )
							continue;

						String sPath = fOutputFile.getAbsolutePath();
						long lSize = tTe.getSize();

						if ( m_tAEB != null )
						{
							final TarEventObject tAEMO = new TarEventObject( m_tAEB, sPath, lSize );
							m_tAEB.fireFileStart( tAEMO ); // next file
						}

						try
						{
							if ( tTe.isDirectory() )
							{
								fOutputFile.mkdirs();
								// The continue still runs the finally below, so directories also
								// get a file-end event.
								continue;
							}

							long l = 0;
							final File fDir = fOutputFile.getParentFile();

							if ( !fDir.exists() )
								fDir.mkdirs();

							// Each file is closed in the finally below before its time is set,
							// including after a cancel or a write failure.
							final OutputStream oFile = RestoreOutputStream.open( fOutputFile.getPath() );

							try
							{
								for ( int iRead = 0 ; ( iRead = tInput.read( abyteData ) ) != -1 ; )
								{
									// Cancelled: stop the whole extraction
									if ( m_bCancelled )
										break entries;

									oFile.write( abyteData, 0, iRead );
									l += iRead;

									if ( m_tAEB != null )
									{
										final TarEventObject tAEMO = new TarEventObject( m_tAEB, sPath, l );
										m_tAEB.fireFileProgress( tAEMO ); // current offset within a file
									}
								}
							}
							finally
							{
								oFile.close();
							}

							fOutputFile.setLastModified( tTe.getModTime().getTime() );
						}
						finally
						{
							if ( m_tAEB != null )
							{
								final TarEventObject tAEMO = new TarEventObject( m_tAEB, sPath, 0 );
								m_tAEB.fireFileEnd( tAEMO );
							}
						}
					}
				}
				finally
				{
					try
					{
						tInput.close();
					}
					finally
					{
						if ( m_tAEB != null )
							m_tAEB.fireFinish();
					}
				}
			}
			finally
			{
				onFinish();
			}
		}
		catch ( IOException e )
		{
			// Run cannot throw checked exceptions, so failures are rethrown wrapped; after cancel,
			// errors from the closed or abandoned stream are ignored.
			if ( !m_bCancelled )
			{
				throw new RuntimeException( "[TarExtractor.run] IOException", e );
			}
		}
		catch ( Throwable t )
		{
			if ( !m_bCancelled )
			{
				throw new RuntimeException( "[TarExtractor.run] Unexpected throwable", t );
			}
		}
	}

}
