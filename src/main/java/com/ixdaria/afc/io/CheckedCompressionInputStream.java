package com.ixdaria.afc.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Compressing input stream with a checksum and a progress tracker. The progress
 * tracker reports 100% when the expected length is zero.
 */
public final class CheckedCompressionInputStream implements CheckedReader
{
    private long                 uncompressedLength = 0;

    private long                 bytesRead          = 0;

    private GzipCompressInputStream compressedCounter;

    private CheckedInputStream   checkedStream;

    /**
     * Constructor, opens the file at the given path with the default gzip compression.
     * 
     * @param path - the path to read the filename from, non-null
     * @param iUncompressedLength - the length ''before compression'' used for progress
     * @param bIO - boolean to specify the use of Indirect or Direct I/O
     */
    public CheckedCompressionInputStream( String path, long iUncompressedLength, boolean bIO )
    {
        // The default constructor always uses "GzipDefaultCompression"; bIO is inverted when
        // passed to BackupInputStream.open.
        this( BackupInputStream.open( path, !bIO ), iUncompressedLength, "GzipDefaultCompression" );
    }

    /**
     * Constructor
     * 
     * @param in - InputStream to wrap
     * @param iUncompressedLength - the length ''before compression'' used for progress
     * @param sCompressAlgorithm - compression algorithm used, must not be empty
     */
    public CheckedCompressionInputStream( InputStream in, long iUncompressedLength, String sCompressAlgorithm )
    {
        // Only the empty string is rejected; any other name except "GzipBestSpeedCompression" gets
        // the default speed setting.
        if( "".equals( sCompressAlgorithm ) )
        {
            throw new IllegalArgumentException( "Compression algorithm (sCompressAlgorithm) cannot be equal to Crypto.NO_COMPRESSION." );
        }

        uncompressedLength = iUncompressedLength;
        // Since no stream is both kinds, this condition is always true and every input is wrapped
        // in a 64 KiB BufferedInputStream.
        if( !( in instanceof BufferedInputStream ) || !( in instanceof AlignedBufferedInputStream ) )
        {
            in = new BufferedInputStream( in, 65536 );
        }

        compressedCounter = new GzipCompressInputStream(
                in,
                new CRC32(),
                "GzipBestSpeedCompression".equals( sCompressAlgorithm ) );

        // This CRC covers the compressed bytes handed to the caller; the CRC32 given to the
        // compressing stream is a separate checksum.
        checkedStream = new CheckedInputStream( compressedCounter, new CRC32() );

    }

    /**
     * (@see CheckedReader)
     */
    public final int readBlock( byte[] buf, int iOffset, int iMaxLength ) throws IOException
    {
        int bytesReadThisTime = checkedStream.read( buf, iOffset, iMaxLength );

        // EOF, no bytes read
        if( bytesReadThisTime != -1 )
        {
            bytesRead += bytesReadThisTime;
        }

        return bytesReadThisTime;
    }

    /**
     * (@see CheckedReader)
     */
    public final int readAll( byte[] buf ) throws IOException
    {
        // A single block read, so it may return fewer bytes than buf.length.
        return readBlock( buf, 0, buf.length );
    }

    /**
     * (@see CheckedReader)
     */
    public final long checksum()
    {
        return checkedStream.getChecksum().getValue();
    }

    /**
     * (@see CheckedReader)
     */
    public final void close() throws IOException
    {
        checkedStream.close();
    }

    /**
     * (@see CheckedReader)
     */
    public final int percentDone()
    {
        // an expected length of zero is reported as complete
        if( uncompressedLength == 0 )
        {
            return 100;
        }
        // Progress counts input bytes consumed by the compressor against the uncompressed length;
        // e.g. 250 of 1000 gives 25. It can exceed 100 if the given length was too small.
        return ( int ) ( 100L * compressedCounter.getBytesRead() / uncompressedLength );
    }

    /**
     * (@see CheckedReader)
     */
    public final long bytesRead()
    {
        return bytesRead;
    }

    /**
     * (@see CheckedReader)
     */
    public final long compressedBytes()
    {
        return compressedCounter.getBytesRead();
    }

}
