package com.ixdaria.afc.util;

import java.io.File;

/**
 * A file found by a folder scan: the file, its full path as name, and the name it is backed up
 * under.
 */
public final class ScannedFile
{
	private final File file;
	private final String fileName;

	public ScannedFile(File file)
	{
		this(file, file.getAbsolutePath());
	}

	public ScannedFile(File file, String fileName)
	{
		this.file = file;
		this.fileName = fileName;
	}

	public File getFile()
	{
		return file;
	}

	public String getName()
	{
		return file.getAbsolutePath();
	}

	public String getFileName()
	{
		return fileName;
	}

	public String toString()
	{
		return getName();
	}
}
