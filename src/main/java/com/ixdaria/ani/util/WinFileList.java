package com.ixdaria.ani.util;

import java.util.Vector;

/**
 * Entries of a folder listed by the native Windows library, which fills this list.
 */
public class WinFileList extends Vector
{
	/**
	 * A file record built by the native Windows library; the target type of a link is resolved
	 * by the native code.
	 */
	public static class WinFile extends FileEntry
	{
		private String permission;

		public WinFile(String path, boolean isDir, boolean isFile, long size, long lastModified, byte linkType,
						long actualSize, String targetPath, String permission)
		{
			super(path, isDir, isFile, size, lastModified, linkType, actualSize, targetPath);
			this.permission = permission;
		}

		public native byte getFinalTargetType();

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

		public final String getFilePermission()
		{
			return permission == null ? "" : permission;
		}

		public final long getSize()
		{
			return size;
		}

		public final long getLastModified()
		{
			return lastModified;
		}

		public final long getActualFileSize()
		{
			return actualSize;
		}

		public final String getCanonicalPath()
		{
			return (targetPath == null || "".equals(targetPath)) ? path : targetPath;
		}

		public final boolean isLink()
		{
			return linkType == 33;
		}

		public final boolean isNamedPipe()
		{
			return linkType == 34;
		}

		public final byte getLinkType()
		{
			return linkType;
		}

		public final String FileSystemObjectTargetPath()
		{
			return targetPath == null ? "" : targetPath;
		}
	}
}
