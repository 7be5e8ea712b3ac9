/*
 * Base for checksum records that pair a key with a 16-byte checksum, a position and flags.
 * Subclasses choose an int or long key and write their own stream form. The base gives a 32-byte
 * array form through readFrom and writeTo, an order through COMPARATOR that equals also uses, and
 * key matching between int and long keys. MIN_PAIR is the header record DigestingInputStream
 * writes before any block pairs.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.ani.util.UtilException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;

public abstract class ChecksumPair implements ByteRecord, Serializable
{
  /**
   * Every byte is Byte.MIN_VALUE, the lowest value the signed byte comparison in COMPARATOR can
   * meet.
   */
  public static final byte[] MIN_CHECKSUM = new byte[] {Byte.MIN_VALUE, Byte.MIN_VALUE,
                                                        Byte.MIN_VALUE, Byte.MIN_VALUE,
                                                        Byte.MIN_VALUE, Byte.MIN_VALUE,
                                                        Byte.MIN_VALUE, Byte.MIN_VALUE,
                                                        Byte.MIN_VALUE, Byte.MIN_VALUE,
                                                        Byte.MIN_VALUE, Byte.MIN_VALUE,
                                                        Byte.MIN_VALUE, Byte.MIN_VALUE,
                                                        Byte.MIN_VALUE, Byte.MIN_VALUE};
  
  public static final int CHECKSUM_LENGTH = MIN_CHECKSUM.length;
  
  public static final ChecksumPair MIN_PAIR = new IntChecksumPair(0, MIN_CHECKSUM, -1, -1);
  
  
  byte[] maChecksum;
  private long mlPosition;
  int miFlags;
  

  public ChecksumPair()
  {
    this(new byte[16], 0, 0);
  }
  
  public ChecksumPair(byte[] paChecksum, long plPosition, int piFlags)
  {
    maChecksum = paChecksum;
    mlPosition = plPosition;
    miFlags = piFlags;
  }
  
  /**
   * Layout at piOffset: an 8-byte key passed to setKey, then maChecksum.length checksum bytes
   * copied into the existing array, then 7 position bytes, then 1 flags byte; that is 32 bytes for
   * a 16-byte checksum.
   */
  public final void readFrom(byte[] paBytes, int piOffset)
  {
    setKey(NumberUtil.readLong(paBytes, piOffset, false));
    
    piOffset += 8;

    System.arraycopy(paBytes, piOffset, maChecksum, 0, maChecksum.length);
    piOffset += maChecksum.length;

    // The 7 stored bytes fill the first 7 bytes of an 8-byte buffer, the same 7 bytes that writeTo
    // takes from what NumberUtil.writeLong produces.
    byte[] aBuff = new byte[8];
    System.arraycopy(paBytes, piOffset, aBuff, 0, 7);
    mlPosition = NumberUtil.readLong(aBuff, 0, false);
    piOffset += 7;

    // A stored byte b becomes 1<<b, so 3 gives 8. A negative byte, such as the 0xff that writeTo
    // stores on UtilException ((byte)0xff is -1), gives -1.
    if (paBytes[piOffset] < 0)
      miFlags = -1;
    else
      miFlags = 1<<paBytes[piOffset];
  }
  
  public final void writeTo(byte[] paBytes, int piOffset)
  {    
    // The offset after the key comes from the value writeLong returns, while readFrom steps a
    // fixed 8.
    piOffset = NumberUtil.writeLong(getKey(), paBytes, piOffset, false);
    
    System.arraycopy(maChecksum, 0, paBytes, piOffset, maChecksum.length);
    piOffset += maChecksum.length;

    byte[] aBuff = new byte[8];
    NumberUtil.writeLong(mlPosition, aBuff, 0, false);
    System.arraycopy(aBuff, 0, paBytes, piOffset, 7);

    piOffset += 7;
    try
    {
      paBytes[piOffset] = (byte)NumberUtil.getBitSize(miFlags, false);
    }
    catch(UtilException e)
    {
      paBytes[piOffset] = (byte)0xff;
    }
  }
  
  public final int size()
  {
    return 5;
  }
  
  public abstract long getKey();
  
  public abstract void setKey(long key);
  
  public abstract void writeTo(DataOutputStream pOutput)
    throws IOException;
  
  public final byte[] getChecksum()
  {
    return maChecksum;
  }
  
  public final void setChecksum(byte[] paChecksum)
  {
    maChecksum = paChecksum;
  }
  
  public final long getPosition()
  {
    return mlPosition;
  }
  
  public final int getFlags()
  {
    return miFlags;
  }
  
  public final void setFlags(int pFlags)
  {
    miFlags = pFlags;
  }
  
  /**
   * Low 32 bits of the key. This stays in step with equals when an int key meets a long key, since
   * COMPARATOR then compares those same bits.
   */
  public final int hashCode()
  {
    return (int) getKey();
  }
  
  /**
   * other must be a non-null ChecksumPair, or COMPARATOR throws RuntimeException.
   */
  public final boolean equals(Object other)
  {
    if (COMPARATOR.compare(this, other)==0) return true;
    return false;
  }
  
  /**
   * Int against long compares only the low 32 bits: int key -1 matches long key 4294967295,
   * because both cast to -1. Any other pairing compares the full long.
   */
  public final boolean sameKey(ChecksumPair pChecksum)
  {
    boolean bIntMatch = (this instanceof IntChecksumPair)&&(pChecksum instanceof LongChecksumPair);
    bIntMatch = bIntMatch || ((this instanceof LongChecksumPair)&&(pChecksum instanceof IntChecksumPair));
    
    if (bIntMatch)
    {
      if ( ((int)getKey()) == ((int)pChecksum.getKey()))
      {
        return true;
      }
      
      return false;
    }
    else
    {      
      if (getKey() == pChecksum.getKey()) 
      {
        return true;
      }
      
      return false;
    }
  }
  
  /**
   * Orders by key, then by checksum bytes as signed values, then by flags. The key is compared as
   * an int when one side is IntChecksumPair and the other is LongChecksumPair. Keys that are equal
   * as longs go straight to the checksum. The loop runs over c1's checksum length, so c2's
   * checksum must be at least as long.
   */
  public static final Comparator COMPARATOR = new Comparator()
  {
    public final int compare(Object pO1, Object pO2) 
    {
      if (pO1==null) throw new RuntimeException("[ChecksumPair.COMPARATOR.compare] o1 cannot be null");
      if (pO2==null) throw new RuntimeException("[ChecksumPair.COMPARATOR.compare] o2 cannot be null");
      if (!(pO1 instanceof ChecksumPair)) throw new RuntimeException("[ChecksumPair.COMPARATOR.compare] o1 is not an instance of ChecksumPair");
      if (!(pO2 instanceof ChecksumPair)) throw new RuntimeException("[ChecksumPair.COMPARATOR.compare] o2 is not an instance of ChecksumPair");
      
      ChecksumPair c1 = (ChecksumPair)pO1;
      ChecksumPair c2 = (ChecksumPair)pO2;
            
      long l1 = c1.getKey();
      long l2 = c2.getKey();
      
      if (l1 != l2)
      {
        boolean bIntMatch = (c1 instanceof IntChecksumPair)&&(c2 instanceof LongChecksumPair);
        bIntMatch = bIntMatch || ((c1 instanceof LongChecksumPair)&&(c2 instanceof IntChecksumPair));
        
        if (bIntMatch)
        {
          int l3 = (int) l1;
          int l4 = (int) l2;
          
          if (l3<l4) return -1;
          if (l3>l4) return 1;
        }
        else
        {
          if (l1<l2) return -1;
          if (l1>l2) return 1;
        }
      }
      
      for (int i=0; i<c1.maChecksum.length; i++)
        if (c1.maChecksum[i] < c2.maChecksum[i]) return -1;
        else if (c1.maChecksum[i] > c2.maChecksum[i]) return 1; 
      
      if (c1.miFlags < c2.miFlags) return -1;
      if (c1.miFlags > c2.miFlags) return 1;
      
      return 0;
    }
  };  
}
