package com.ixdaria.afc.cloud.s3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jets3t.service.S3Service;
import org.jets3t.service.S3ServiceException;
import org.jets3t.service.ServiceException;
import org.jets3t.service.io.RepeatableInputStream;
import org.jets3t.service.model.MultipartPart;
import org.jets3t.service.model.MultipartUpload;
import org.jets3t.service.model.StorageObject;

import com.ixdaria.afc.util.LogUtil;

public final class MultipartUploader
{
    private static boolean debug = S3Manager.debugEnabled;

    private int partSize;
    private RepeatableInputStream repeatableStream = null;
    private boolean multipartDisabled = false;

    public MultipartUploader(int maxPartSize)
    {
        this();
        // Rejects sizes below 5242880 (5 MB) and above 1073741824 (1 GB).
        if (maxPartSize < 5242880)
        {
            throw new IllegalArgumentException(
                "Maximum part size parameter " + maxPartSize + " is less than the minimum legal part size 5242880");
        }
        if (maxPartSize > 1073741824L)
        {
            throw new IllegalArgumentException(
                "Maximum part size parameter " + maxPartSize + " is greater than the maximum legal upload object size 1073741824");
        }
        // Sizes above 33554432 (32 MB) switch uploads to a single PUT, and the part size is capped
        // at 32 MB below.
        if (maxPartSize > 33554432)
        {
            multipartDisabled = true; // disable multipart upload, as upload file parts size are > 32M
        }
        // The lower clamp never takes effect after the check above; an argument of 50 MB, for
        // example, gives partSize 33554432 with multipart disabled.
        this.partSize = Math.min(Math.max(maxPartSize, 5242880), 33554432);
    }

    public MultipartUploader()
    {
        this.partSize = 5242880;
    }

    /**
     * Reads up to partSize bytes, plus a probe of up to 1 KB, and leaves the stream rewound in
     * repeatableStream for the caller.
     */
    private boolean isFileLargerThanPartSize(InputStream in) throws IOException
    {
        boolean largerThanPartSize = false;

        // Wrap input stream in an inputstream that can be reset
        RepeatableInputStream ris;
        if (in instanceof RepeatableInputStream)
        {
            ris = (RepeatableInputStream)in;
            // A stream that is already repeatable is rewound so the count starts from its mark.
            ris.reset();
        }
        else
        {
            // The buffer must hold partSize plus the 1 KB probe, or the reset after probing would
            // fail.
            ris = new RepeatableInputStream(in, partSize + 1024);
        }

        // Read enough bytes to determine if the file is larger than maxPartSize.
        byte[] buffer = new byte[0x100000]; // bytes
        int bytesReadInTotal = 0; // byte
        try
        {
            // Splits partSize into 1 MB reads. For 5242880 the remainder is 0, giving 5 reads; for
            // 5.5 MB it gives 5 full reads and one 512 KB read.
            int l_remainder = (int)(partSize & 0xFFFFF); // byte
            int l_numParts = (l_remainder == 0)?
                                 (int)(partSize / 0x100000) : // MB byte
                                 (int)(partSize / 0x100000) + 1; // MB byte
            while (l_numParts > 0)
            {
                int bufferSize = buffer.length; // byte
                if (l_remainder != 0 && l_numParts == 1)
                {
                    // the last loop, setup the buffer size
                    bufferSize = l_remainder;
                }
                // the loop to read the file fill up the buffer
                int bytesRead = 0; // byte
                while (bytesRead < bufferSize)
                {
                    int bytesReadInThisRead = ris.read(buffer, bytesRead, bufferSize - bytesRead); // byte
                    if (bytesReadInThisRead > 0)
                    {
                        bytesRead += bytesReadInThisRead; // byte
                        bytesReadInTotal += bytesReadInThisRead; // byte
                    }

                    if (bytesReadInThisRead < 0)
                    {
                        // reach end of stream
                        break;
                    }
                }

                l_numParts--;
            }
        }
        catch (IOException e)
        {
            // On failure the cached stream is cleared, so no half-read stream is used later.
            ris = null;
            this.repeatableStream = ris;
            log("MultipartUtils.isFileLargerThanPartSize", "IOException caught for reading first maxPartSize bytes");
            e.printStackTrace();
            throw e;
        }

        this.repeatableStream = ris;

        // Make sure bytesReadInTotal didn't reach end of stream
        try
        {
            // A short read means end of stream came before partSize, so the data fits in one part.
            if (bytesReadInTotal < partSize)
            {
                // bytesReadInTotal < partSize, it cannot be a file larger than partSize,
                // no need to check whether it has more data to read.
                // make sure repeatableStream is back to the orignial position
                this.repeatableStream.reset();
                largerThanPartSize = false;
            }
            else
            {
                // Try reading some extra bytes to see if there are really more bytes to read
                byte[] b = new byte[1024]; // byte
                // try read another 1KB byte from repeatable stream
                int numOfExtraBytesRead = repeatableStream.read(b, 0, b.length); // byte
                // The rewind must come before the result is used, because both upload branches
                // read repeatableStream from its start.
                repeatableStream.reset();
                // read returns -1 only at end of stream, so 0 or more bytes means data remains
                // past partSize.
                if (numOfExtraBytesRead >= 0)
                {
                    // There are more bytes to be read, definitely larger than maxPartSize
                    largerThanPartSize = true;
                }
                else
                {
                    largerThanPartSize = false;
                }
            }
        }
        catch (IOException e)
        {
            log("MultipartUtils.isFileLargerThanPartSize", "IOException caught for reading extra bytes");
            e.printStackTrace();
            throw e;
        }

        return largerThanPartSize;
    }

    /**
     * Takes an S3Object and uploads it to S3 using a single PUT operation,
     * or if the file is large enough it uploads it using multiple PUT
     * operations via the multi-part upload process.
     *
     * @param bucketName
     * the name of the bucket to upload the object to.
     * @param object
     * an object containing the data input stream to upload.
     * @param s3Service
     * the service to which the upload request will be made.
     *
     * @throws ServiceException
     * @throws IOException
     */
    public final void putObjectMaybeAsMultipart(
        String bucketName, StorageObject object, S3Service s3Service)
        throws ServiceException, IOException
    {
        // Without a data stream the library call handles the upload on its own.
        if (object.getDataInputStream() == null)
        {
            // In this case, the data for upload is NOT an InputStream so put the object without
            // attempting multipart upload.
        	s3Service.putObjectMaybeAsMultipart(bucketName, object, partSize);
        }
        else
        {
            // Get object data input stream.
            InputStream inputStream = object.getDataInputStream();
            try
            {
                // When multipart is disabled the object is sent in one PUT as given, without
                // buffering.
                if (multipartDisabled)
                {
                    log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
                        "Upload object [" + object.getName() + "] without MultipartUpload by forced turn-off");

                    s3Service.putObject(bucketName, object);
                }
                // Check if file larger than partSize
                else if (isFileLargerThanPartSize(inputStream))
                {
                    log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
                            "Performing multipart upload for object with data > " + this.partSize);

                    // Start multipart upload
                    MultipartUpload multipartUpload = s3Service.multipartStartUpload(
                        bucketName,
                        object.getKey(),
                        object.getMetadataMap(),
                        object.getAcl(),
                        object.getStorageClass());

                    // Poll S3 to check if Multipart Upload initiation is complete. This is
                    // unnecessary if the multipart upload is initiated a long time (minutes) before
                    // any other operations are performed on the upload object, or if your code
                    // performs some other action between initiation and upload operations. However,
                    // if the upload is started and then used immediately you may get the
                    // MultipartUploadAllUploaded error because the upload status is unavailable or
                    // out of date on S3.
                    boolean multipartAvailable = false;
                    int maxAttempts = 5;
                    // Polls up to 5 times, one second apart, until the new upload ID is listable.
                    // Only NoSuchUpload is retried; any other error ends the upload attempt.
                    for (int attempts = 0; !multipartAvailable && attempts < maxAttempts; attempts++)
                    {
                        try
                        {
                            s3Service.multipartListParts(multipartUpload);
                            multipartAvailable = true;
                        }
                        catch (S3ServiceException ex)
                        {
                            if ("NoSuchUpload".equals(ex.getErrorCode()))
                            {
                                // Catch NoSuchUpload exceptions. If the upload ID is not yet known
                                // to the service - because creation and initiation of the multipart
                                // upload was a long time ago, or for fault tolerance reasons because
                                // the service has recently restarted - an error is returned. We
                                // wait for a moment and try again.
                                if (attempts < maxAttempts)
                                {
                                    try
                                    {
                                        Thread.sleep(1000);
                                    }
                                    catch (InterruptedException ignore)
                                    {
                                        // An interrupt ends the polling at once by exhausting the
                                        // attempts.
                                        attempts = maxAttempts;
                                    }
                                }
                            }
                            else
                            {
                                throw ex;
                            }
                        }
                    }

                    if (!multipartAvailable)
                    {
                        throw new ServiceException("Multipart upload was started but unavailable "
                            + "for use after " + maxAttempts + " attempts, giving up");
                    }

                    // Keep a local reference to the repeatableStream object
                    RepeatableInputStream ris = this.repeatableStream;

                    try
                    {
                        ChunkIterator chunks = new ChunkIterator(
                                object.getName(), ris, this.partSize);

                        List    l_parts = new ArrayList();
                        int     l_partId;

                        // Upload the object's data in multiple parts.
                        l_partId = 1;
                        while (chunks.hasNext())
                        {
                            // hasNext has already read the chunk into memory, so next only hands
                            // it over.
                            S3ObjectInfo   l_part = (S3ObjectInfo) chunks.next ();

                            log ("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
                                "Upload [" + object.getName() + "] Part " + l_partId
                                + ", object length = " + l_part.getContentLength ());

                            // Upload part
                            MultipartPart   l_ret;

                            // Part numbers start at 1 and increase by one per chunk, and the
                            // returned parts are gathered in the same order for completion.
                            l_ret = s3Service.multipartUploadPart (multipartUpload, l_partId, l_part);
                            l_parts.add (l_ret);
                            l_partId++;
                        }

                        // After all parts are uploaded the multipart upload has to be completed or
                        // it will remain available on S3. Once complete the multipart upload
                        // becomes visible in the target bucket as a regular upload object.
                        s3Service.multipartCompleteUpload(multipartUpload, l_parts);
                    }
                    catch (Exception ex)
                    {
                        // If anything goes wrong we abort the multipart upload so no partial
                        // uploads remain on S3 taking up storage space.
                        log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
                            "Multipart upload failed, attempting clean-up by aborting upload");
                        ex.printStackTrace();
                        try
                        {
                            s3Service.multipartAbortUpload(multipartUpload);
                        }
                        catch (S3ServiceException e)
                        {
                            log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
                                "Multipart upload failed and could not clean-up by aborting upload");
                            e.printStackTrace();
                        }

                        // Service errors are rethrown as they are; any other error is wrapped, so
                        // callers only see ServiceException here.
                        if (ex instanceof ServiceException)
                        {
                            throw (ServiceException)ex;
                        }
                        else
                        {
                            throw new ServiceException("Multipart upload failed", ex);
                        }
                    }
                    finally
                    {
                        try
                        {
                            // This closes the repeatable stream on both success and failure.
                            ris.close();
                        }
                        catch (IOException e)
                        {
                        }
                    }
                }
                else
                {
                    // Not a multipart upload, just upload the part data
                    RepeatableInputStream ris = this.repeatableStream;
                    // Clear the variable
                    this.repeatableStream = null;
                    int contentLength = 0;
                    ByteArrayOutputStream l_baos = new ByteArrayOutputStream ();
                    byte[] buffer = new byte[0x100000];
                    int read = -1;
                    // Buffers the whole object, which is at most partSize bytes, so that an exact
                    // content length can be set before the single PUT.
                    do
                    {
                        read = ris.read (buffer, 0, buffer.length);
                        if (read > 0)
                        {
                            contentLength += read;
                            l_baos.write (buffer, 0, read);
                        }
                    }
                    while (read >= 0);

                    byte[] content = l_baos.toByteArray ();

                    log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
                        "Upload object [" + object.getName()
                        + "] without MultipartUpload, content-length = " + contentLength);

                    object.setDataInputStream (new ByteArrayInputStream(content));
                    object.setContentLength (contentLength);

                    s3Service.putObject(bucketName, object);
                }
            }
            catch (IOException ioe)
            {
                log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
                        "IOException during upload object [" + object.getName() + "] "
                                + ioe.getMessage());
                if (debug)
                {
                    ioe.printStackTrace();
                }
                throw ioe;
            }
            catch (RuntimeException ioe)
            {
                log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
                        "IOException during upload object [" + object.getName() + "] "
                                + ioe.getMessage());
                if (debug)
                {
                    ioe.printStackTrace();
                }
                throw ioe;
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        log("MultipartUtils.putObjectInputStreamMaybeAsMultipart",
                            "Upload object [" + object.getName() + "] completed. Stream closed.");
                        // The caller's original stream is always closed here, whatever the
                        // outcome.
                        inputStream.close();
                    }
                    catch (IOException ioe)
                    {
                        // Ignore error
                    }
                }
            }
        }
    }

    private static void log (String p_method, String p_logMesg)
    {
        if (debug)
        {
            StringBuilder   l_log = new StringBuilder (LogUtil.getLogPrefix () + " [" + p_method + "] " + p_logMesg);

            System.out.println (l_log.toString ());
        }
    }
}
