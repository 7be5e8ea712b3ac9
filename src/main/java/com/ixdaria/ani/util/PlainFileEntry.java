/*
 * File entry built from plain values, used when no native helper describes the file. It counts as
 * a regular file exactly when it is not a directory, its actual size equals its size, and its
 * permission string is empty. Its link kind comes from the link-type byte, and resolveType
 * classifies a link by checking the link's target through java.io.File.
 */
package com.ixdaria.ani.util;

import java.io.File;

public final class PlainFileEntry extends FileEntry
{
	public PlainFileEntry(String path, boolean isDir, long getSize, long getLastModified, byte getLinkType, String getCanonicalPath)
	{
		super(path, isDir, !isDir, getSize, getLastModified, getLinkType, getSize, getCanonicalPath);
	}

	public final String getPath()
	{
		return path;
	}

	public final boolean isDir()
	{
		return directory;
	}

	public final boolean isFile()
	{
		return regularFile;
	}

	public final long getSize()
	{
		return size;
	}

	public final long getLastModified()
	{
		return lastModified;
	}

	public final byte getLinkType()
	{
		return linkType;
	}

	public final String getFilePermission()
	{
		return "";
	}

	public final long getActualFileSize()
	{
		return size;
	}

	public final String getCanonicalPath()
	{
		// A null or empty target falls back to the entry's own path.
		if("".equals(FileSystemObjectTargetPath()))
		{
			return path;
		}
		else
		{
			return targetPath;
		}
	}

	public final String FileSystemObjectTargetPath()
	{
		if (targetPath == null)
		{
			targetPath = "";
		}
		return targetPath;
	}

	public final String toString()
	{
		return path;
	}

	// 33 = link
	public final boolean isLink()
	{
		if (linkType == 33)
			return true;
		return false;
	}

	// 34 = named pipe
	public final boolean isNamedPipe()
	{
		if (linkType == 34)
			return true;
		return false;
	}

	// 0 = directory, 1 = broken, 2 = file
	public final byte resolveType()
	{
		// Entries that are not links, and links whose target is missing, both give 1.
		if (isLink())
		{
			File target = new File(getCanonicalPath());
			if (target.exists())
			{
				if (target.isDirectory())
				{
					return 0;
				}
				else
				{
					return 2;
				}
			}
		}
		return 1;
	}
}
