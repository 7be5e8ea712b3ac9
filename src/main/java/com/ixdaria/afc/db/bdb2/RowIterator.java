package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;

import java.util.Iterator;

/**
 * Iterates the rows of a table in key order from a minimum key up to a maximum key, giving the
 * values of the tree value nodes the tree's range iterator finds.
 */
final class RowIterator implements Iterator
{
	private final Iterator nodes;

	RowIterator(BlockDB table, IBptree.IKey minKey, IBptree.IKey maxKey, boolean bExcludeSameMaxKey, byte statusMin, byte statusMax)
	{
		this.nodes = table.getBptree().rangeIterator(minKey, maxKey, bExcludeSameMaxKey, statusMin, statusMax);
	}

	public final boolean hasNext()
	{
		return nodes.hasNext();
	}

	public final Object next()
	{
		TreeValueNode tvn = (TreeValueNode)nodes.next();
		return tvn == null ? null : tvn.getValue();
	}

	public final void remove()
	{
		throw new UnsupportedOperationException("[RowIterator.remove] Rows are removed through the table");
	}
}
