package com.ixdaria.ani.util;

import java.util.Vector;

/**
 * Entries filled in by the native Mac library: volumes, files or the forks of a file.
 */
public class MacFileList extends Vector
{
	/**
	 * A mounted volume.
	 */
	public static class MacDrive
	{
		private String path;
		private String displayName;
		private int type;
		private long totalSize;
		private long remainSize;

		public MacDrive(String path, String displayName, int type, long totalSize, long remainSize)
		{
			this.path = path;
			this.displayName = displayName;
			this.type = type;
			this.totalSize = totalSize;
			this.remainSize = remainSize;
		}

		public final String getPath()
		{
			return path;
		}

		public final String getDisplayName()
		{
			return displayName;
		}

		public final int getType()
		{
			return type;
		}

		public final long getTotalSize()
		{
			return totalSize;
		}

		public final long getRemainSize()
		{
			return remainSize;
		}
	}

	/**
	 * One open fork of a file: its header bytes, its native reference and its size.
	 */
	public static class MacFork
	{
		private byte[] info;
		private long ref;
		private long forkSize;

		public MacFork(byte[] info, long ref, long forkSize)
		{
			this.info = info;
			this.ref = ref;
			this.forkSize = forkSize;
		}

		public final byte[] getInfo()
		{
			return info;
		}

		public final long getRef()
		{
			return ref;
		}

		public final long getForkSize()
		{
			return forkSize;
		}
	}

	/**
	 * A file record built by the native Mac library.
	 */
	public static class MacFile extends FileEntry
	{
		private String permission;

		public MacFile(String path, boolean isDir, boolean isFile, long size, long lastModified, byte linkType,
						long actualSize, String targetPath, String permission)
		{
			super(path, isDir, isFile, size, lastModified, linkType, actualSize, targetPath);
			this.permission = permission;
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
