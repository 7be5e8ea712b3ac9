package com.ixdaria.afc.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * <b>ChecksumInputStream</b> 
 * 
 * This stream code replacement is used
 * to read the local file & compute the checksum
 *
 */

public final class ChecksumInputStream 
		implements CheckedReader
{
	private CheckedInputStream checkedStream;
    
	/**
     * Accumulated number of bytes read.
     */
    private long bytesRead = 0;

    /**
     * The expected size in bytes of the file.
     * Used to compute the percentage done.
     */
    private long expectedLength = 0;
    
    /**
     * Opens the named file through a buffered CRC32 checked stream
     */
    public ChecksumInputStream( String fileName, long expectedLength, boolean readOnly )
    {
      // The stream is opened with the inverse of readOnly as the second argument.
      InputStream in = BackupInputStream.open(fileName, !readOnly);
      // A 64 KiB buffer sits under the CRC32, so the checksum covers exactly the bytes returned to
      // the caller.
      BufferedInputStream bufIn = new BufferedInputStream(in, 64*1024);
      checkedStream = new CheckedInputStream(bufIn, new CRC32());
      
      this.expectedLength = expectedLength;
    }

    public ChecksumInputStream( InputStream inStream, long expectedLength )
    {
    	BufferedInputStream bufIn = new BufferedInputStream(inStream, 64*1024);
        checkedStream = new CheckedInputStream(bufIn, new CRC32());
        
        this.expectedLength = expectedLength;
    }    
    
	/**
	 * Reads in data into the buffer
	 * 
	 * @return The number of bytes read, or -1 if end of file
	 */
	public final int readBlock( byte[] b, int offset, int count )
	throws IOException
	{
        int bytesReadNow = checkedStream.read( b, offset, count );
        if ( bytesReadNow != -1 )
        {
          bytesRead += bytesReadNow;
        }
		return bytesReadNow;
	}

    /**
     * Reads in data into the buffer
     * 
     * @return The number of bytes read, or -1 if end of file
     */
    public final int readAll(byte[] b) throws IOException
    {
        return 
          readBlock(b, 0, b.length);
    }    	
    
    /**
     *
     * @return checksum of the data read so far
     */
    public final long checksum() 
    {
      // The value covers only what has been read so far; it matches the whole file only after
      // reading until -1.
      return checkedStream.getChecksum().getValue();
    }

    /**
     * Closes the local file
     * @throws IOException
     * 
     */
    public final void close() 
    throws IOException
    {
        checkedStream.close();
    }
	
	/**
	 * Number of percent of the upload completed..
	 */
	public final int percentDone()
	{
		// A zero expected length reports 100 so the division below cannot fail.
		if ( expectedLength == 0 )
		{
		  return 100;
		}
		
		// The multiply happens before the divide so integer division keeps precision. For example,
		// 250 of 1000 bytes gives 25. Reading past expectedLength gives more than 100.
		return (int) (100*bytesRead/expectedLength);
	}

  /**
   * Accessor for the number of bytes read so far.
   */
  public final long bytesRead()
  {
    return bytesRead;
  }

  /**
   * @return number of compressed bytes read -- same as bytes read
   */
  public final long compressedBytes()
  {
      // No compression happens here, so this is the raw byte count.
      return bytesRead;
  }
}
