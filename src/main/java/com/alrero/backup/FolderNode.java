/*
 * Keeps one folder's child FileAttributes in its own BlockDB table, keyed by child name, together
 * with freshness flags and a child count. A node created dirty needs listing, markListed makes it
 * fresh, and clear deletes and reopens the table and leaves the node dirty. Iteration is limited
 * to one thread at a time, which must release it with endIterating.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;

import java.io.File;
import java.util.Iterator;
import java.util.zip.CRC32;

public final class FolderNode
  implements CloudConstants, Iterable<FileAttribute>
{
  private String path;
  private File dir;
  private boolean dirty;
  /**
   * listed and complete are always set together in this class; a fresh node needs both, and must
   * not be dirty.
   */
  private boolean listed;
  private boolean complete;
  private BlockDB db;
  private int count;
  private String tableName;
  /**
   * Iterator handed out by iterator(); it and iteratingThread stay set until endIterating.
   */
  private Iterator<FileAttribute> activeIterator;
  private volatile Thread iteratingThread;
  /**
   * Monitor that waiting iterator() callers block on and that endIterating notifies.
   */
  private Object iterLock;
  private Class valueClass;

  /**
   * Text before the last slash: "a/b/c" gives "a/b", while "c", "" and null give "".
   */
  public static String parentPath(String sPath)
  {
    int index = sPath == null ? -1 : sPath.lastIndexOf("/");
    String parent;
    if (index < 0)
      parent = "";
    else
      parent = sPath.substring(0, index);
    return parent;
  }

  /**
   * Text after the last slash: "a/b/c" gives "c", "a/" gives "", and null gives "".
   */
  public static String fileName(String sPath) {
    int index = sPath == null ? -1 : sPath.lastIndexOf("/");
    String name;
    if (index < 0)
    {
      if (sPath == null)
        name = "";
      else
        name = sPath;
    }
    else
    {
      name = sPath.substring(index + 1, sPath.length());
    }
    return name;
  }

  private FolderNode() {
  }

  /**
   * Creates a dirty node that must be listed before it counts as fresh.
   */
  public FolderNode(String sPath, Class valueClass, File dir)
    throws BdbException
  {
    this(sPath, valueClass, dir, true);
  }

  /**
   * isDirty false builds a node that is fresh from the start, with no listing needed.
   */
  public FolderNode(String sPath, Class valueClass, File dir, boolean isDirty)
    throws BdbException
  {
    this.path = sPath;
    this.dir = dir;
    this.dirty = isDirty;
    this.listed = (!isDirty);
    this.complete = (!isDirty);
    this.count = 0;
    this.activeIterator = null;
    this.iteratingThread = null;
    this.iterLock = new Object();
    this.valueClass = valueClass;

    // The table name is "cloudcache-", then the CRC32 of the path bytes, then this instance's hash
    // code, so it depends on both the path and the instance.
    CRC32 crc = new CRC32();
    crc.update(sPath.getBytes());
    this.tableName = new StringBuilder().append("cloudcache-").append(crc.getValue()).append(hashCode()).toString();
    this.db = BlockDB.getDefaultBDB(dir, this.tableName, IBptree$SimpleKey.class, this.valueClass, true, true, 5000, 500);
  }

  public final String getPath()
  {
    return this.path;
  }

  public final boolean isEmpty() {
    return this.count <= 0;
  }

  public final void setDirty(boolean isDirty)
  {
    this.dirty = isDirty;
  }

  public final int getCount()
  {
    return this.count;
  }

  public final void setCount(int count)
  {
    this.count = count;
  }

  /**
   * Fresh needs listed as well as complete and not dirty; isComplete ignores listed.
   */
  public final boolean isFresh()
  {
    return (!this.dirty) && (this.complete & this.listed);
  }

  public final boolean isComplete() {
    return (!this.dirty) && (this.complete);
  }

  public final void markListed() {
    this.complete = true;
    this.listed = true;
    this.dirty = false;
  }

  public final FileAttribute getChild(String sName)
    throws BdbException
  {
    return (FileAttribute)this.db.getFirst(new IBptree$SimpleKey(sName));
  }

  /**
   * Each insert is committed at once, and count is then read back from the table size so it
   * follows the table.
   */
  public final void addChild(FileAttribute fAtt)
    throws BdbException
  {
    String sName = fAtt.getName();
    this.db.insert(new IBptree$SimpleKey(sName), fAtt);
    this.db.commit();
    int currentCount = this.db.size();
    this.count = currentCount;
  }

  /**
   * Always returns true; failures surface only as BdbException.
   */
  public final boolean removeChild(FileAttribute fAtt)
    throws BdbException
  {
    String sName = fAtt.getName();
    this.db.delete(new IBptree$SimpleKey(sName));
    this.db.commit();
    int currentCount = this.db.size();
    this.count = currentCount;
    return true;
  }

  public final void commit()
    throws BdbException
  {
    this.db.commit();
  }

  /**
   * Deletes the old table, where a failure is only logged, then opens a table under the same name.
   * The node ends dirty, so it stays unfresh until markListed.
   */
  public final void clear()
    throws BdbException
  {
    try {
      close();
    } catch (BdbException e) {
      if (debugEnabled) {
        System.out.println(new StringBuilder().append("[FolderNode.clear] Failed in closing old BDB file, sTableName: ").append(this.tableName).toString());
        e.printStackTrace();
      }
    }

    this.count = 0;
    this.dirty = true;
    this.listed = true;
    this.complete = true;
    this.db = BlockDB.getDefaultBDB(this.dir, this.tableName, IBptree$SimpleKey.class, this.valueClass, true, true, 5000, 500);
  }

  /**
   * Deletes the node's table rather than only closing it; db stays set.
   */
  public final void close()
    throws BdbException
  {
    if (this.db != null)
      this.db.deleteTable();
  }

  /**
   * Once no other iteration is active, records the caller as owner and returns a new table
   * iterator. The method holds this node's monitor while waiting, so further callers queue on it;
   * endIterating does not take that monitor, so the owner can still release.
   */
  public final synchronized Iterator<FileAttribute> iterator()
  {
    // Only one thread may iterate at a time; wait until the current one calls endIterating()
    if (this.iteratingThread != null) {
      synchronized (this.iterLock) {
        while (this.iteratingThread != null)
          try {
            this.iterLock.wait();
          }
          catch (InterruptedException e) {
            e.printStackTrace();
          }
      }
    }

    synchronized (this.iterLock) {
      this.iteratingThread = Thread.currentThread();
      if (this.activeIterator != null) {
        throw new RuntimeException(new StringBuilder().append("[FolderNode.iterator] unexpected non-null iterator reference, FolderNode: ").append(this.path).toString());
      }
      this.activeIterator = this.db.iterator();
      return this.activeIterator;
    }
  }

  /**
   * Only the owning thread may end the iteration; it clears both slots and wakes threads waiting
   * in iterator().
   */
  public final void endIterating()
  {
    if (this.iteratingThread == null)
      throw new RuntimeException("[FolderNode.endIterating] unexpected null threadIterating!");
    if (this.iteratingThread != Thread.currentThread())
      throw new RuntimeException("[FolderNode.endIterating] unexpected thread to end this Iterating!");
    synchronized (this.iterLock) {
      this.activeIterator = null;
      this.iteratingThread = null;
      this.iterLock.notifyAll();
    }
  }

  /**
   * Object's default string followed by the path.
   */
  public final String toString()
  {
    StringBuilder sb = new StringBuilder();

    sb.append(super.toString()).append(" ").append(this.path);
    return sb.toString();
  }
}
