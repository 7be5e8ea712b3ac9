/*
 * Reads an input through an optional gzip layer and then a decrypting layer, and keeps a CRC32 of
 * the bytes that come out. Data flows from the given stream into a gzip reader unless compression
 * is the empty string, then into DecryptingInputStream with the supplied cipher, then into a
 * CRC32-checked stream that readBlock reads from. bytesRead counts those output bytes, while
 * progress for compressed input comes from the gzip layer's own count.
 */
package com.ixdaria.afc.io;

import com.alrero.backup.CryptoCipher;
import com.alrero.backup.DecryptingInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public final class VerifyingInputStream
 implements CheckedReader
{
    private long totalLength   = 0;
    private long bytesRead     = 0;
    private InputStream source = null;
    private CheckedInputStream  checked
                               = null;
    private DecryptingInputStream decrypted
                               = null;
    private boolean uncompressed
                               = false;

    public VerifyingInputStream(
        InputStream stream,
        CryptoCipher cipher,
        long length, String compression)
    {
        try {
            totalLength = length;

            if(!(stream instanceof BufferedInputStream)
             || !(stream instanceof AlignedBufferedInputStream)
             || !(stream instanceof BackupInputStream)) {

                stream = new BufferedInputStream(stream,65536);
            }

            // Only the empty name skips the gzip layer; any other name builds one, with best speed
            // chosen only for its exact name.
            uncompressed = "".equals(compression);

            if(uncompressed) {
                this.source = stream;
            }
            else {
                source = new GzipCompressInputStream(
                     stream, new CRC32(),
                     "GzipBestSpeedCompression".equals(compression));
            }

            decrypted = new DecryptingInputStream(
                source,
                cipher
            );
            checked = new CheckedInputStream(
                decrypted,
                new CRC32()
            );
        } catch(Exception e) {
            // Any construction failure is printed and rethrown unchecked, so the constructor
            // declares no IOException.
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    public final int readBlock(
        byte[] buf, int off, int len)
     throws IOException
    {
        int nRead = checked.read(
                        buf,
                        off,
                        len);

        // End of stream returns -1 without changing the count.
        if(nRead != -1) {
            bytesRead += nRead;
        }
        return nRead;
    }

    public final int readAll(
        byte[] buf)
     throws IOException
    {
        return readBlock(
            buf, 0, buf.length);
    }

    /**
     * Covers every byte returned by readBlock so far, after decryption.
     */
    public final long checksum()
    {
        return checked
                   .getChecksum()
                       .getValue();
    }

    public final void close()
     throws IOException
    {
        checked.close();
    }

    public final int percentDone()
    {
        // A zero length reports 100 rather than dividing by zero.
        if(totalLength == 0) {
            return 100;
        }

        // 100L forces long arithmetic so large counts do not overflow; e.g. 500 of 2000 bytes
        // gives 25.
        if(uncompressed) {
            return (int)
               (100L * bytesRead / totalLength);
        }
        else {
            return (int)
               (100L * ((GzipCompressInputStream)source).getBytesRead() /
                totalLength);
        }
    }

    public final long bytesRead()
    {
        return bytesRead;
    }

    public final long compressedBytes()
    {
        if(uncompressed) {
            return bytesRead;
        }
        else {
            return ((GzipCompressInputStream)source).getBytesRead();
        }
    }
}
