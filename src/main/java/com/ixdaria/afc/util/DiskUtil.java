/*
 * Platform-neutral disk queries that forward to whichever helper the static initializer created:
 * the Windows registry helper, the Mac helper or the NixUtil instance, checked in that order. When
 * no helper handles a query it falls back to a neutral result: -1 for sizes, 0 for drive type, an
 * empty array or list, or the input path. getDriveLetters builds the list of drives whose type is
 * 3 from listLogicalDrives, getUncPath and getDriveType, and caches it.
 */
package com.ixdaria.afc.util;

import com.ixdaria.ani.util.nix.NixUtil;

import java.util.ArrayList;

@SuppressWarnings( "unchecked" )
public final class DiskUtil
{

	private static ArrayList<String> driveLetters;
	private static WindowsRegistryUtil windowsUtil = null;
	private static MacDiskUtil macUtil = null;
	private static NixUtil nixUtil = null;
	static
	{
		// Only one branch runs, so a failure in detection is swallowed and leaves every helper
		// null, after which all queries return their fallbacks.
		try
		{
			if ( WindowsRegistryUtil.supported )
			{
				windowsUtil = new WindowsRegistryUtil();
			}
			else if ( MacDiskUtil.supported )
			{
				macUtil = new MacDiskUtil();
			}
			else
			{
				nixUtil = NixUtil.getInstance();
			}
		}
		catch ( Throwable t )
		{
			t = null;
		}
	}

	public static String[] listLogicalDrives()
	{
		if ( windowsUtil != null )
			return windowsUtil.getLogicalDrives();
		else if ( macUtil != null )
			return macUtil.listDriveNames();

		return new String[] {};
	}

	public static long getFreeSpace( String path )
	{
		if ( windowsUtil != null )
			return windowsUtil.getFreeDiskSpace( path );
		else if ( macUtil != null )
			return macUtil.getFreeDiskSpace( path );
		else if ( nixUtil != null )
			return nixUtil.getFreeDiskSpaceN( path );

		return -1;
	}

	public static long getTotalSpace( String path )
	{
		if ( windowsUtil != null )
			return windowsUtil.getTotalDiskSpace( path );
		else if ( macUtil != null )
			return macUtil.getTotalDiskSpace( path );
		else if ( nixUtil != null )
			return nixUtil.getTotalDiskSpaceN( path );

		return -1;
	}

	public static int getDriveType( String path )
	{
		if ( windowsUtil != null )
			return windowsUtil.getDriveType( path );
		else if ( macUtil != null )
			return macUtil.getDriveType( path );
		return 0;
	}

	public static String getUncPath( String drivePath )
	{
		if ( drivePath == null || "".equals( drivePath.trim() ) )
		{
			return drivePath;
		}

		if ( windowsUtil != null )
		{
			return windowsUtil.getUNC( drivePath );
		}
		else if ( macUtil != null )
		{
			return macUtil.getPlatformName();
		}
		return drivePath;
	}

	public static ArrayList listPartitions()
	{
		ArrayList listOfPartitions = new ArrayList();
		if ( windowsUtil != null )
			windowsUtil.listPartitions( listOfPartitions );

		if ( macUtil != null )
			MacDiskUtil.clearCache();

		return listOfPartitions;
	}

	public static ArrayList<String> getDriveLetters()
	{
		// The list built on the first call stays in the static field and is returned on every
		// later call, even if drives change.
		if ( driveLetters != null )
		{
			return driveLetters;
		}

		driveLetters = new ArrayList<String>();

		String[] drives = listLogicalDrives();

		/*
		 * Check if Drive Type => DRIVE_FIXED
		 */
		for ( String s : drives )
		{
			s = getUncPath( s );
			if ( getDriveType( s ) == 3 )
			{
				// Keeps the first three characters of each matching path; a path shorter than
				// three characters throws StringIndexOutOfBoundsException.
				s = s.substring( 0, 3 );
				driveLetters.add( s );
			}
		}
		return driveLetters;
	}

	public static ArrayList<String> getDriveList()
	{
		return getDriveLetters();
	}
}
