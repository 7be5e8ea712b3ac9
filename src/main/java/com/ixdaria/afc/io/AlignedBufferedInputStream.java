package com.ixdaria.afc.io;

import com.ixdaria.afc.util.WindowsRegistryUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

// sort of works like BufferedInputStream
// always align the buffer address to the alignment boundary
// the number of bytes allocated = (buffer size + alignment)
final class AlignedBufferedInputStream extends FilterInputStream
{
    private ByteBuffer buffer;

    private int        bufferSize;

    // offset into the direct buffer at which the data start is aligned
    private int        alignOffset;

    // The number of valid bytes read into the buffer by the last fill.
    private int        bytesFilled = 0;

    // The number of bytes of the last fill already handed out
    private int        bytesConsumed = 0;

    public AlignedBufferedInputStream( InputStream in, int size, int alignment )
    {
        super( in );

        // The alignment is not checked; the masking below only works when it is a positive power
        // of two.
        if( size <= 0 )
        {
            throw new IllegalArgumentException( "Buffer size <= 0" );
        }

        bufferSize = size;

        // Allocates alignment extra bytes so bufferSize bytes still fit after skipping up to
        // alignment-1 leading bytes.
        buffer = ByteBuffer.allocateDirect( size + alignment );
        long vBufAddress = WindowsRegistryUtil.GetDirectBufferAddress( buffer );

        // distance from the buffer address to the next multiple of alignment
        long aligned = vBufAddress & ~( alignment - 1L );
        // offset is how far the address lies past the previous boundary.
        int offset = ( int ) ( vBufAddress - aligned );
        // Bytes to add to reach the next boundary; e.g. with 4096, address 0x1010 gives offset 16
        // and alignOffset 4080, and an aligned address gives 0.
        alignOffset = ( alignment - offset ) & ( alignment - 1 );
    }

    /**
     * See
     * the general contract of the <code>read</code>
     * method of <code>InputStream</code>.
     *
     * @return the next byte of data, or <code>-1</code> if the end of the
     *         stream is reached.
     * @exception IOException if this input stream has been closed by
     *            invoking its {@link #close()} method,
     *            or an I/O error occurs.
     * @see java.io.FilterInputStream#in
     */
    @Override
    public final int read() throws IOException
    {
        byte[] data = new byte[1];
        int bytesRead = read( data, 0, 1 );
        return ( bytesRead == -1 ) ? -1 : data[0] & 0xff;
    }

    /**
     * Read bytes from this byte-input stream into the specified byte buffer,
     * starting at the given offset.
     *
     * <p>
     * It attempts to read as many bytes as possible by repeatedly filling the
     * buffer from the underlying stream, until the specified number of bytes
     * have been read or the underlying stream reports end-of-file. If the
     * first read returns <code>-1</code> then this method returns
     * <code>-1</code>. Otherwise this method returns the number of bytes
     * actually read.
     *
     * @param data the buffer into which data is read
     * @param off the start offset of the data
     * @param length the maximum number of bytes read
     * @return the number of bytes read, or <code>-1</code> if the end of the
     *         stream has been reached
     * @exception IOException if this input stream has been closed by invoking
     *            its {@link #close()} method,
     *            or an I/O error occurs.
     */
    @Override
    public final int read( byte[] data, int off, int length ) throws IOException
    {
        ensureOpen();
        // Rejects a negative offset or length, and ranges past the array end, in one test: any
        // negative term sets the sign bit of the OR.
        if( ( ( off | length | ( off + length ) | ( data.length - ( off + length ) ) ) < 0 ) )
        {
            throw new IndexOutOfBoundsException();
        }

        if( length == 0 )
        {
            return 0;
        }

        // The first chunk is handled separately so that EOF on the very first read returns -1
        // rather than 0.
        int totalBytesRead = readFromBuffer( data, off, length );
        if( totalBytesRead <= 0 )
        {
            return totalBytesRead;
        }

        int offset = totalBytesRead;
        // Keeps refilling until length is satisfied or the source is exhausted, so a call returns
        // a short count only at EOF.
        while( offset < length )
        {
            int bytesRead = readFromBuffer( data, off + offset, length - offset );
            if( bytesRead <= 0 )
            {
                break;
            }
            offset += bytesRead;
            totalBytesRead += bytesRead;
        }
        return totalBytesRead;
    }

    @Override
    public final long skip( long bytesSkipped )
    {
        throw new RuntimeException( "[AlignedBufferedInputStream.skip] skip() not supported" );
    }

    /**
     * Returns an estimate of the number of bytes that can be read from this
     * input stream: the bytes remaining in the buffer
     * (<code>bytesFilled - bytesConsumed</code>) plus the result of calling
     * {@link java.io.FilterInputStream#in in}.available().
     *
     * @return an estimate of the number of bytes that can be read (or skipped
     *         over) from this input stream without blocking.
     * @exception IOException if this input stream has been closed by
     *            invoking its {@link #close()} method,
     *            or an I/O error occurs.
     */
    @Override
    public final int available() throws IOException
    {
        ensureOpen();
        return ( bytesFilled - bytesConsumed ) + in.available();
    }

    @Override
    public final void mark( int readLimit )
    {
        throw new RuntimeException( "[AlignedBufferedInputStream.mark] mark() not supported" );
    }

    @Override
    public final void reset() throws IOException
    {
        throw new IOException( "[AlignedBufferedInputStream.reset] reset() not supported" );
    }

    @Override
    public final boolean markSupported()
    {
        return false;
    }

    @Override
    public final void close() throws IOException
    {
        // A second close() returns quietly instead of failing in ensureOpen().
        if( in == null )
        {
            return;
        }

        super.close();

        in = null;
        // Releasing the reference lets the direct buffer be reclaimed; any further read fails in
        // ensureOpen() first.
        buffer = null;
    }

    /**
     * Read from the buffer into a byte array, starting at the given offset
     *
     * @param data the buffer into which data is read
     * @param off the start offset of the data
     * @param length the maximum number of bytes read
     * @return the number of bytes read, or <code>-1</code> if the end of the
     *         stream has been reached
     */
    private int readFromBuffer( byte[] data, int off, int length ) throws IOException
    {
        // There are data left in the buffer,
        // just read into the byte array
        // and return immediately
        if( bytesFilled - bytesConsumed > 0 )
        {
            // Data left from the last fill are served first, and the buffer position carries over
            // from the previous get.
            int bytesRead = Math.min( bytesFilled - bytesConsumed, length );
            buffer.get( data, off, bytesRead );
            bytesConsumed = bytesConsumed + bytesRead;
            return bytesRead;
        }

        // The buffer is empty:
        // first read the data from the input stream into the buffer,
        // then continue the read from the buffer into the byte array
        BackupInputStream inBackupInputStream = ( BackupInputStream ) in;
        // Each fill restarts at the aligned offset, so the position matches where readInto places
        // the data.
        buffer.position( alignOffset );
        int nBytes = inBackupInputStream.readInto( buffer, alignOffset, bufferSize );

        if( nBytes == -1 )
        {
            return -1;
        }

        // Read from the buffer and into the byte array
        int bytesRead = Math.min( nBytes, length );
        buffer.get( data, off, bytesRead );
        // The fill size and consumed count are reset together; until all bytesFilled bytes are
        // used, later reads take the first branch.
        bytesFilled = nBytes;
        bytesConsumed = bytesRead;

        return bytesRead;
    }

    private void ensureOpen() throws IOException
    {
        if( in == null )
        {
            throw new IOException( "[AlignedBufferedInputStream.ensureOpen] InputStream has been closed already" );
        }
    }
}
