/*
 * Adds no behaviour to BackupFileIterator2; it only forwards the context.
 */
package com.ixdaria.afc.bfs;

public final class LinkTask extends BackupFileIterator2
{
	public LinkTask(BackupSetContext ctx)
	{
		super(ctx);
	}
}
