package com.alrero.backup;

/**
 * A file of a virtual machine (configuration file or disk) as found on its host: its name, its
 * path, the path it resolves to on the host, its canonical path and the name it is backed up
 * under. Entries sort by path.
 */
public class FileEntry implements Comparable<FileEntry>
{
	private final String name;
	private final String path;
	private final String physicalPath;
	private final String canonicalPath;
	private final String displayName;

	public FileEntry(String name, String path, String physicalPath, String canonicalPath, String displayName)
	{
		this.name = name;
		this.path = path;
		this.physicalPath = physicalPath;
		this.canonicalPath = canonicalPath;
		this.displayName = displayName;
	}

	public final String getName()
	{
		return name;
	}

	public final String getPath()
	{
		return path;
	}

	/** The path of the file on the host it is read from. */
	public final String getPhysicalPath()
	{
		return physicalPath;
	}

	/** The path the disk is opened by (same as the physical path). */
	public final String getFileId()
	{
		return physicalPath;
	}

	/** The canonical path, which backup set selections are matched against. */
	public final String getSelectionPath()
	{
		return canonicalPath;
	}

	/** The VM name plus the file name, under which the file is backed up. */
	public final String getDisplayName()
	{
		return displayName;
	}

	/** The path up to its last separator ("/" or "\"), or "" when it has none. */
	public final String getParentPath()
	{
		int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return index == -1 ? "" : path.substring(0, index);
	}

	public FileEntry copy()
	{
		return new FileEntry(name, path, physicalPath, canonicalPath, displayName);
	}

	public final int compareTo(FileEntry other)
	{
		int c = path.compareTo(other.path);
		return c != 0 ? c : name.compareTo(other.name);
	}

	@Override
	public final boolean equals(Object obj)
	{
		return obj instanceof FileEntry && compareTo((FileEntry) obj) == 0;
	}

	@Override
	public final int hashCode()
	{
		return path.hashCode();
	}

	@Override
	public String toString()
	{
		return path;
	}
}
