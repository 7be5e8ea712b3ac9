package com.ixdaria.afc.cloud.s3;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.jets3t.service.io.RepeatableInputStream;

/**
 * This class is used internally by the MultipartUploader class.
 * <p>
 * This iterator reads a {@link RepeatableInputStream} object and divides it into
 * {@link S3ObjectInfo} objects that represent chunks of the original
 * stream.
 * </p>
 */
final class ChunkIterator implements Iterator
{
    private String objectName;
    private RepeatableInputStream input;
    private int chunkSize;
    private boolean exhausted;
    private S3ObjectInfo nextPart;

    /**
     * Constructs the ChunkIterator object, where each chunk is represented by S3ObjectInfo.
     *
     * @param objectName the object name for ChunkIterator to generate new S3Objectinfo
     * @param input the input stream that is used as the source for all data in the object parts.
     * @param chunkSize the maximum number of bytes to return to callers of S3ObjectInfo objects.
     */
    public ChunkIterator( String objectName, RepeatableInputStream input, int chunkSize)
    {
        this.objectName = objectName;
        this.input = input;
        this.chunkSize = chunkSize;
        this.exhausted = false;
        this.nextPart = null;
    }

    /**
     * This private constructor is used to create a ChunkIterator that will
     * immediately report no objects.
     */
    private ChunkIterator()
    {
    }

    /**
     * @return
     * true if a new object part has been read from the underlying <code>InputStream</code>
     * and is ready to be returned by {@link #next()}.
     */
    public final boolean hasNext()
    {
        // A part that has been read but not yet returned by next() is still pending
        if (this.nextPart != null)
        {
            return true;
        }

        // Break out immediately if there is no input stream
        if (this.input == null)
        {
            return false;
        }

        // Break out immediately if we have already finished reading data
        if (this.exhausted)
        {
            return false;
        }

        int bytesReadInTotal = 0;
        try
        {
            // A fresh array of chunkSize is allocated on every call, so memory use per part equals
            // the part size.
            byte[] chunkData = new byte[this.chunkSize];
            int bytesReadInThisRead;
            // Fill up the byte array to see the number of bytes to be read
            while (true)
            {
                // Reads at most 1 MB per call until the chunk is full or the stream ends.
                bytesReadInThisRead = this.input.read(chunkData, bytesReadInTotal,
                        Math.min(chunkData.length - bytesReadInTotal, 0x100000));
                if (bytesReadInThisRead > 0)
                {
                    bytesReadInTotal += bytesReadInThisRead;
                }
                // Break out the loop if there is error or nothing to be read or
                // the fill up is done
                if ((bytesReadInThisRead < 0) || (bytesReadInTotal >= chunkData.length))
                {
                    break;
                }
            }

            // When the stream ends, the last partial chunk is still returned, and the next call
            // then reports no more chunks.
            if (bytesReadInThisRead < 0)
            {
                // Indicate we have reached the end of the input stream and there
                // is no future data remaining to be read.
                this.exhausted = true;
            }

            if(bytesReadInTotal > 0)
            {
                // Only the final, short chunk is trimmed to its real length. For 12 MB with 5 MB
                // chunks the parts are 5, 5 and 2 MB.
                byte[] chunkDataAdjusted = chunkData;
                // Adjust the size of the array if there is incomplete fill up
                if(bytesReadInTotal != chunkData.length)
                {
                    chunkDataAdjusted = new byte[bytesReadInTotal];
                    System.arraycopy(chunkData, 0, chunkDataAdjusted, 0, chunkDataAdjusted.length);
                }

                // Create the part
                this.nextPart = new S3ObjectInfo( this.objectName, chunkDataAdjusted);
                return true;
            }
            else
            {
                // Nothing more to be read..
                this.exhausted = true;
                return false;
            }
        }
        catch (NoSuchAlgorithmException nsa)
        {
            throw new RuntimeException(nsa);
        }
        catch (IOException ioe)
        {
            throw new RuntimeException(ioe);
        }
    }

    /**
     * This operation is not supported, calling it will always throw an RuntimeException.
     *
     * @exception RuntimeException(IllegalAccessException)
     */
    public final void remove()
    {
        // Removal is never supported.
        throw new RuntimeException(new IllegalAccessException());
    }

    /**
     * @return
     * an S3ObjectInfo object that contains the next chunk of data
     */
    public final Object next()
    {
        // Setup the return
        S3ObjectInfo    l_next = this.nextPart;

        // Clear the next part variable
        this.nextPart = null;

        // Return
        return l_next;
    }
}
