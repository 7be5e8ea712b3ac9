package com.ixdaria.afc.bfs;

/**
 * Behaves exactly as BackupFileIterator2 over the given context.
 */
public final class FileSetValidator extends BackupFileIterator2
{
	public FileSetValidator(BackupSetContext context)
	{
		super(context) ;
	}
}
