/*
 * Tree element for one level of file nodes, ordered by the long value in each node's last key and
 * then by a string sort key. findAlternate builds a bare node that shares the same
 * BackupSetContext and has an empty sort key. hashCode depends on the last key alone.
 */
package com.ixdaria.afc.bfs;

import com.alrero.backup.Keyed;
import com.alrero.backup.LinkedTreeElement;
import com.alrero.backup.LongKey;

import java.util.Collection;

/**
 * Sort the current nodes of file in One level
 *
 */
public final class SortableFileNode extends LinkedTreeElement
{
	private BackupSetContext node ;
	private String sortKey = "" ;
	
	private SortableFileNode(BackupSetContext set)
	{
		super() ;
		node = set ;
	}
	
	public SortableFileNode(BackupSetContext set, Keyed index, Keyed time, SortableFileNode parent, Collection documents, boolean debug, String sortKey)
	{
		super(index, time, null, null, false) ;
		node = set ;
		this.sortKey = sortKey ;
	}
	
	@Override
	public final LinkedTreeElement findAlternate()
	{ return new SortableFileNode(node) ; }

	@Override
	public final int hashCode()
	{ return getLastKey().hashCode() ; }
	
	/**
	 * Example: times 5 and 7 give -10, and equal times with keys "a" and "b" give a negative
	 * result. An argument that is not a SortableFileNode returns 1. Both last keys must be LongKey
	 * or the cast fails.
	 */
	public final int compareTo(Object object)
	{
		SortableFileNode node1 = null ;
		SortableFileNode node2 = null ;
		if (this instanceof SortableFileNode) node1 = (SortableFileNode)this ;
		if (object instanceof SortableFileNode) node2 = (SortableFileNode)object ;
		
		if (node1 == null) return -1 ;
		else if (node2 == null) return 1 ;
		
		
		long time1 = ((LongKey)node1.getLastKey()).getValue() ;
		long time2 = ((LongKey)node2.getLastKey()).getValue() ;
		
		node1 = (SortableFileNode)this ;
		String key1 = node1.sortKey ;
		
		node2 = (SortableFileNode)object ;
		String key2 = node2.sortKey ;
		
		if (time1 == time2)
		{
			if (key1.equals(key2)) return 0 ;
			else return key1.compareTo(key2) ;
		}
		else if (time1 > time2) return 10 ;
		else return -10 ;
	}
}
