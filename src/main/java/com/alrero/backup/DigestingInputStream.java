/*
 * Passes reads through from the wrapped stream while cutting the bytes read into blocks of piBlock
 * bytes. For each finished block it writes a LongChecksumPair to the digest output, holding the
 * chunker's value as key, the block's MD5 digest, the block's start position and its length as
 * flags. The first read writes ChecksumPair.MIN_PAIR as a header, and end of stream writes a pair
 * for any trailing partial block. Bytes reach the digests only through read(byte[], int, int),
 * which the other read methods call.
 */
package com.alrero.backup;

import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestingInputStream extends FilterInputStream
{
  private RollingChunker moCrdr;
  /**
   * True until the header has been written.
   */
  private boolean bHeaderProcessed = true;
  private DataOutputStream moOutput;
  private int miReadBlock;
  private int miRemain;
  private long mlPosition;
  private MessageDigest md5;
  private SoftDigest softDigest;
  
  private DigestingInputStream(InputStream pInput, DataOutputStream pDigestFile, int piReadBlock, int piBlock, long plPosition, RollingChunker pCrdr)
  {
    super(pInput);
    moOutput = pDigestFile;
    miReadBlock = piReadBlock;
    miRemain = piBlock;
    mlPosition = 0;
    moCrdr = pCrdr;
    try
    {
        // SoftDigest is used only when the platform has no MD5, so every digest step below checks
        // md5 first.
        md5 = MessageDigest.getInstance("MD5");
    }
    catch(NoSuchAlgorithmException e)
    {
        softDigest = new SoftDigest();
    }
  }
  
  public DigestingInputStream(InputStream pInput, DataOutputStream pDigestFile, int piBlock)
  {
    this(pInput, pDigestFile, piBlock, piBlock, 0, new FixedChunker(piBlock));
  }
  
  public final int read (byte[] paBytes, int piOffset, int piLength) throws IOException
  {
    int iReadCount = super.read(paBytes, piOffset, piLength);
    
    if (bHeaderProcessed && moOutput != null)
    {
      ChecksumPair.MIN_PAIR.writeTo(moOutput);
      bHeaderProcessed = false;
    }
    
    if (moOutput == null) return iReadCount;
    
    if (iReadCount == -1) 
    {
      // miRemain still equal to the block size means no bytes are pending, so an empty input
      // yields only the header.
      if (miReadBlock == miRemain) return -1;

      long lCheckSum = moCrdr.getValue();
      byte[] aChecksum = new byte[ChecksumPair.CHECKSUM_LENGTH];
      
      if (md5!=null)
      {
          aChecksum = md5.digest();
      }
      else
      {
          softDigest.digest(aChecksum, 0);
      }
      // Flags hold the trailing block's length. With 4096-byte blocks and 1000 bytes read since
      // the last full block, miRemain is 3096 and flags is 1000.
      ChecksumPair mChecksumPair = new LongChecksumPair(lCheckSum, aChecksum, mlPosition, miReadBlock-miRemain);
      mChecksumPair.writeTo(moOutput); 
      // Resetting miRemain keeps a second -1 read from writing the same pair again.
      miRemain = miReadBlock;
      
      return -1;
    }
    
    int iIdx = piOffset;
    int iLen = iReadCount;
    while (iLen>0)
    {
      // One read can close several blocks. With 100 bytes left in the current block and 5000 bytes
      // read, two blocks close and the last 804 bytes start the next one, leaving miRemain at
      // 3292.
      if (miRemain<=iLen)
      {
          if (md5!=null)
          {
              md5.update(paBytes, iIdx, miRemain);
          }
          else
          {
              softDigest.update(paBytes, iIdx, miRemain);
          }
          
          moCrdr.update (paBytes, iIdx, miRemain);          
          long lCheckSum = moCrdr.getValue();
          moCrdr.reset();
          
          byte[] aChecksum = new byte[ChecksumPair.CHECKSUM_LENGTH];
          if (md5!=null)
          {
              aChecksum = md5.digest();
              md5.reset();
          }
          else
          {
              softDigest.digest(aChecksum, 0);
              softDigest.reset();
          }
          ChecksumPair mChecksumPair = new LongChecksumPair(lCheckSum, aChecksum, mlPosition, miReadBlock);
          mChecksumPair.writeTo(moOutput);

          mlPosition = mlPosition + miReadBlock;
          iIdx = iIdx + miRemain;
          iLen = iLen - miRemain;
          miRemain = miReadBlock;
      }
      else
      {
          if (md5!=null)
          {
              md5.update(paBytes, iIdx, iLen);
          }
          else
          {
              softDigest.update(paBytes, iIdx, iLen);
          }
          moCrdr.update (paBytes, iIdx, iLen);

          miRemain = miRemain - iLen;
          iLen = 0;
      }
    }
    
    return iReadCount;
  }
  
  public final int read(byte[] paBytes)
    throws IOException
  {    
    return read(paBytes, 0, paBytes.length);
  }
  
  public final int read()
    throws IOException
  {
    byte[] aBuffer = new byte[1];
    if (read(aBuffer, 0, 1) == -1) return -1;    
    return aBuffer[0] & 0xff;
  }
  
  public final void close()
    throws IOException
  {    
    super.close();
  }
}
