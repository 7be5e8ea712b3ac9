/*
 * Contract for a B+ tree index: finding, inserting, iterating over key ranges and removing
 * entries, plus calls to open, flush, save and close it. Keys implement IKey, which adds byte
 * encoding and copying to Comparable ordering. Values implement IValue, which carries its own row
 * id and key and reads and writes itself through byte arrays and BlockWriter.
 */
package com.ixdaria.afc.db.bdb;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import com.alrero.backup.BlockWriter;

public interface IBptree
    extends DebugSettings
{
  /**
   * One static final instance, so callers can recognise it with ==.
   */
  public final static IBptree.IKey NULL_KEY = new NullKey();

  /**
   * Upper bound that leaves a key range open; ranges test for it by identity.
   */
  public final static IBptree.IKey MAX_KEY = NULL_KEY;

  public void reset();

  public void dump(BufferedWriter out);

  public Iterator iterate(IBptree.IKey minKey, IBptree.IKey maxKey, boolean includeEqualMax);

  public TreeValueNode find(IBptree.IKey key);

  public TreeValueNode findFrom(long offset, IBptree.IKey key);

  public void insert(IBptree.IKey key, IBptree.IValue value);

  public void addValue(IBptree.IValue value);

  public void removeValue(IBptree.IValue value);

  public void open();

  public void close();

  public void setAutoCommit(boolean isEnable);

  public void flush();

  public void save()
      throws IOException;

  public InputStream openStream(boolean convertRelative);

  public boolean isEmpty();

  public int count();

  public void removeAt(long baseOffsetPosition);

  public interface IKey<T extends IBptree.IKey>
      extends Comparable<T>
  {
    /**
     * The shown keys with content return a block whose length is the encoded size.
     */
    public BlockWriter getBytes();

    /**
     * The fixed-size keys ignore numOfByteFollowed and read their own width, while the text key
     * uses exactly that many bytes; each returns the offset after what it read.
     */
    public int parseBytes(byte[] block, int offset, int numOfByteFollowed);

    public IBptree.IKey copy();
  }

  public interface IValue<T extends IBptree.IKey>
  {
    /**
     * The shown implementations return the offset after the bytes they read.
     */
    public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
        throws BdbException;

    /**
     * The shown implementations return the block's length after writing.
     */
    public int write(BlockWriter block)
        throws BdbException;

    public RowID getRowID();

    public void setRowID(RowID id);

    public T getKey();

    public void setKey(T key);

    public Object copy();
  }
}
