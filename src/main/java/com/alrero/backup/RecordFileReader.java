package com.alrero.backup;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

public final class RecordFileReader extends BytesBlocksList
{
  private int iLastIdx = -1;

  public RecordFileReader()
  {
    // Starts with the long-key template; readAll switches to int keys if the marker is absent.
    super(new LongChecksumPair(), 15);
  }
  
  /**
   * Reads records until EOF. Any other I/O error is passed on unchecked.
   */
  public final void readAll(InputStream pInput)
  {    
    DataInputStream oInput = new DataInputStream(pInput);
    boolean bMarkFile;
    
    try
    {
      // readFrom passes I/O errors on unchecked; this lets the EOFException handler below compile
      if (false) throw (EOFException) null;

      // read the first record
      // a marker file starts with ChecksumPair.MIN_PAIR
      ChecksumPair oChecksum = IntChecksumPair.readFrom(oInput);
      // Only the first record is always read in the int layout. If it is the marker, the rest use
      // the long layout.
      if (ChecksumPair.MIN_PAIR.equals(oChecksum))
      {
        bMarkFile = true;
      }
      else
      {
        bMarkFile = false;
        
        // no marker: records use int keys, keep the first one read
        this.setTemplate(new IntChecksumPair());
        this.appendItem(oChecksum);                 
      }
        
      while (true)
      {
        if (bMarkFile)
          oChecksum = LongChecksumPair.readFrom(oInput);
        else
          oChecksum = IntChecksumPair.readFrom(oInput);
        
        appendItem(oChecksum);
        
        // keep the lowest flags value seen
        int iCurrentIdx = oChecksum.getFlags();
        
        // -1 means nothing has been seen yet.
        if ((iCurrentIdx < iLastIdx)||(iLastIdx==-1)) 
        {
          iLastIdx = iCurrentIdx;
        }
      }
    }
    catch (EOFException eof)
    {
      return;
    }
  }
}
