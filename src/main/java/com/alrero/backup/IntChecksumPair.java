/*
 * ChecksumPair with a 32-bit key, plus its stream form: int key, checksum, long position, int
 * flags, which is 32 bytes for a 16-byte checksum. readFrom reads the same order back.
 */
package com.alrero.backup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class IntChecksumPair extends ChecksumPair
{
  private int miKey;
  
  public IntChecksumPair()
  {
    super();
  }
    
  public IntChecksumPair(int piKey, byte[] paChecksum, long plPosition, int piFlags)
  {
    super(paChecksum, plPosition, piFlags);    
    miKey = piKey;
  } 
  
  /**
   * Returns a new empty pair of this type, not one that holds this pair's values.
   */
  public final ByteRecord copy()
  {
    return new IntChecksumPair();
  }
  
  public final long getKey()
  {
    return miKey;
  }
  
  /**
   * Keeps only the low 32 bits, so 0x100000005L is stored as 5.
   */
  public final void setKey(long plKey)
  {
    miKey = (int) plKey;
  }
  
  public final void writeTo(DataOutputStream pOutput)
    throws IOException
  {
    pOutput.writeInt(miKey);
    pOutput.write(getChecksum());
    pOutput.writeLong(getPosition());
    pOutput.writeInt(getFlags());
  }
  
  public static ChecksumPair readFrom(DataInputStream pInput)
  {
    try
    {
      int iKey = pInput.readInt();
      byte[] aChecksum = new byte[16];
      pInput.readFully(aChecksum);
      long lPosition = pInput.readLong();
      int iFlags = (int) pInput.readInt();
      
      return new IntChecksumPair(iKey, aChecksum, lPosition, iFlags);
    }
    catch(Throwable e)
    {
      // pass I/O errors, EOFException included, on to the caller unchanged
      throw rethrow(e);
    }
  }

  /**
   * Throws any Throwable without wrapping it. The declared return type lets callers write throw
   * rethrow(e), which the compiler accepts as ending the method.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable pThrown)
    throws T
  {
    throw (T) pThrown;
  }
}
