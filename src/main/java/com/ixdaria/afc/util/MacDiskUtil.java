/*
 * Mac-side disk and file helpers built on MacUtil. They cover extended info read and written as
 * text, file copy and directory creation, recursive ACL grants through chmod, and volume queries.
 * Volume queries go through listVolumes, which fetches all volumes and sorts their paths in
 * reverse order, so the first prefix match in getDiskInfo is the longest matching mount path.
 * Undeclared checked exceptions from the base calls are caught as Exception and either mapped to
 * empty results or rethrown through sneakyThrow.
 */
package com.ixdaria.afc.util;

import com.ixdaria.ani.util.MacFileList;
import com.ixdaria.ani.util.MacUtil;
import com.alrero.backup.LineCommand;
import com.alrero.backup.LineCommandResult;
import com.alrero.backup.LineCommandUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

@SuppressWarnings( { "unchecked", "rawtypes" } )
public final class MacDiskUtil extends MacUtil
{
	// Each flag is a copy of the inherited supported value, taken when the class is initialized.
	public static final boolean isMac = supported;
	public static final boolean isMacOsPlatform = supported;
	public static final boolean enabled = supported;
	public static final boolean forkSupported = supported;
	public static final boolean IS_MAC_FORK_OS = supported;

	public static final boolean debug = "true".equalsIgnoreCase( System.getProperty( "com.ixdaria.afc.util.MacDiskUtil.debug" ) );

	// Joined with commas into the allow list that applyAcl grants recursively.
	private static final String[] aclPermissions =
			{
					"list",
					"add_file",
					"delete",
					"search",
					"add_subdirectory",
					"delete_child",
					"readattr",
					"writeattr",
					"readextattr",
					"writeextattr",
					"readsecurity",
					"file_inherit",
					"directory_inherit"
					};

	public final String readInfo( String filename )
	{
		try
		{
			byte[] bytes = getInfo( filename );
			// No stored info reads as an empty string, the same result as an I/O failure.
			if ( bytes == null )
			{
				return "";
			}
			return LineCommandUtil.toText( bytes );
		}
		catch ( Exception e )
		{
			// I/O exceptions may reach here without being declared
			if ( e instanceof FileNotFoundException )
			{
				// A missing file is rethrown; this test must come before the IOException branch,
				// because FileNotFoundException is a subclass and would otherwise become an empty
				// string.
				throw sneakyThrow( e );
			}
			if ( e instanceof IOException )
			{
				return "";
			}
			throw sneakyThrow( e );
		}
	}

	public final void writeInfo( String filename, String info, boolean deleteIfEmpty )
	{
		try
		{
			byte[] bytes = LineCommandUtil.toBytes( info );
			setInfo( filename, bytes, deleteIfEmpty );
		}
		catch ( Exception e )
		{
			// I/O exceptions may reach here without being declared; they are ignored
			if ( !( e instanceof IOException ) )
			{
				// Non-I/O exceptions are rethrown unchanged, while I/O failures are dropped, so
				// the caller cannot tell whether the write happened.
				throw sneakyThrow( e );
			}
		}
	}

	public static void copyFileTo( String src, String target )
	{
		File toFile = new File( target );

		// Only a missing target triggers parent creation and createFile; an existing target is
		// copied over directly.
		if ( !toFile.exists() )
		{
			File parentDir = toFile.getParentFile();
			if ( !parentDir.exists() )
			{
				FileUtil.makeDirectories( parentDir, true );
			}

			createFile( toFile.getParent(), toFile.getName() );
		}

		copyFile( src, toFile.getAbsolutePath() );
	}

	private MacFileList listVolumes()
	{
		MacFileList m3 = new MacFileList();

		getAllVolume( m3 );
		/*
		 * To sort the drive in reverse alphabetical order Example: /, /Volumes/Untitled 1, /Users/abc/xyz1 will be Added as /Volumes/Untitled 1, /Users/abc/xyz1,
		 * / in list
		 */

		Collections.sort( m3, new Comparator()
		{
			public int compare( Object o1, Object o2 )
			{
				if ( !( o1 instanceof MacFileList.MacDrive ) )
				{
					// Any entry that is not a MacDrive aborts the whole sort with a
					// RuntimeException.
					throw new RuntimeException( "[MacUtil.getVolumes] o1 is not an instance of MacFileList.MacDrive" );
				}
				if ( !( o2 instanceof MacFileList.MacDrive ) )
				{
					throw new RuntimeException( "[MacUtil.getVolumes] o2 is not an instance of MacFileList.MacDrive" );
				}

				MacFileList.MacDrive md1 = (MacFileList.MacDrive) o1;

				MacFileList.MacDrive md2 = (MacFileList.MacDrive) o2;

				String arg0Path = md1.getPath();

				String arg1Path = md2.getPath();

				// Swapping the arguments sorts descending; because a path always sorts after any
				// path that is its prefix, deeper mounts come before the ones that contain them.
				return arg1Path.compareTo( arg0Path );
			}
		} );

		return m3;
	}

	public final boolean makeDirectory( String path, boolean deleteIfExist )
	{
		File f = new File( path );
		String parentDir = f.getParent();
		String createDir = f.getName();

		// Splits the path into parent and last name for mkdir; a path with no parent passes null
		// as parentDir.
		return mkdir( parentDir, createDir, deleteIfExist );
	}

	public final MacFileList.MacFile getMacFile( String filename )
	{
		return createMacFile( filename );
	}

	public final boolean grantAccess( String path )
	{
		String username = getUsername();
		return applyAcl( path, username );
	}

	private static boolean applyAcl( String path, String username )
	{
		File f = new File( path );

		// Nonexistent paths are refused before any command runs.
		if ( !FileUtil.exists( f ) )
		{
			return false;
		}

		String permission = StringUtil.join( aclPermissions, "," );

		String[] cmdOption =
		{
				"chmod",
				"-R",
				"+a",
				"user:" + username + " allow " + permission,
				path
				};

		File workDir = new File( "/" );

		LineCommandResult result;
		try
		{
			result = LineCommand.run( cmdOption, null, workDir );
		}
		catch ( Exception e )
		{
			// A command that throws counts as not granted.
			return false;
		}

		// Any non-blank output line is read as failure; success means chmod printed nothing or
		// only blank lines.
		if ( result.getAllLines().size() > 0 )
		{
			for ( String s : (Collection<String>) result.getAllLines() )
			{
				if ( !"".equals( s ) )
				{
					return false;
				}
			}
		}
		return true;
	}

	/*
	 * Return the display names of the volumes, or an empty array when none are found.
	 */
	public final String[] listDriveNames()
	{
		try
		{
			MacFileList volumes = listVolumes();

			ArrayList sNameList = new ArrayList();

			for ( Object element : volumes )
			{
				if ( element instanceof MacFileList.MacDrive )
				{
					sNameList.add( ( (MacFileList.MacDrive) element ).getDisplayName() );
				}
			}

			if ( sNameList.isEmpty() )
			{
				return new String[0];
			}
			else
			{
				return (String[]) sNameList.toArray( new String[sNameList.size()] );
			}
		}
		catch ( Exception e )
		{
			// I/O exceptions may reach here without being declared
			if ( e instanceof IOException )
			{
				// An I/O failure while listing reads as no volumes, the same result as finding
				// none.
				return new String[0];
			}
			throw sneakyThrow( e );
		}
	}

	public final long getFreeDiskSpace( String path )
	{
		Object o1 = getDiskInfo( path, DiskInfoType.FREE_SPACE );
		// Any non-Long result, including null when no volume matches, becomes -1.
		if ( o1 instanceof Long )
		{
			return ( (Long) o1 ).longValue();
		}
		else
		{
			return -1;
		}
	}

	public final long getTotalDiskSpace( String path )
	{
		Object o1 = getDiskInfo( path, DiskInfoType.TOTAL_SPACE );
		if ( o1 instanceof Long )
		{
			return ( (Long) o1 ).longValue();
		}
		else
		{
			return -1;
		}
	}

	public final int getDriveType( String path )
	{
		int type = 0;

		// Every throwable is swallowed, so an unmatched path and a failing lookup both yield 0.
		try
		{
			Object o1 = getDiskInfo( path, DiskInfoType.DRIVE_TYPE );
			if ( o1 instanceof Integer )
			{
				type = ( (Integer) o1 ).intValue();
			}
			else
			{
				return type;
			}
		}
		catch ( Throwable t )
		{
			return type;
		}

		return type;
	}

	private Object getDiskInfo( String path, DiskInfoType diskinfoType )
	{
		final String VOLUME_PATH = "/mnt/";

		MacFileList fl = listVolumes();

		for ( Object element : fl )
		{
			if ( element instanceof MacFileList.MacDrive )
			{
				MacFileList.MacDrive md = (MacFileList.MacDrive) element;

				// A volume whose path equals File.pathSeparator is never matched for paths under
				// /mnt/.
				if ( File.pathSeparator.equals( md.getPath() ) && path.startsWith( VOLUME_PATH ) )
					continue;

				// Matching is a plain string prefix test, so a volume at /Volumes/Data also
				// matches /Volumes/DataBackup/x.
				if ( path.startsWith( md.getPath() ) )
				{
					switch ( diskinfoType )
					{
						case FREE_SPACE:
							return md.getRemainSize();
						case TOTAL_SPACE:
							return md.getTotalSize();
						case DRIVE_TYPE:
							return md.getType();
						case VOL_NAME:
							return md.getDisplayName();

						default:
							throw new RuntimeException( "[MacUtil.getDiskInfo] UNKNOWN DISK_INFO_TYPE :" + diskinfoType.toString() );

					}
				}
			}
		}
		// Null when no volume path is a prefix of path; the public callers turn this into -1 or 0.
		return null;
	}

	public static String getPlatformName()
	{
		// DiskUtil.getUncPath returns this fixed string for every non-blank path when the Mac
		// helper is active.
		return "NOT-WINDOWS";
	}

	public static void clearCache()
	{
		// Does nothing; DiskUtil.listPartitions calls it when the Mac helper is active.
		;
	}

	private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
	{
		// The erased cast lets a checked exception leave without a throws clause; no
		// RuntimeException is ever returned.
		throw (T) thrown;
	}
}
