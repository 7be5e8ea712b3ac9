/*
 * Describes one file or directory under a Lotus Domino or Notes data folder. The constructor
 * derives several paths from the parent entry. The virtual path is built under a fixed data-path
 * label, the physical path is the file on disk, and the logical path uses the real data path. A
 * link's target comes from its type string or from the link file itself. Database IDs and logging
 * state are set afterwards through setDBInfo.
 */
package com.ixdaria.afc.lotus;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class LotusFile
{
	public static final String DOMINO_DATA_PATH = "Lotus Domino" + File.separator + "Data";
	
	public static final String NOTES_DATA_PATH = "Lotus Notes" + File.separator + "Data";
	
	private String relativePath = null;
	
	private String type = null;
	
	private String linkType = null;
	
	private String info = null;
	
	private long lastModified = 0;
	
	private String logicalPath = null;
	
	private String physicalPath = null;
	
	private String linkTargetPath = null;
	
	private String virtualPath = null;
	
	private boolean domino = false;
	
	private String dbId = null;
	
	private String repId = null;
	
	private String dbInstanceId = null;
	
	private boolean logged = false;
	
	/**
	 * -1 means no log extent is known.
	 */
	private int logExtentInUse = -1;
	
	private boolean linkedFile = false;
	
	/**
	 * aType may have the form "type@linkType@target", which splits the type, link kind and link
	 * target out of one string.
	 */
	public LotusFile(String aRelativePath, String aType, String anInfo, long aLastModified, String aPhysicalPath, String aDataPath, LotusFile aParent, boolean isDomino)
	{
		relativePath = aRelativePath;
		info = replaceLineBreaks(anInfo, " ");
		lastModified = aLastModified;
		physicalPath = aPhysicalPath;
		domino = isDomino;
		
		String[] segments = null;
		
		if (aType != null && !("").equals(aType))
		{
			segments = aType.split("@");
		}
		
		// With three or more "@" segments, the third segment is turned into a canonical path, or
		// into an absolute path if canonicalization fails. With fewer segments, the whole string
		// is the type.
		if (segments != null && segments.length >= 3)
		{
			type = segments[0];
			linkType = segments[1];
			
			linkTargetPath = segments[2];
			File linkTargetFile = new File(linkTargetPath);
			try
			{
				linkTargetPath = linkTargetFile.getCanonicalPath();
			}
			catch (Exception e)
			{
				linkTargetPath = linkTargetFile.getAbsolutePath();
			}
		}
		else
		{
			type = aType;
		}
		
		// Create virtualPath which is the full path of the Lotus file.
		virtualPath = aParent == null ? getDataPath() : aParent.getVirtualPath();
		
		// An empty relative path keeps the parent's virtual path, or the data-path label for a
		// root.
		if (!("").equals(relativePath))
		{
			virtualPath = (virtualPath == null ? "" : virtualPath + File.separator) + FileUtil.normalizePath(relativePath);
		}
		
		// relativePath is recomputed relative to the data root rather than the parent. For
		// example, parent "Lotus Domino\Data\mail" plus "a.nsf" gives virtual "Lotus
		// Domino\Data\mail\a.nsf", so relativePath becomes "mail\a.nsf".
		relativePath = StringUtil.removeLeading(virtualPath, getDataPath());
		relativePath = StringUtil.removeLeading(relativePath, File.separator);
		
		// A root entry has empty physical and logical paths, so getLogicalPath also yields "".
		if (aParent == null)
		{
			physicalPath = "";
			logicalPath = "";
		}
		else if (virtualPath != null && !("").equals(virtualPath) && aDataPath != null && !("").equals(aDataPath))
		{
			String parentVirtualPath = aParent.getVirtualPath() == null || ("").equals(aParent.getVirtualPath()) ? getDataPath() : aParent.getVirtualPath();
			
			String parentPhysicalPath = aParent.getPhysicalPath() == null || ("").equals(aParent.getPhysicalPath()) ? aDataPath : aParent.getPhysicalPath();
			
			// The parent's virtual prefix is swapped for its location on disk. When the parent is
			// a link, the prefix becomes the parent's target instead, so children resolve inside
			// the target. String.replace swaps every occurrence, not only the prefix.
			physicalPath = virtualPath.replace(parentVirtualPath, aParent.isLink() ? aParent.linkTargetPath : parentPhysicalPath);
			
			// Maps the fixed data-path label onto the real data folder aDataPath.
			logicalPath = virtualPath.replace(getDataPath(), aDataPath);
		}
		else
		{
			logicalPath = "";
		}
		
		// A directory that only exists as a ".dir" file is treated as a directory link.
		if (isDir() && !isDirLink() && !FileUtil.exists(new File(physicalPath)) && FileUtil.exists(new File(physicalPath + ".dir")))
		{
			type = "DEFAULT";
			linkType = "$DIRLINK";
		}
		
		// A directory link lives on disk as a ".dir" file, so all four paths get that suffix.
		// getListLotusFilePath strips it again.
		if (isDirLink())
		{
			relativePath += ".dir";
			virtualPath += ".dir";
			
			physicalPath += ".dir";
			logicalPath += ".dir";
		}
		
		if (isLink())
		{
			// A target read from the link file replaces the one from the type string; an empty
			// read keeps the earlier value.
			String linkTargetPath = readLinkTarget(physicalPath);
			if (linkTargetPath != null && !"".equals(linkTargetPath))
			{
				this.linkTargetPath = linkTargetPath;
			}
		}
		
		// Files below a link or below a linked file are linked files too.
		linkedFile = aParent != null && (aParent.isLink() || aParent.isLinkedFile());
	}
	
	/**
	 * Stores the IDs of a database, dropping those that are malformed. Without a valid instance ID the logging information is reset.
	 * 
	 * @param dbInfo LotusBackupManager.LotusDBInfo object containing the database information.
	 */
	public void setDBInfo(LotusBackupManager.LotusDBInfo dbInfo)
	{
		// A null dbInfo clears all IDs and resets logging to off with extent -1.
		if (dbInfo == null)
		{
			setDBInfo(null, null, null, false, -1);
		}
		else
		{
			String dbId = dbInfo.dbId;
			String repId = dbInfo.repId;
			String dbInstanceId = dbInfo.dbInstanceId;
			boolean isLogged = dbInfo.logged;
			int logExtentInUse = dbInfo.logExtentInUse;
			
			if (dbId != null && !isValidDbId(dbId))
			{
				dbId = null;
			}
			
			if (repId != null && !isValidDbId(repId))
			{
				repId = null;
			}
			
			if (dbInstanceId != null && !isValidDbInstanceId(dbInstanceId))
			{
				dbInstanceId = null;
			}
			
			// Logging state is trusted only alongside a valid instance ID. For example, "a-b-c"
			// has three segments, fails the four-segment check, and sets logged to false and the
			// extent to -1.
			if (dbInstanceId == null || !isValidDbInstanceId(dbInstanceId))
			{
				dbInstanceId = null;
				isLogged = false;
				logExtentInUse = -1;
			}
			
			setDBInfo(dbId, repId, dbInstanceId, isLogged, logExtentInUse);
		}
	}
	
	public void setDBInfo(String aDbId, String aRepId, String aDbInstanceId, boolean isLogged, int aLogExtInUse)
	{
		dbId = aDbId;
		repId = aRepId;
		dbInstanceId = aDbInstanceId;
		logged = isLogged;
		logExtentInUse = aLogExtInUse;
	}
	
	public String getRelativeFilePath()
	{
		return relativePath;
	}
	
	public String getFileName()
	{
		int index = relativePath.lastIndexOf(File.separator);
		return index == -1 ? relativePath : relativePath.substring(index + 1);
	}
	
	public long getLastModified()
	{
		return lastModified;
	}
	
	public String getFileExtension()
	{
		// Takes the text after the last dot anywhere in the relative path; with no dot it returns
		// "".
		int index = relativePath.lastIndexOf(".");
		return index == -1 ? "" : relativePath.substring(index + 1);
	}
	
	public boolean isFile()
	{
		// A directory link's type is not "$DIR", so it counts as both a file and a directory.
		return !"$DIR".equals(type);
	}
	
	public boolean isDir()
	{
		return "$DIR".equals(type) || isDirLink();
	}
	
	public boolean isNoteFile()
	{
		return "$NOTEFILE".equals(type) || isDBLink();
	}
	
	public boolean isLink()
	{
		return isDirLink() || isDBLink();
	}
	
	public boolean isDirLink()
	{
		return "$DIRLINK".equals(linkType);
	}
	
	public boolean isDBLink()
	{
		return "$DBLINK".equals(linkType);
	}
	
	public boolean isLinkedFile()
	{
		return linkedFile;
	}
	
	public String getBackupPath()
	{
		return getPhysicalPath();
	}
	
	public String getPhysicalPath()
	{
		return physicalPath;
	}
	
	public String getLinkTargetPath()
	{
		// Returns a target only for links; otherwise "".
		return isLink() ? linkTargetPath : "";
	}
	
	public String getLogicalPath()
	{
		// Falls back to the physical path when no logical path was derived.
		return ("").equals(logicalPath) ? physicalPath : logicalPath;
	}
	
	public String getListLotusFilePath()
	{
		return isDirLink() ? StringUtil.removeTrailing(physicalPath, ".dir") : physicalPath;
	}
	
	public String getInfo()
	{
		return info;
	}
	
	public String getUserDescription()
	{
		// Returns the text after the last "#" in info, or all of info if there is none.
		int index = info.lastIndexOf("#");
		return index == -1 ? info : info.substring(index + 1);
	}
	
	public String getDBID()
	{
		return dbId;
	}
	
	public String getRepID()
	{
		return repId;
	}
	
	public String getDBIID()
	{
		return dbInstanceId;
	}
	
	public boolean isLogged()
	{
		return logged;
	}
	
	public int getLogExtentInUse()
	{
		return logExtentInUse;
	}
	
	public String getVirtualPath()
	{
		return virtualPath;
	}
	
	private String getDataPath()
	{
		return domino ? DOMINO_DATA_PATH : NOTES_DATA_PATH;
	}
	
	private static boolean isValidDbId(String dbId)
	{
		if (dbId == null)
		{
			return false;
		}
		
		// Needs at least two "-" separated segments. String.split drops trailing empty strings, so
		// "a-" yields one segment and fails.
		String[] segments = dbId.split("-");
		return segments != null && segments.length >= 2;
	}
	
	private static boolean isValidDbInstanceId(String dbInstanceId)
	{
		if (dbInstanceId == null)
		{
			return false;
		}
		
		// Needs at least four "-" separated segments.
		String[] segments = dbInstanceId.split("-");
		return segments != null && segments.length >= 4;
	}
	
	@Override
	public String toString()
	{
		// Uses the logicalPath field directly, not getLogicalPath, so a root entry prints "".
		return new File(logicalPath).getName();
	}
	
	private static String replaceLineBreaks(String path, String replaceContent)
	{
		String newPath = path;
		newPath = StringUtil.replace(newPath, "\r\n", replaceContent);
		newPath = StringUtil.replace(newPath, "\n", replaceContent);
		
		return newPath;
	}
	
	/**
	 * Reads the first line of the link file and canonicalizes it. Any failure or empty line
	 * returns "", which the constructor ignores.
	 */
	private String readLinkTarget(String physicalPath)
	{
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(physicalPath));
			try
			{
				String linkTargetPath = null;
				if ((linkTargetPath = br.readLine()) != null && !"".equals(linkTargetPath))
				{
					// Strip the line breaks stored with the path.
					linkTargetPath = replaceLineBreaks(linkTargetPath, "");
					if (!"".equals(linkTargetPath))
					{
						File linkTargetFile = new File(linkTargetPath);
						try
						{
							return linkTargetFile.getCanonicalPath();
						}
						catch (Exception e)
						{
							return linkTargetFile.getAbsolutePath();
						}
					}
				}
			}
			finally
			{
				br.close();
			}
		}
		catch (Exception e)
		{
		}
		
		return "";
	}
}
