/*
 * A BackupFileIterator2 subclass whose constructor just hands the context up.
 */
package com.ixdaria.afc.bfs;

public final class ListFileTask extends BackupFileIterator2
{
	public ListFileTask(BackupSetContext ctx)
	{
		super(ctx);
	}						
}
