package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.IBptree.IValue;

import java.util.Iterator;

/**
 * <b>Table.java</b>
 */
public interface Table extends DebugSettings {
	
	/**
	 * Path identifying the table, used in log output.
	 */
	public String getTablePath();
	
	public boolean isActive();
	
	/**
	 * Iterators call this on every step so that active use of the table is recorded.
	 */
	public void setLastActivity();
	
	public void updateLockFile();
	
	/**
	 * return all iterator
	 * 
	 * @return iterator
	 */
	public Iterator iterator();
	
	/**
	 * Get iterator with range key
	 * 
	 * @param minKey
	 *          min key
	 * @param maxKey
	 *          max key
	 * @param exclude
	 *          exclude same max key
	 * @return iterator
	 */
	public Iterator list( IKey minKey, IKey maxKey, boolean exclude );
	
  /**
   * Get the first value for a key.
   * @param ibptkey bptree key
   * @return ibptval result
   */
	public IValue getFirst(IKey ibptkey);
  
	/**
	 * insert data
	 * @param ibptkey
	 * @param ibptval
	 */
	public void insert( IKey ibptkey, IValue ibptval );
	
	/**
	 * Update data
	 * @param ibptvalOld
	 * @param ibptvalNew
	 */
  public void update(IValue ibptvalOld, IValue ibptvalNew);
  
  /**
   * Delete table node
   * @param ibptval
   */
  public void delete(IValue ibptval);
  
  /**
   * Delete all table node
   */
  public void deleteTable();

  /**
   * Commit data
   *
   */
  public void commit();

  /**
   * Close table
   *
   */
  public void close();

} // end Table
