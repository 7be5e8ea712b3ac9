/*
 * Walks a table's rows straight from its on-disk B+ tree, between the minimum and maximum keys
 * held by the owning RowIterator. Each returned key and value is written back into that
 * RowIterator, so a replacement iterator can resume at the same point after the table switches
 * storage. Rows that share one key are reached by following each node's same-key offset chain
 * before the tree iterator moves on. Failures in next and remove are rethrown as RuntimeException,
 * and DebugSettings flags switch on timing and debug printing.
 */
package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.util.LogUtil;

import java.util.Iterator;

final class DiskRowIterator implements Iterator
{

  /**
   * Owner whose range bounds are read here and whose currentKey and currentValue are updated by
   * next.
   */
  private RowIterator rowIterator;

  private Iterator iterator;

  /**
   * Node returned last; its same-key offset decides whether more rows with currentKey remain. Null
   * before the first next.
   */
  private TreeValueNode currentNode;

  public DiskRowIterator(RowIterator rowIterator)
  {
    currentNode = null;
    this.rowIterator = rowIterator;
    IKey key = null;
    // Resumes at the last returned key when one exists, otherwise starts at the range minimum.
    if (rowIterator.currentKey != null)
      key = rowIterator.currentKey;
    else
      key = rowIterator.minKey;
    iterator = rowIterator.table.getTree().iterate(key, rowIterator.maxKey, rowIterator.excludeSameMaxKey);
    // skip the row returned last before resuming
    if (rowIterator.currentKey != null && hasNext())
    	next();
  }

  public final boolean hasNext()
  {
    boolean result = iterator.hasNext();
    // More rows can remain after the tree iterator is done, when the last node still links to
    // another node with the same key (offset not -1).
    if (!result && currentNode != null && currentNode.getSameKeyNextOffset() != -1L)
      result = true;
    return result;
  }

  public final Object next()
  {
    long timingStart = DebugSettings.timing ? System.currentTimeMillis() : 0L;
    try
    {
    	long sameKeyNextOffset;
      // Running past the end gives null and clears currentValue rather than throwing.
      if (!hasNext())
      {
        rowIterator.currentValue = null;
        return null;
      }
      // A pending same-key chain is drained first, so currentKey stays unchanged for those rows;
      // only a fresh tree entry updates currentKey.
      if (currentNode != null && (sameKeyNextOffset = currentNode.getSameKeyNextOffset()) != -1L)
        currentNode = rowIterator.table.getTree().findFrom(sameKeyNextOffset, rowIterator.currentKey);
      else
      {
        currentNode = (TreeValueNode)iterator.next();
        rowIterator.currentKey = currentNode.getKey();
      }
      rowIterator.currentValue = currentNode.getValue();
      if (rowIterator.table.getTree().isEmpty())
        rowIterator.table.getTableCache().putRow(rowIterator.currentKey, rowIterator.currentValue);
      if (DebugSettings.logDebug)
      {
        String strDebug = (new StringBuilder()).append(LogUtil.getLogPrefix()).append("[RowIterator.Disk.next][").append(rowIterator.table.getTablePath()).append("] Returning row='").append(rowIterator.currentValue).append("'").toString();
        System.out.println(strDebug);
      }
      return rowIterator.currentValue;
    }
    catch (Throwable throwable)
    {
      String message = (new StringBuilder()).append("[RowIterator.Disk.next] Unknown error. Caused by '").append(throwable.getMessage()).append("'").toString();
      RuntimeException rte = new RuntimeException(message, throwable);
      if (DebugSettings.traceErrors)
        rte.printStackTrace();
      throw rte;
    }
    finally
    {
      if (DebugSettings.timing)
      {
        long timingMilisecs = System.currentTimeMillis() - timingStart;
        String strDebug = (new StringBuilder()).append(LogUtil.getLogPrefix()).append("[RowIterator.Disk.next][").append(rowIterator.table.getTablePath()).append("] Returned row='").append(rowIterator.currentValue).append("' (").append(timingMilisecs).append("ms used)").toString();
        System.out.println(strDebug);
      }
    }
  }

  public final void remove()
  {
    if (DebugSettings.logRemoves || DebugSettings.traceErrors)
    {
      String strDebug = (new StringBuilder()).append(LogUtil.getLogPrefix()).append("[RowIterator.Disk.remove][").append(rowIterator.table.getTablePath()).append("] Deleting row='").append(rowIterator.currentValue).append("'").toString();
      System.out.println(strDebug);
    }
    long timingStart = DebugSettings.timing ? System.currentTimeMillis() : 0L;
    try
    {
      // Nothing is deleted before the first next or after the end, when currentValue is null; the
      // delete goes through the table, not the tree iterator.
      if (rowIterator.currentValue != null)
      {
        rowIterator.table.delete(rowIterator.currentValue);
      }
    }
    catch (Throwable throwable)
    {
      String message = (new StringBuilder()).append("[RowIterator.Disk.remove] Unknown exception. Caused by '").append(throwable.getMessage()).append("'").toString();
      RuntimeException rte = new RuntimeException(message, throwable);
      if (DebugSettings.traceErrors)
        rte.printStackTrace();
      throw rte;
    }
    finally
    {
      if (DebugSettings.timing)
      {
        long timingMilisecs = System.currentTimeMillis() - timingStart;
        String strDebug = (new StringBuilder()).append(LogUtil.getLogPrefix()).append("[RowIterator.Disk.remove][").append(rowIterator.table.getTablePath()).append("] Deleted row='").append(rowIterator.currentValue).append("' (").append(timingMilisecs).append("ms used)").toString();
        System.out.println(strDebug);
      }
    }
  }

  @Override
  public final String toString()
  {
    String result = null;
    result = (new StringBuilder()).append("[RowIterator.Disk.toString] itrKeys=").append(iterator != null ? iterator.toString() : "null").append(" tvn=").append(currentNode != null ? currentNode.toString() : "null").toString();
    return result;
  }
}
