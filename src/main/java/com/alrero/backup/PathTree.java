package com.alrero.backup;

/**
 * The unbounded path kept while searching a B+ tree, from the root down to the current node.
 */
public class PathTree extends KeyPath
{
}
