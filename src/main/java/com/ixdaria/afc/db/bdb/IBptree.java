package com.ixdaria.afc.db.bdb;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Key-ordered tree of values; keys implement IBptree$IKey and stored entries implement
 * IBptree$IValue.
 */
public interface IBptree
    extends DebugSettings
{
  /**
   * Shared key that compares equal to every key and has no bytes.
   */
  public final static IBptree$IKey NULL_KEY = new NullKey();

  public void reset();

  public void dump(BufferedWriter out);

  /**
   * Walks keys from minKey up to maxKey; includeEqualMax decides whether a key equal to maxKey is
   * included.
   */
  public Iterator iterate(IBptree$IKey minKey, IBptree$IKey maxKey, boolean includeEqualMax);

  public TreeValueNode find(IBptree$IKey key);

  public TreeValueNode findFrom(long offset, IBptree$IKey key);

  public void insert(IBptree$IKey key, IBptree$IValue value);

  public void addValue(IBptree$IValue value);

  public void removeValue(IBptree$IValue value);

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
}
