package com.ixdaria.afc.bfs;

/**
 * Behaves exactly as BackupFileIterator2 over the given context.
 */
public final class FileSetCleaner extends BackupFileIterator2
{
	public FileSetCleaner(BackupSetContext context)
	{
		super(context) ;
	}
}
