package com.ixdaria.afc.db.bdb;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.FileTableException;
import java.text.MessageFormat;
import java.util.HashMap;
import com.ixdaria.afc.util.NumberUtil;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import com.ixdaria.afc.util.StringUtil;
import java.util.HashSet;
import java.util.ArrayList;

/**
 * Key-ordered tree of values; keys implement IBptree.IKey and stored entries implement
 * IBptree.IValue.
 */
public interface IBptree
    extends DebugSettings
{
  /**
   * Shared key that compares equal to every key and has no bytes.
   */
  public final static IBptree.IKey NULL_KEY = new NullKey();

  /**
   * Upper bound that leaves a key range open; ranges test for it by identity.
   */
  public final static IBptree.IKey MAX_KEY = NULL_KEY;

  public void reset();

  public void dump(BufferedWriter out);

  /**
   * Walks keys from minKey up to maxKey; includeEqualMax decides whether a key equal to maxKey is
   * included.
   */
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

  /**
   * Value holding several items, each keyed in the map by its toString form, so items with the same
   * string replace each other.
   */
  public abstract static class AbstractValueSet<T extends IBptree.IValue>
      implements IBptree.IValue, DebugSettings
  {
    private HashMap<String, IBptree.IValue> valueMap;
    private IBptree.IKey key;
    private RowID rowID;

    protected AbstractValueSet()
    {
      this(null, new HashMap(), null);
    }

    private AbstractValueSet(RowID theRowID, HashMap vSet, IBptree.IKey theKey)
    {
      this.rowID = theRowID;
      this.valueMap = vSet;
      this.key = theKey;
    }

    public AbstractValueSet(IBptree.AbstractValueSet oValueSet)
    {
      // Copies the map and the key, but items in the map are shared with the source.
      this(new RowID((oValueSet.rowID) == null ? null : oValueSet.rowID), new HashMap(oValueSet.valueMap), (oValueSet.key == null) ? null : ((IBptree.IKey) (oValueSet.key.copy())));
    }

    public abstract T newIValue();

    public HashMap getValue()
    {
      return valueMap;
    }

    public void setValueSet(HashMap vSet)
    {
      this.valueMap = vSet;
    }

    public RowID getRowID()
    {
      return rowID;
    }

    public void setRowID(RowID aRowID)
    {
      this.rowID = aRowID;
    }

    public IBptree.IKey getKey()
    {
      return key;
    }

    public void setKey(IBptree.IKey aKey)
    {
      this.key = aKey;
    }

    /**
     * Writes every item back to back in map iteration order, with no count; parseBytes relies on the
     * given length to find the end.
     */
    public int write(BlockWriter block)
        throws BdbException
    {
      try
      {
        for (Object value : valueMap.values())
        {
          T item = (T) value;
          item.write(block);
        }
        return block.getLength();
      }
      catch (IOException ex)
      {
        throw new BdbException("[IBptree.AbstractValueSet.write] Error=" + ex.getMessage(), ex);
      }
    }

    /**
     * Returns a fresh empty value from newIValue, not a copy of this one.
     */
    public Object copy()
    {
      return newIValue();
    }

    /**
     * Reads items until numOfByteFollowed bytes are used; each item may read to the end of the
     * array, and the offset it returns drives the loop.
     */
    public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
        throws BdbException
    {
      valueMap = new HashMap<String, IBptree.IValue>();
      T item;
      int i;
      for (i = headerOffset; i < headerOffset + numOfByteFollowed;)
      {
        item = newIValue();
        i = item.parseBytes(value, i, value.length - i);
        valueMap.put(item.toString(), item);
      }
      return i;
    }

    public boolean removeValue(IBptree.IValue value)
    {
      // values are keyed by their string form, see addValue
      if (valueMap.remove(value == null ? null : value.toString()) != null)
      {
        return true;
      }
      return false;
    }

    /**
     * True when an item with the same string form was already present and has now been replaced.
     */
    public boolean addValue(IBptree.IValue value)
    {
      if (valueMap.put(value.toString(), value) != null)
      {
        return true;
      }
      return false;
    }

    public boolean containsValue(IBptree.IValue value)
    {
      return valueMap.containsValue(value);
    }

    /**
     * Throws instead of returning false when other is a different type; a null rowID on either side
     * gives false.
     */
    public boolean equals(Object other)
    {
      try
      {
        // lets the handler below compile
        if (false)
        {
          throw (FileTableException) null;
        }
        if (!(other instanceof IBptree.AbstractValueSet))
        {
          throw new RuntimeException("[IBptree.AbstractValueSet.compareTo] other is not of SimpleRow type!");
        }

        IBptree.AbstractValueSet row = (IBptree.AbstractValueSet) other;
        if (this.rowID == null || row.rowID == null)
        {
          return false;
        }
        // A null key here throws NullPointerException.
        if (this.rowID.equals(row.getRowID()) && this.key.equals(row.key) && isContentEqual(other))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      catch (FileTableException ex)
      {
        throw new RuntimeException("[IBptree.AbstractValueSet.equals] Unknow FileTableExpt", ex);
      }
    }

    /**
     * Throws NullPointerException while rowID is null.
     */
    public int hashCode()
    {
      return rowID.hashCode();
    }

    public String toString()
    {
      StringBuffer result = new StringBuffer(1024);
      if (valueMap != null)
      {
        Iterator itr = valueMap.values().iterator();
        while (itr.hasNext())
        {
          if (result.length() != 0)
          {
            result.append(",");
          }
          result.append(itr.next().toString());
        }
      }
      return MessageFormat.format("[IBptree.AbstractValueSet] IKey=''{0}'' RowID=''0x{1}'' Content=''{2}''", key == null ? "null" : key.toString(), rowID == null ? "null" : rowID.toString(), result.toString());
    }

    private boolean isContentEqual(Object other)
    {
      if (!(other instanceof IBptree.AbstractValueSet))
      {
        throw new RuntimeException("[IBptree.AbstractValueSet.isContentEqual] other is not of AbstractValueSet type!");
      }
      IBptree.AbstractValueSet row = (IBptree.AbstractValueSet) other;

      if (this.valueMap == null)
      {
        if (row.valueMap == null)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      if (row.valueMap == null)
      {
        return false;
      }
      if (this.valueMap.size() != row.valueMap.size())
      {
        return false;
      }
      // check the value one by one
      Iterator srcItr = row.valueMap.values().iterator();
      Iterator dstItr = this.valueMap.values().iterator();
      while (dstItr.hasNext())
      {
        if (!dstItr.next().equals(srcItr.next()))
        {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Tree key that can write, read and copy itself and is ordered by compareTo.
   */
  public interface IKey<T extends IBptree.IKey>
      extends Comparable<T>
  {
    public BlockWriter getBytes();

    /**
     * Returns the offset just past the bytes it read.
     */
    public int parseBytes(byte[] block, int offset, int numOfByteFollowed);

    public IBptree.IKey copy();
  }

  /**
   * Tree entry that writes and reads its own bytes and carries its row id and key.
   */
  public interface IValue<T extends IBptree.IKey>
  {
    /**
     * Returns the offset just past the parsed bytes.
     */
    public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
        throws BdbException;

    /**
     * Returns the block length after writing.
     */
    public int write(BlockWriter block)
        throws BdbException;

    public RowID getRowID();

    public void setRowID(RowID id);

    public T getKey();

    public void setKey(T key);

    public Object copy();
  }

  /**
   * Key that holds a 32-bit int, stored as 4 bytes.
   */
  public static class IntegerKey
      implements IBptree.IKey<IBptree.IntegerKey>
  {
    private int value;

    public IntegerKey()
    {
      this(0);
    }

    public IntegerKey(int keyBytes)
    {
      this.value = keyBytes;
    }

    public BlockWriter getBytes()
    {
      byte[] bytes = NumberUtil.intToBytes(this.value, true);

      BlockWriter block = new BlockWriter(bytes, 0, bytes.length);
      block.setLength(bytes.length);
      return block;
    }

    /**
     * Always uses 4 bytes and ignores numOfByteFollowed; for example offset 10 returns 14.
     */
    public int parseBytes(byte[] block, int offset, int numOfByteFollowed)
    {
      this.value = NumberUtil.readInt(block, offset, true);
      return offset + 4;
    }


    public int getValue()
    {
      return this.value;
    }


    public IBptree.IntegerKey copy()
    {
      return new IBptree.IntegerKey(value);
    }

    /**
     * A null key sorts first, so any key compares greater than null.
     */
    public int compareTo(IBptree.IntegerKey key)
    {
      // bigger is -1, more little is 1
      if (key == null)
      {
        return +1;
      }
      if (this.value < key.value)
      {
        return -1;
      }
      else if (this.value > key.value)
      {
        return 1;
      }
      return 0;
    }

    /**
     * Any other type gives false through the ClassCastException; null compares as greater, so it
     * also gives false.
     */
    public boolean equals(Object other)
    {
      try
      {
        if (this.compareTo((IBptree.IntegerKey) other) == 0)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      catch (ClassCastException ex)
      {
        return false;
      }
    }

    public int hashCode()
    {
      return value;
    }
  }

  /**
   * Key that holds a 64-bit long, written as 8 bytes by getBytes.
   */
  public static class LongKey
      implements IBptree.IKey<IBptree.LongKey>
  {
    private long value;

    public LongKey()
    {
      this(0);
    }

    public LongKey(long i)
    {
      this.value = i;
    }

    public BlockWriter getBytes()
    {
      byte[] bytes = NumberUtil.longToBytes(this.value, true);

      BlockWriter block = new BlockWriter(bytes, 0, bytes.length);
      block.setLength(bytes.length);
      return block;
    }

    /**
     * Reads the 8 bytes written by getBytes; for example offset 0 returns 8.
     */
    public int parseBytes(byte[] block, int offset, int numOfByteFollowed)
    {
      this.value = NumberUtil.readLong(block, offset, true);
      return offset + 8;
    }

    public long getValue()
    {
      return this.value;
    }

    public IBptree.LongKey copy()
    {
      return new IBptree.LongKey(value);
    }

    /**
     * Null sorts first; compares full long values, not the truncated hash.
     */
    public int compareTo(IBptree.LongKey key)
    {
      // bigger is -1, more little is 1
      if (key == null)
      {
        return +1;
      }
      if (this.value < key.value)
      {
        return -1;
      }
      else if (this.value > key.value)
      {
        return 1;
      }
      return 0;
    }

    public boolean equals(Object other)
    {
      try
      {
        if (this.compareTo((IBptree.LongKey) other) == 0)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      catch (ClassCastException ex)
      {
        return false;
      }
    }

    public int hashCode()
    {
      // Keeps only the low 32 bits, so keys that differ only in their high bits share a hash.
      return (int) value;
    }
  }

  /**
   * Key that holds text and is stored as UTF-8 bytes with no length prefix.
   */
  public static class SimpleKey<T extends IBptree.SimpleKey>
      implements IBptree.IKey<T>, DebugSettings
  {
    private String keyText;

    public SimpleKey()
    {
    }

    public SimpleKey(IBptree.SimpleKey oKey)
    {
      keyText = oKey.keyText;
    }

    public SimpleKey(String keyText)
    {
      this.keyText = keyText;
    }

    public void setKey(String keyText)
    {
      this.keyText = keyText;
    }

    public String getKey()
    {
      return keyText;
    }

    public BlockWriter getBytes()
    {
      try
      {
        byte[] bytes = keyText.getBytes("UTF8");

        BlockWriter block = new BlockWriter(bytes, 0, bytes.length);
        block.setLength(bytes.length);
        return block;
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new RuntimeException("[IBptree.SimpleKey.getBytes] UnsupportedEncodingException=" + ex.getMessage());
      }
    }

    /**
     * Takes exactly numOfByteFollowed bytes as the whole key, so the caller must know the length.
     */
    public int parseBytes(byte[] block, int offset, int numOfByteFollowed)
    {
      try
      {
        keyText = new String(block, offset, numOfByteFollowed, "UTF8");
        return offset + numOfByteFollowed;
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new RuntimeException("[IBptree.SimpleKey.parseBytes] UnsupportedEncodingException=" + ex.getMessage());
      }
    }

    /**
     * Any type that is not a SimpleKey gives false through the ClassCastException.
     */
    public boolean equals(Object other)
    {
      try
      {
        // throw exception if miss same class type
        if (this.compareTo((T) (IBptree.SimpleKey) other) == 0)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      catch (ClassCastException ex)
      {
        return false;
      }
    }

    /**
     * A null text sorts before any text; two null texts are equal. A null argument throws
     * NullPointerException.
     */
    public int compareTo(T key)
    {
      IBptree.SimpleKey anotherKey = (IBptree.SimpleKey) key;
      if (this.keyText == null)
      {
        if (anotherKey.keyText == null)
        {
          return 0;
        }
        else
        {
          return -1;
        }
      }
      else if (anotherKey.keyText == null)
      {
        return 1;
      }
      else
      {
        return this.keyText.compareTo(anotherKey.keyText);
      }
    }

    public IBptree.SimpleKey copy()
    {
      return new IBptree.SimpleKey(keyText);
    }

    /**
     * Throws NullPointerException when keyText is null, even though compareTo accepts null text.
     */
    public int hashCode()
    {
      return keyText.hashCode();
    }

    public String toString()
    {
      return "[IBptree.SimpleKey] Key='" + keyText + "'";
    }
  }

  /**
   * Value holding raw bytes, written with no length prefix.
   */
  public static class SimpleValue<T extends IBptree.IKey>
      implements IBptree.IValue<T>, DebugSettings
  {
    private T key;
    private RowID rowID;
    protected byte[] bytes;

    public SimpleValue()
    {
    }

    public SimpleValue(IBptree.SimpleValue oRow)
    {
      // Copies the bytes and the key, but new RowID is handed the source rowID as it stands.
      this(new RowID(oRow.rowID), oRow.bytes, (T) ((oRow.key == null) ? null : oRow.key.copy()));
    }

    public SimpleValue(String data)
    {
      try
      {
        if (data == null)
        {
          bytes = null;
        }
        else
        {
          bytes = data.getBytes("UTF8");
        }
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new RuntimeException("[IBptree.SimpleRow.init] UnsupportedEncodingException=" + ex.getMessage());
      }
    }

    public SimpleValue(byte[] data)
    {
      this(null, data, null);
    }

    /**
     * Takes a copy of the given bytes so later changes to the caller's array do not reach this
     * value.
     */
    private SimpleValue(RowID theRowID, byte[] theBytes, T theKey)
    {
      this.rowID = theRowID;
      this.key = theKey;

      if (theBytes == null)
      {
        bytes = null;
      }
      else
      {
        bytes = new byte[theBytes.length];
        System.arraycopy(theBytes, 0, bytes, 0, theBytes.length);
      }
    }

    public String getStringValue()
    {
      try
      {
        return new String(bytes, "UTF8");
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new RuntimeException("[IBptree.SimpleValue.getStringValue] Unexpected UnsupportedEncodingException", ex);
      }
    }

    public byte[] getValue()
    {
      return bytes;
    }

    /**
     * Keeps the caller's array as it is, without copying.
     */
    public void setValue(byte[] data)
    {
      this.bytes = data;
    }

    public RowID getRowID()
    {
      return rowID;
    }

    public void setRowID(RowID rowID)
    {
      this.rowID = rowID;
    }

    public T getKey()
    {
      return key;
    }

    public void setKey(T key)
    {
      this.key = key;
    }

    /**
     * Writes the bytes with no length, so the reader must be given the exact size.
     */
    public int write(BlockWriter headerBlock)
        throws BdbException
    {
      headerBlock.writeBytes(bytes);
      return headerBlock.getLength();
    }

    public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
        throws BdbException
    {
      // Copies exactly numOfByteFollowed bytes; for example offset 4 with 6 bytes returns 10.
      bytes = new byte[numOfByteFollowed];
      System.arraycopy(value, headerOffset, bytes, 0, numOfByteFollowed);
      return headerOffset + numOfByteFollowed;
    }

    /**
     * Throws for any other type; a null rowID on either side gives false; a null key on this side
     * throws.
     */
    public boolean equals(Object other)
    {
      // throw exception if miss same class type
      if (!(other instanceof IBptree.SimpleValue))
      {
        throw new RuntimeException("[IBptree.SimpleValue.compareTo] other is not of SimpleRow type!");
      }

      IBptree.SimpleValue row = (IBptree.SimpleValue) other;
      if (this.rowID == null || row.rowID == null)
      {
        return false;
      }
      if (this.rowID.equals(row.getRowID()) && this.key.equals(row.key) && Arrays.equals(this.bytes, row.bytes))
      {
        return true;
      }
      else
      {
        return false;
      }
    }

    public int hashCode()
    {
      // Returns -1 for a value with no row id, which matches the case where equals is always false.
      if (rowID == null)
      {
        return -1;
      }
      return rowID.hashCode();
    }

    public String toString()
    {
      try
      {
        return MessageFormat.format("[IBptree.SimpleValue] IKey=''{0}'' RowID=''{1}'' Content=''{2}''", key == null ? "null" : key.toString(), rowID == null ? "null" : rowID.toString(), bytes == null ? "null" : new String(bytes, "UTF8"));
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new RuntimeException("[IBptree.SimpleValue.toString] UnsupportedEncodingException=" + ex.getMessage());
      }
    }

    public Object clone()
    {
      return copy();
    }

    public Object copy()
    {
      return new IBptree.SimpleValue(this);
    }
  }

  /**
   * Value holding a set of strings; write gives no count, so parseBytes reads strings until the
   * given length is used.
   */
  public static class SimpleValueSet<T extends IBptree.IKey>
      implements IBptree.IValue<T>, DebugSettings
  {
    private T key;
    private RowID rowID;

    protected HashSet<String> valueSet;

    public SimpleValueSet()
    {
      this.valueSet = new HashSet(16);
    }

    public SimpleValueSet(IBptree.SimpleValueSet oValueSet)
    {
      // Copies the set and the key so the copy can change them on its own.
      this(new RowID(oValueSet.rowID), new HashSet(oValueSet.valueSet), (T) ((oValueSet.key == null) ? null : oValueSet.key.copy()));
    }

    private SimpleValueSet(RowID theRowID, HashSet<String> theValueSet, T theKey)
    {
      this.rowID = theRowID;
      this.key = theKey;
      this.valueSet = theValueSet;
    }

    public HashSet getValueSet()
    {
      return valueSet;
    }

    public void setValueSet(HashSet<String> valueSet)
    {
      this.valueSet = valueSet;
    }

    public RowID getRowID()
    {
      return rowID;
    }

    public void setRowID(RowID rowID)
    {
      this.rowID = rowID;
    }

    public T getKey()
    {
      return key;
    }

    public void setKey(T key)
    {
      this.key = key;
    }

    public int write(BlockWriter headerBlock)
        throws BdbException
    {
      Iterator it = valueSet.iterator();

      while (it.hasNext())
      {
        // Strings come out in HashSet order, so the stored order of the same set can differ between
        // writes.
        String value = it.next().toString();
        headerBlock.writeString(value);
      }
      return headerBlock.getLength();
    }

    public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
        throws BdbException
    {
      try
      {
        // lets the handler below compile
        if (false)
        {
          throw (UnsupportedEncodingException) null;
        }
        valueSet = new HashSet(16);
        int i;
        // Each readString call returns the next offset; the loop ends once the offset reaches
        // headerOffset plus numOfByteFollowed.
        for (i = headerOffset; i < headerOffset + numOfByteFollowed;)
        {
          StringBuffer str = new StringBuffer(256);
          i = StringUtil.readString(value, i, true, "UTF8", str);
          valueSet.add(str.toString());
        }
        return i;
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new BdbException("[IBptree.SimpleValueSet.parseBytes] UnsupportedEncodingException", ex);
      }
    }

    public boolean removeValue(String value)
    {
      return valueSet.remove(value);
    }

    /**
     * False when the string was already present, since the set keeps one copy.
     */
    public boolean addValue(String value)
    {
      return valueSet.add(value);
    }

    public boolean containsValue(String value)
    {
      return valueSet.contains(value);
    }

    /**
     * Throws for any other type; a null rowID on either side gives false.
     */
    public boolean equals(Object other)
    {
      try
      {
        // lets the handler below compile
        if (false)
        {
          throw (FileTableException) null;
        }
        if (!(other instanceof IBptree.SimpleValueSet))
        {
          throw new RuntimeException("[IBptree.SimpleValueSet.compareTo] other is not of SimpleRow type!");
        }

        IBptree.SimpleValueSet row = (IBptree.SimpleValueSet) other;
        if (this.rowID == null || row.rowID == null)
        {
          return false;
        }
        if (this.rowID.equals(row.getRowID()) && this.key.equals(row.key) && isContentEqual(other))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      catch (FileTableException ex)
      {
        throw new RuntimeException("[IBptree.SimpleValueSet.equals] Unknow FileTableExpt", ex);
      }
    }

    /**
     * Throws NullPointerException while rowID is null.
     */
    public int hashCode()
    {
      return rowID.hashCode();
    }

    public String toString()
    {
      StringBuffer result = new StringBuffer(1024);
      if (valueSet != null)
      {
        Iterator itr = valueSet.iterator();
        while (itr.hasNext())
        {
          if (result.length() != 0)
          {
            result.append(",");
          }
          result.append(itr.next().toString());
        }
      }
      return MessageFormat.format("[IBptree.SimpleValueSet] IKey=''{0}'' RowID=''0x{1}'' Content=''{2}''", key == null ? "null" : key.toString(), rowID == null ? "null" : rowID.toString(), result.toString());
    }

    public Object clone()
    {
      return copy();
    }

    public Object copy()
    {
      return new IBptree.SimpleValueSet(this);
    }

    private boolean isContentEqual(Object other)
    {
      if (!(other instanceof IBptree.SimpleValueSet))
      {
        throw new RuntimeException("[IBptree.SimpleValueSet.isContentEqual] other is not of SimpleValueSet type!");
      }
      IBptree.SimpleValueSet row = (IBptree.SimpleValueSet) other;

      if (this.valueSet == null)
      {
        if (row.valueSet == null)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      if (row.valueSet == null)
      {
        return false;
      }
      if (this.valueSet.size() != row.valueSet.size())
      {
        return false;
      }
      // check the value one by one
      Iterator thisItr = this.valueSet.iterator();
      Iterator rowItr = row.valueSet.iterator();

      while (thisItr.hasNext())
      {
        if (!thisItr.next().equals(rowItr.next()))
        {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Ordered list of strings, stored as a 4-byte count and then each string.
   */
  public static class SimpleValues<T extends IBptree.IKey>
      implements IBptree.IValue<T>, DebugSettings
  {
    private T key;

    private RowID rowID;

    protected ArrayList<String> values;

    public SimpleValues()
    {
      this(null, null, null);
    }

    public SimpleValues(IBptree.SimpleValues oValues)
    {
      // The list is copied by the private constructor, and the key is copied there again.
      this(new RowID(oValues.rowID), oValues.values, (oValues.key == null) ? null : oValues.key.copy());
    }

    private SimpleValues(RowID theRowID, ArrayList<String> theValues, IBptree.IKey theKey)
    {
      this.rowID = theRowID;
      // keep a copy of the given list instead of sharing it
      if (theValues == null)
      {
        values = new ArrayList(16);
      }
      else
      {
        values = new ArrayList(theValues);
      }
      if (theKey != null)
      {
        // Stores a copy of the key, so the caller's key is never shared.
        this.key = ((T) theKey.copy());
      }
    }

    public ArrayList<String> getValues()
    {
      return this.values;
    }

    public void setValues(ArrayList<String> values)
    {
      this.values = values;
    }


    public RowID getRowID()
    {
      return rowID;
    }

    public void setRowID(RowID rowID)
    {
      this.rowID = rowID;
    }

    public T getKey()
    {
      return this.key;
    }

    public void setKey(T key)
    {
      this.key = key;
    }

    /**
     * Count first, so parseBytes knows how many strings to read; for example ["a","b"] writes 2 and
     * then two strings.
     */
    public int write(BlockWriter headerBlock)
    {
      headerBlock.writeInt(values.size());
      for (String item : values)
      {
        headerBlock.writeString(item);
      }
      return headerBlock.getLength();
    }

    public int parseBytes(byte[] value, int headerOffset, int numOfByteFollowed)
        throws BdbException
    {
      // Reads the item count; the loop goes by this count, not by numOfByteFollowed.
      int i = NumberUtil.readInt(value, headerOffset, true);
      headerOffset += 4;
      // The list's starting capacity is the offset here, not the count; it affects only the first
      // allocation size.
      this.values = new ArrayList(headerOffset);

      try
      {
        // lets the handler below compile
        if (false)
        {
          throw (UnsupportedEncodingException) null;
        }
        // One buffer is shared by every readString call across the loop.
        StringBuffer str = new StringBuffer(256);
        for (int j = 0; j < i; j++)
        {
          headerOffset = com.ixdaria.afc.util.StringUtil.readString(value, headerOffset, true, "UTF8", str);
          this.values.add(str.toString());
        }

        return headerOffset;
      }
      catch (UnsupportedEncodingException ex)
      {
        throw new BdbException("[IBptree.SimpleValues.parseBytes] UnsupportedEncodingException", ex);
      }
    }

    public boolean equals(Object other)
    {
      try
      {
        // lets the handler below compile
        if (false)
        {
          throw (FileTableException) null;
        }
        if (!(other instanceof IBptree.SimpleValues))
        {
          throw new RuntimeException("[IBptree.SimpleValues.compareTo] other is not of SimpleRow type!");
        }

        IBptree.SimpleValues row = (IBptree.SimpleValues) other;
        if (this.rowID == null || row.rowID == null)
        {
          return false;
        }
        // A null key on this side throws NullPointerException.
        if (this.rowID.equals(row.getRowID()) && this.key.equals(row.key) && isContentEqual(other))
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      catch (FileTableException ex)
      {
        throw new RuntimeException("[IBptree.SimpleValues.equals] Unknown FileTableExpt", ex);
      }
    }

    public int hashCode()
    {
      return rowID.hashCode();
    }

    public String toString()
    {
      StringBuffer result = new StringBuffer(1024);
      if (values != null)
      {
        Iterator itr = values.iterator();
        while (itr.hasNext())
        {
          if (result.length() != 0)
          {
            result.append(",");
          }
          result.append(itr.next().toString());
        }
      }
      return MessageFormat.format("[IBptree.SimpleValues] IKey=''{0}'' RowID=''0x{1}'' Content=''{2}''", key == null ? "null" : key.toString(), rowID == null ? "null" : rowID.toString(), result.toString());
    }

    public IBptree.SimpleValues clone()
    {
      return copy();
    }

    public IBptree.SimpleValues copy()
    {
      return new IBptree.SimpleValues(this);
    }

    private boolean isContentEqual(Object other)
    {
      if (!(other instanceof IBptree.SimpleValues))
      {
        throw new RuntimeException("[IBptree.SimpleValues.isContentEqual] other is not of SimpleValues type!");
      }
      IBptree.SimpleValues row = (IBptree.SimpleValues) other;

      if (this.values == null)
      {
        if (row.values == null)
        {
          return true;
        }
        else
        {
          return false;
        }
      }
      if (row.values == null)
      {
        return false;
      }
      if (this.values.size() != row.values.size())
      {
        return false;
      }
      // check the value one by one
      for (int i = 0; i < this.values.size(); i++)
      {
        String thisItem = (String) this.values.get(i);
        if (!thisItem.equals((String) row.values.get(i)))
        {
          return false;
        }
      }
      return true;
    }
  }
}
