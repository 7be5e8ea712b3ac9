/*
 * Yields one given row exactly once, and lets that row be deleted from the table once after it has
 * been returned.
 */
package com.ixdaria.afc.db.bdb;

import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.ixdaria.afc.util.LogUtil;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class SingleRowIterator
  implements Iterator
{

  private RowIterator rowIterator;

  private IValue value;

  /**
   * Set by the first next; hasNext is false afterwards and a second next throws
   * NoSuchElementException.
   */
  private boolean advanced;

  /**
   * Guards against deleting the row twice.
   */
  private boolean removed;

  public SingleRowIterator(RowIterator rowIterator, IValue value)
  {
    advanced = false;
    removed = false;
    this.rowIterator = rowIterator;
    advanced = false;
    removed = false;
    this.value = value;
  }

  public final boolean hasNext()
  {
    if (!advanced)
      return true;
    else
      return false;
  }

  public final Object next()
  {
    if (advanced)
      throw new NoSuchElementException("[RowIterator.Single.next] next() has been called already");
    advanced = true;
    // The owner's currentKey and currentValue are not updated.
    return value;
  }

  public final void remove()
  {
    if (DebugSettings.traceErrors)
    {
      String strDebug = (new StringBuilder()).append(LogUtil.getLogPrefix()).append("[RowIterator.Single.remove][").append(rowIterator.table.getTablePath()).append("] Deleting row='").append(value).append("'").toString();
      System.out.println(strDebug);
    }
    // The IllegalStateExceptions thrown below are caught by the catch clause and reach the caller
    // wrapped in RuntimeException.
    try
    {
      if (!advanced)
        throw new IllegalStateException("[RowIterator.Single.remove] next() has never been called");
      if (removed)
      {
        throw new IllegalStateException("[RowIterator.Single.remove] remove() has already been called before");
      } else
      {
        // A null row is marked removed without calling the table.
        if (value != null)
          rowIterator.table.delete(value);
        removed = true;
        return;
      }
    }
    catch (Exception ise)
    {
      RuntimeException rte = new RuntimeException("[RowIterator.Single.remove] Unknown exception", ise);
      if (DebugSettings.traceErrors)
        rte.printStackTrace();
      throw rte;
    }
  }
}
