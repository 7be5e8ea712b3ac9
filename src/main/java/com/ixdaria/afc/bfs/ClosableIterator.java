/*
 * Extends Iterator with a no-argument close() for callers to invoke when they finish iterating.
 */
package com.ixdaria.afc.bfs;

import java.util.Iterator;

public interface ClosableIterator extends Iterator
{
	public void close() ;
}
