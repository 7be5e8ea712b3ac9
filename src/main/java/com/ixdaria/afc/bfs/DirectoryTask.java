/*
 * Adds nothing to BackupFileIterator2; the constructor only passes the context up.
 */
package com.ixdaria.afc.bfs;

public final class DirectoryTask extends BackupFileIterator2
{
	public DirectoryTask(BackupSetContext ctx)
	{
		super(ctx);
	}
}
