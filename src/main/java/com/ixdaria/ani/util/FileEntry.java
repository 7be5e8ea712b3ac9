/*
 * Abstract file-system entry that extends java.io.File and also keeps its own record of type,
 * size, times, link kind and link target. The constructor sets these fields, and subclasses return
 * them through the abstract accessors. The link target type is not set at construction;
 * setLinkTargetType works it out later through FileUtil.getLinkTargetType.
 */
package com.ixdaria.ani.util;

import java.io.File;

public abstract class FileEntry extends File
{
	public FileEntry(String path, boolean isDir, boolean isFile, long getSize, long getLastModified, byte getLinkType, long getActualFileSize, String getCanonicalPath)
	{
		super(path);
		this.path = path;
		directory = isDir;
		regularFile = isFile;
		this.size = getSize;
		lastModified = getLastModified;
		linkType = getLinkType;
		actualSize = getActualFileSize;
		targetPath = getCanonicalPath;
	}

	public abstract String getPath();

	public abstract boolean isDir();

	public abstract boolean isFile();

	public abstract String getFilePermission();

	public abstract long getSize();

	public abstract long getLastModified();

	public abstract long getActualFileSize();

	public abstract String getCanonicalPath();

	public abstract boolean isLink();

	public abstract boolean isNamedPipe();

	public void setLinkTargetType()
	{
		linkTargetType = FileUtil.getLinkTargetType(this);
	}

	public abstract byte getLinkType();

	public abstract String FileSystemObjectTargetPath();

	public void setEncryptedContent(String encryptedContent)
	{
		this.encryptedContent = encryptedContent;
	}

	public boolean isSupported()
	{
		return true;
	}

	public String path;

	public boolean directory = false;

	public boolean regularFile = false;

	public long size;

	public long lastModified;

	// 2 = regular file
	public byte linkType = 2;

	public long actualSize;

	public String targetPath;

	/**
	 * Stays 0 until setLinkTargetType assigns it.
	 */
	protected byte linkTargetType;

	protected String encryptedContent = "";
}
