package com.ixdaria.obc.core.bset.file;

import com.alrero.backup.Environment;
import com.ixdaria.obx.cxp.cloud.FileSettings;

import java.io.File;
import java.util.ArrayList;

/**
 * Supports to manage shortcut path among different platform
 */
public class BackupSrcShortCutManager
{
	/**
	 * Read once at class load; only the value "true" in any letter case enables debug.
	 */
	private static final String sDebugProperty = System.getProperty( "com.ixdaria.obc.core.bset.file.BackupSrcShortCutManager.debug" );

	public static final boolean debug = "true".equalsIgnoreCase( sDebugProperty );

	/*
	 * Get the corresponding backup source short paths which are related to file settings
	 * @param fileSettings - A collection of short cut settings
	 * @return An ArrayList of String instance that represents the short path s related to the file
	 * settings
	 */
	public static ArrayList<String> getShortCutPaths( FileSettings fileSettings )
	{
		// Off Windows an empty list is always returned, and a null fileSettings is accepted there
		// without error.
		if( Environment.APPLY )
		{
			if( fileSettings == null )
			{
				// On Windows a null fileSettings is rejected, whereas the has* methods simply
				// return false for null.
				throw new IllegalArgumentException( "[Windows.getBackupSrcShortCutPath] fileSettings cannot be null." );
			}

			ArrayList<String> shortCutPaths = new ArrayList<String>();

			// Each selected group appends its paths in this fixed order; duplicates across groups
			// are not removed.
			if( hasDesktop( fileSettings ) )
			{
				//Add Desktop short cut path
				shortCutPaths.addAll( RegistryFolders.getDesktopShortCutPaths() );
			}

			if( hasDocuments( fileSettings ) )
			{
				//Add My Document short cut path
				shortCutPaths.addAll( RegistryFolders.getMyDocShortCutPaths() );
			}

			if( hasMusic( fileSettings ) )
			{
				//Add Favourites short cut path
				shortCutPaths.addAll( RegistryFolders.getFavoritesShortCutPaths() );
			}

			if( hasPictures( fileSettings ) )
			{
				//Add Outlook short cut path
				shortCutPaths.addAll( RegistryFolders.getOutlookShortCutPaths() );
			}

			if( hasVideos( fileSettings ) )
			{
				//Add Outlook Express short cut path
				shortCutPaths.addAll( RegistryFolders.getOutlookExpressPaths() );
			}

			if( hasDownloads( fileSettings ) )
			{
				//Add Windows Mail short cut path
				shortCutPaths.addAll( RegistryFolders.getWindowsMailPaths() );
			}

			if( hasFavorites( fileSettings ) )
			{
				//Add Windows Live Mail short cut path
				shortCutPaths.addAll( RegistryFolders.getWindowsLiveMailPaths() );
			}

			return shortCutPaths;
		}
		else
		{
			return new ArrayList<String>( 0 );
		}
	}

	/*
	 * Check whether contains any short cut paths
	 * @return boolean value indicates whether contains any short cut paths or not
	 */
	public static boolean hasShortCut( FileSettings fileSettings )
	{
		// Null is checked before the platform check, so this never throws.
		if( fileSettings == null )
		{
			return false;
		}

		if( Environment.APPLY )
		{
			// Short-circuits on the first group that is present.
			return ( hasDesktop( fileSettings ) || hasDocuments( fileSettings ) || hasMusic( fileSettings ) || hasPictures( fileSettings ) || hasVideos( fileSettings ) || hasDownloads( fileSettings ) || hasFavorites( fileSettings ) );
		}

		return false;
	}

	/*
	 * Check whether contains the source path of desktop
	 * @return boolean value indicates whether contains the desktop source path or not
	 */
	public static boolean hasDesktop( FileSettings fileSettings )
	{
		if( fileSettings == null )
		{
			return false;
		}

		if( Environment.APPLY )
			return fileSettings.getWindowsDesktop();
		else
			return false;
	}

	/*
	 * Check whether contains the source path of documents
	 * @return boolean value indicates whether contains the documents source path or not
	 */
	public static boolean hasDocuments( FileSettings fileSettings )
	{
		if( fileSettings == null )
		{
			return false;
		}

		if( Environment.APPLY )
			return fileSettings.getWindowsMyDocuments();
		else
			return false;
	}

	/*
	 * Check whether contains the source path of music
	 * @return boolean value indicates whether contains the music source path or not
	 */
	public static boolean hasMusic( FileSettings fileSettings )
	{
		if( !Environment.APPLY || fileSettings == null )
			return false;

		return fileSettings.getWindowsFavourites();
	}

	/*
	 * Check whether contains the source path of pictures
	 * @return boolean value indicates whether contains the pictures source path or not
	 */
	public static boolean hasPictures( FileSettings fileSettings )
	{
		if( !Environment.APPLY || fileSettings == null )
			return false;

		return fileSettings.getWindowsOutlook();
	}

	/*
	 * Check whether contains the source path of videos
	 * @return boolean value indicates whether contains the videos source path or not
	 */
	public static boolean hasVideos( FileSettings fileSettings )
	{
		if( !Environment.APPLY || fileSettings == null )
			return false;

		// Needs both the registry group switch and the setting; either one alone gives false.
		return RegistryFolders.isGroupOneEnabled() && fileSettings.getWindowsOutlookExpress();
	}

	/*
	 * Check whether contains the source path of download
	 * @return boolean value indicates whether contains the download source path or not
	 */
	public static boolean hasDownloads( FileSettings fileSettings )
	{
		if( !Environment.APPLY || fileSettings == null )
			return false;

		return RegistryFolders.isGroupTwoEnabled() && fileSettings.getWindowsMail();
	}

	/*
	 * Check whether contains the source path of favorites
	 * @return boolean value indicates whether contains the favorites source path or not
	 */
	public static boolean hasFavorites( FileSettings fileSettings )
	{
		if( !Environment.APPLY || fileSettings == null )
			return false;

		return RegistryFolders.isGroupThreeEnabled() && fileSettings.getWindowsLiveMail();
	}

	/*
	 * Get user home for short cut path
	 * @return A File that represents the user home for short cut path
	 */
	public static File getUserHome()
	{
		// Returns null rather than a File for an unset or empty user.home, so callers must check
		// the result.
		String sUserHome = System.getProperty( "user.home" );

		if( sUserHome == null || "".equals( sUserHome ) )
		{
			return null;
		}

		return new File( sUserHome );
	}
}
