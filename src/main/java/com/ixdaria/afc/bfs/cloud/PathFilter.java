/*
 * Wraps another BackupFileIterator and passes on only files marked as in the index whose full path
 * starts with the prefix, or equals it when exactMatch is set. hasNext pulls from the inner
 * iterator until one matches and parks it in currentFile, so repeated hasNext calls do not lose
 * files; nextFile hands the parked file out and clears the slot. Each match gets its backup set
 * path set to the stored home before it is parked.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;

import java.util.NoSuchElementException;

/**
 * <b>PathFilter</b> filters all backup files that begin with a path prefix,
 * or that equal it when an exact match is requested.
 * It changes the bSetPath of the BackupFile to be returned by calling its setBSetPath() method and passing
 * it the current bSetHome.
 */
public final class PathFilter extends BackupFileIterator
{
	private BackupFile currentFile = null;
	private BackupFileIterator innerIterator;
	private String pathPrefix;
	private String backupSetHome;
	private boolean exactMatch;

	public PathFilter(BackupFileIterator innerIterator, String pathPrefix, String backupSetHome, boolean exactMatch)
	{
		this(null, innerIterator, pathPrefix, backupSetHome, exactMatch);
	}

	private PathFilter(BackupFile bf, BackupFileIterator itrInner, String sPrefix, String sBSetHome, boolean exactMatch)
	{
		super(null, null);
		currentFile = null;
		innerIterator = itrInner;
		// A null prefix becomes the empty string, so without exactMatch every in-index file
		// passes.
		pathPrefix = sPrefix == null ? "" : sPrefix;
		backupSetHome = sBSetHome;
		this.exactMatch = exactMatch;
	}

	public final boolean hasNext()
	{
		while (true)
		{
			if (currentFile != null)
				return true;
			if (!innerIterator.hasNext())
				return false;
			BackupFile file = innerIterator.nextFile();
			if (file.isInIndex())
			{
				String fullPath = file.getFullPath();
				boolean matchesPath = (exactMatch ? fullPath.equals(pathPrefix)
						: fullPath.startsWith(pathPrefix));
				if (matchesPath)
				{
					file.setBSetPath(backupSetHome);
					currentFile = file;
					return true;
				}
			}
		}
	}

	public final BackupFile nextFile()
	{
		// On exhaustion this throws rather than returning null.
		if (!hasNext())
			throw new NoSuchElementException("[IConstant.PathFilter.next()] There are no more elements to iterate");
		BackupFile bf = currentFile;
		currentFile = null;
		return bf;
	}

	public final void remove()
	{
		throw new UnsupportedOperationException("[IConstant.PathFilter.next()] Not supported");
	}

	public final String toString()
	{
		return (new StringBuilder("PathFilter{bfNext=")).append(currentFile).append(", itrInner=")
				.append(innerIterator).append(", sPath='").append(pathPrefix).append('\'')
				.append(", sBackupSetHome='").append(backupSetHome).append('\'').append('}').toString();
	}

	/**
	 * The untyped next goes through nextFile, so it throws the same way at the end.
	 */
	public final Object next()
	{
		return nextFile();
	}
}
