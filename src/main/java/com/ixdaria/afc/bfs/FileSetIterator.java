package com.ixdaria.afc.bfs;

/**
 * Behaves exactly as BackupFileIterator2 over the given context.
 */
public final class FileSetIterator extends BackupFileIterator2
{
	public FileSetIterator(BackupSetContext context)
	{
		super(context) ;
	}
}
