package com.ixdaria.afc.bfs;

import java.util.Collection;

/**
 * One page of a file listing: the backup files of the page and the number of files that matched.
 * A negative total means counting stopped early, so its magnitude is only a lower bound.
 */
public final class FileListing
{
	private Collection files;

	private long totalSize;

	public FileListing(Collection files, long totalSize)
	{
		this.files = files;
		this.totalSize = totalSize;
	}

	public final Collection getFiles()
	{
		return files;
	}

	public final long getTotalSize()
	{
		return totalSize;
	}
}
