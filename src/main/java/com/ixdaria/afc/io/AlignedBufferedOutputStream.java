package com.ixdaria.afc.io;

import com.ixdaria.afc.util.WindowsRegistryUtil;
import lombok.SneakyThrows;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Buffers writes in a direct buffer whose data start is sector aligned and hands full buffers to a
 * RestoreOutputStream; the wrapped stream must be one, or construction fails with
 * ClassCastException.
 */
final class AlignedBufferedOutputStream extends FilterOutputStream
{
	
	/**
	 * The output buffer, a direct buffer whose data starts at a sector aligned address.
	 */
	private ByteBuffer buffer;

	/**
	 * The number of bytes currently held in the buffer.
	 */
	private int count = 0;

	/**
	 * The size of this buffer.
	 */
	private int bufferSize;
	
	private int alignMask;
	
	private int alignOffset;
	
	private boolean closed = false;
	
	public AlignedBufferedOutputStream( OutputStream oOutOutputStream, int iBufferSize)
	{
		super( oOutOutputStream);
		if ( iBufferSize <= 0)
		{
			throw new IllegalArgumentException( "Buffer size <= 0");
		}
		bufferSize = iBufferSize;
		
		RestoreOutputStream oRestoreOutputStream = ( RestoreOutputStream)oOutOutputStream;
		int iSectorSize = oRestoreOutputStream.getSectorSize();
		alignMask = iSectorSize - 1;
		// One extra sector is allocated so that alignOffset plus a full bufferSize still fits.
		buffer = ByteBuffer.allocateDirect( iBufferSize + iSectorSize);
		
		long lBuffAddress = WindowsRegistryUtil.GetDirectBufferAddress( buffer);
		long lAddrOffset = lBuffAddress & ~( long)alignMask;
		// Bytes to skip so the data starts on a sector boundary, e.g. sector 512, address ending
		// 0x...1F0 (496 past a boundary) gives (512-496)&511 = 16; an already aligned address
		// gives 0. Assumes the sector size is a power of two.
		alignOffset = ( iSectorSize - ( int)( lBuffAddress - lAddrOffset)) & alignMask;
		buffer.position( alignOffset);
	}
	
	/**
	 * Writes the specified byte to this buffered output stream. 
	 *
	 * @param      b   the byte.
	 * @exception  IOException  if an I/O error occurs.
	 */
	public final void write(int b) throws IOException 
	{
		byte[] btmp = new byte[ 1];
		btmp[ 0] = ( byte)b;
		write( btmp);
	}
	
	/**
	 * Writes all bytes of the specified byte array to this buffered output stream.
	 *
	 * @param      b     the data.
	 * @exception  IOException  if an I/O error occurs.
	 */
	public final void write(byte b[]) throws IOException 
	{
		write(b, 0, b.length);
	}
	
	public final void write(byte b[], int off, int len) throws IOException 
	{
		for (;;) 
		{
			// count never exceeds bufferSize, so data written in a loop is passed on in bufferSize
			// chunks.
			if (count + len <= bufferSize) 
			{
				// Optimal, the data fits in the remaining buffer space
				buffer.put( b, off, len);
				count += len;
				return;
			}
			
			// Fill the buffer, write it out and continue with the rest
			int writeLen = bufferSize - count;
			buffer.put( b, off, writeLen);
			count += writeLen;
			flushBuffer();
			len -= writeLen;
			off += writeLen;
		}
	}
	
	@SneakyThrows
	public final void close()
	{
		// A second close does nothing, because buffer is already null.
		if (closed) 
		{
			return;
		}
		try
		{
			flushBuffer();
			super.close();
		}
		catch( IOException e)
		{
			try 
			{
				// After a failed flush or close, the wrapped stream is still closed; an error from
				// that close is thrown instead of the first one.
				out.close();
			}
			catch( IOException ee)
			{
				throw ee;
			}
			throw e;
		}
		finally
		{
			buffer = null;
			closed = true;
		}
	}
	
	public final void flush() throws IOException
	{
		// Only a sector multiple is written on flush; a partial sector stays buffered until more
		// data or close.
		if( ( count & alignMask) != 0)
		{
			return;
		}
		flushBuffer();
	}
	
	/**
	 * Flush the internal buffer
	 */
	private void flushBuffer() throws IOException 
	{
        if ( count > 0) 
        {
       		RestoreOutputStream oRestoreOutputStream = ( RestoreOutputStream)out;
           	oRestoreOutputStream.writeBuffer( buffer, alignOffset, count);
           	// Resets to the aligned start so the next chunk is aligned again.
           	buffer.position( alignOffset);
            count = 0;
        }
    }
	
}
