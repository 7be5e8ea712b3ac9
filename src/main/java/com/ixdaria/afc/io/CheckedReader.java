package com.ixdaria.afc.io;

import java.io.IOException;

/**
 * Interface for read operations & associated state properties
 */
public interface CheckedReader
{
    /**
     * Reads bytes into a buffer
     * 
     * @param buf
     *        - the buffer to fill with bytes read
     * @param off
     *        - offset from which to start reading into the buffer
     * @param len
     *        - max length to read into the buffer
     * @return the actual length read
     * @throws IOException
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int readBlock( byte[] buf, int off, int len ) throws IOException;

    /**
     * Reads bytes until the size of the buffer
     * 
     * @return the actual length read
     * @throws IOException
     * @see java.io.InputStream#read(byte[])
     */
    public int readAll( byte[] buf ) throws IOException;

    /**
     * @return the progress as a percentage of the expected length
     */
    public int percentDone();

    /**
     * @return the raw total of bytes read from input stream
     */
    public long bytesRead();

    /**
     * @return the checksum of the entire stream
     */
    public long checksum();

    /**
     * @see java.io.InputStream#close()
     */
    public void close() throws IOException;

    /**
     * @return the byte count reported by the compressing stream
     */
    public long compressedBytes();
}
