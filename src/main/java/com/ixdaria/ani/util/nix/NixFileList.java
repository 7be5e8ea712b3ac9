package com.ixdaria.ani.util.nix;

import com.ixdaria.ani.util.FileEntry;

import java.util.Vector;

/**
 * Entries of a folder listed by the native Unix library, which fills this list.
 */
public class NixFileList extends Vector
{
	/**
	 * A file record built by the native Unix library, with owner, group, mode and security
	 * context.
	 */
	public static class NixFile extends FileEntry
	{
		private int uid;
		private int gid;
		private int mode;
		private String securityContext;

		public NixFile(String path, boolean isDir, boolean isFile, long size, long lastModified, byte linkType,
						String targetPath, int uid, int gid, int mode, String securityContext)
		{
			super(path, isDir, isFile, size, lastModified, linkType, size, targetPath);
			this.uid = uid;
			this.gid = gid;
			this.mode = mode;
			this.securityContext = securityContext;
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

		/**
		 * Written as "GID=gUID=uSD=mode", followed by "SC=context" when there is a security
		 * context.
		 */
		public final String getFilePermission()
		{
			return "GID=" + gid + "UID=" + uid + "SD=" + mode
							+ ((securityContext == null || "".equals(securityContext)) ? "" : "SC=" + securityContext);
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

		public final int getUID()
		{
			return uid;
		}

		public final int getGUID()
		{
			return gid;
		}

		public final int getMode()
		{
			return mode;
		}
	}
}
