/*
 * Declares the operations of a named key-value store: lookup and insert by key, replace and delete
 * by value, ordered iteration between two keys, and close, commit, sync and compact.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree.IKey;

import java.util.Iterator;

public interface IBlockDB extends IBptreeConstants {

	public String getName();

	public Iterator iterate(IBptree.IKey lowerKey, IBptree.IKey upperKey, boolean asc);

	public Iterator iterateRange(IBptree.IKey lowerKey, IBptree.IKey upperKey, boolean asc, byte sbRStartSS,
			byte sbREndSS);

	public IBptree.IValue find(IBptree.IKey key);

	public void insert(IBptree.IKey key, IBptree.IValue value);

	public void replace2(IBptree.IValue valueOld, IBptree.IValue valueNew);

	public void delete2(IBptree.IValue value);

	public void close();

	public void commit();

	public void sync();

	public void compact();

}
