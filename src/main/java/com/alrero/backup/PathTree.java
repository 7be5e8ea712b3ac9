package com.alrero.backup;

/**
 * The unbounded path kept while searching a B+ tree, from the root down to the current node.
 */
public class PathTree extends KeyPath
{
	/**
	 * The levels of a file path are added from the path up to its root and polled from the root
	 * down.
	 */
	public void add(Object node)
	{
		push(node);
	}
}
