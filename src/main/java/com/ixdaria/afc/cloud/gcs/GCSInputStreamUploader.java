package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;

/*
 * This class is use for uploading a file via input stream in 0.5MB chunks.
 * if the Cloud does not support segment uploading, this class is useless.
*/
public final class GCSInputStreamUploader implements CloudConstants {
    private String bucketName;
    private String uploadId;
    private String host;
    private GCSService service;
    private String objectKey;
    private InputStream dataStream;
    private boolean eof;                 // end of input
    private boolean finished;            // indicate if we are done uploading the data to data store
    private long bytesUploaded;
    private byte[] outBuffer;
    private byte[] inBuffer;
    private int bufferedLength;
    private HashMap<String, String> metadata;

    /**
     * Requires a non-null StorageObject with a data stream, otherwise a ServiceException is
     * thrown; the stream is read later and closed when startUpload2 ends.
     */
    public GCSInputStreamUploader(String bucketName, StorageObject object, String uploadId, String host, GCSService service) throws ServiceException {
        this.bucketName = bucketName;
        this.service = service;
        this.uploadId = uploadId;
        this.host = host;
        this.metadata = null;
        this.eof = false;
        this.finished = false;
        this.bytesUploaded = 0;
        // outBuffer holds the chunk being uploaded while inBuffer already holds the next one, so
        // each chunk knows whether another follows it.
        this.outBuffer = new byte[0x80000]; // create a 512KB buffer
        this.inBuffer = new byte[0x80000]; // create a 512KB buffer
        this.bufferedLength = 0;

        if (object == null) {
            throw new ServiceException("null StorageObject");
        }

        dataStream = object.getDataInputStream();
        if (dataStream == null) {
            throw new ServiceException("null InputStream");
        }

        objectKey = object.getKey();
    }

    /**
     * Returns the chunk length now in outBuffer, or 0 when the input was empty, and sets finished
     * on the last chunk. For 1.2MB of input the calls return 512KB, 512KB and about 176KB.
     */
    private int readChunk() throws IOException {
        int readlen = 0;
        int cnt = 0;
        int bytesRead;
        boolean eofChunk = false;

        if (!finished) {
            if (bufferedLength == 0) {
                // fill the buffer with up to 512KB before upload
                while (cnt < 0x80000) {
                    // read may return fewer bytes than asked, so loop until 512KB are buffered or
                    // the stream reports end of input.
                    if ((bytesRead = dataStream.read(inBuffer, cnt, 0x80000 - cnt)) < 0) {
                        eofChunk = true;
                        break;
                    }

                    cnt += bytesRead;
                }

                if (eofChunk) {
                    // only set eof after we are done reading the last buffer!
                    eof = true;
                }

                bufferedLength = cnt;

                // No bytes at all means an empty input; finished is set and 0 is returned so one
                // empty part is still sent.
                if (bufferedLength <= 0) {
                    finished = true;
                    readlen = bufferedLength;
                    return readlen;
                } // else do nothing (buf has data)
            }

            // The buffered chunk is the last one, so it is handed over without reading ahead.
            if (bufferedLength > 0 && eof) {
                // we have data in buf and it is the last one (end of input)
                finished = true;
                readlen = bufferedLength;
                bytesUploaded += readlen;
                // copy from inBuffer to outBuffer, inBuffer is reused for the next read
                System.arraycopy(inBuffer, 0, outBuffer, 0, bufferedLength);
                return readlen;
            } // else do nothing (buf has data)

            // we got here in 2 conditions:
            // 1. we have data and it is the begining of the segmented part of the chunk
            // 2. we do not have any data left in our buffer, get data from datastream and if still not eof
            // this method starts reading data into our buffer regardless so that it
            // will know whether there is more data to be read.

            // read and return the buffered data if any
            readlen = bufferedLength;

            cnt = 0; // reset buffer counter
            bytesUploaded += readlen;
            // copy from inBuffer to outBuffer, inBuffer is reused for the next read
            System.arraycopy(inBuffer, 0, outBuffer, 0, bufferedLength);

            // Read ahead the next chunk so that the caller can tell from finished whether the
            // chunk just returned is the final one.
            while (cnt < 0x80000) {
                if ((bytesRead = dataStream.read(inBuffer, cnt, 0x80000 - cnt)) < 0) {
                    eofChunk = true;
                    break;
                }

                cnt += bytesRead;
            }

            if (eofChunk) {
                eof = true;
            }

            bufferedLength = cnt;
            // The read-ahead found no more data, so the chunk just returned is the last.
            if (bufferedLength <= 0) {
                finished = true;
            } // else do nothing (buffer has data already)
        }

        return readlen;
    }

    /**
     * Sends each chunk as its own putObject with a Content-Range header, in order, until readChunk
     * sets finished. The first failed part is rethrown and ends the upload; the data stream is
     * always closed.
     */
    public final void startUpload2() throws ServiceException {
        byte[] buf = null;
        String range = null;
        int readlen;
        GCSObject chunkObject;
        long startPos = 0, endPos = 0;

        try {
            while (!finished) {
                range = null;
                try {
                    startPos = bytesUploaded;
                    // readChunk never returns a negative length, so this continue does not run.
                    if ((readlen = readChunk()) < 0) {continue;}
                    if (readlen == 0) {
                        // nothing was read from inputstream
                        buf = new byte[0];
                        chunkObject = new GCSObject(objectKey);
                        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                        chunkObject.setDataInputStream(bais);
                        chunkObject.setContentLength(bais.available());
                        chunkObject.setContentType("application/octet-stream");
                    }
                    else {
                        // data found in input
                        buf = new byte[readlen];
                        System.arraycopy(outBuffer, 0, buf, 0, buf.length);
                        chunkObject = new GCSObject(objectKey);
                        ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                        chunkObject.setDataInputStream(bais);
                        chunkObject.setContentLength(bais.available());
                        chunkObject.setContentType("application/octet-stream");
                    }
                    // setup the user metadata
                    if (metadata == null) {
                        metadata = new HashMap<>();
                        metadata.put("upload_id", uploadId);
                    }
                    chunkObject.setUserMetadata(metadata);

                    // setup the chunk range
                    endPos = readlen > 0?startPos + readlen - 1:0;
                    range = "bytes "+String.valueOf(startPos)+"-"+String.valueOf(endPos)+"/";
                    // Only the last part states the total size; earlier parts use "*" because the
                    // length is still unknown.
                    if (finished) {
                        range += String.valueOf(bytesUploaded);
                    }
                    else {
                        range += "*";
                    }
                    chunkObject.addMetadata("Content-Range", range);
                    chunkObject.addMetadata("Host", host);

                    // upload this part
                    service.putObject(bucketName, chunkObject);
                    log("GCSInputStreamUploader.startUpload", "object name ["+objectKey+"] content-range ["+range+"] upload OK");
                }
                catch (ServiceException e) {
                    String message = "object name ["+objectKey+"] content-range: ["+range+"] upload failed!";
                    if (debugEnabled) {
                        StringBuilder sb = new StringBuilder(LogUtil.getTimestamp());
                        sb.append(" [");
                        sb.append("GCSInputStreamUploader.startUpload");
                        sb.append("] service:");
                        sb.append("putObject");
                        sb.append("(), Response Code = ");
                        sb.append(e.getResponseCode());
                        sb.append(", Error Code = ");
                        sb.append(e.getErrorCode());
                        sb.append(", Error Message = ");
                        sb.append(e.getErrorMessage());
                        sb.append(" (");
                        sb.append(message);
                        sb.append(")");

                        System.out.println(sb.toString());
                    }

                    throw e;
                }
            }

            log("GCSInputStreamUploader.startUpload", "object name ["+objectKey+"] completed successfully.");
        }
        catch (IOException e) {
            // Read errors from the input stream are reported as ServiceException to callers.
            throw new ServiceException("IOException during startUpload()", e);
        }
        finally {
            try {
                dataStream.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
    }

    private static void log(String errorTag, String message) {
        if (debugEnabled) {
            StringBuilder sb = new StringBuilder(LogUtil.getTimestamp());
            sb.append(" [");
            sb.append(errorTag);
            sb.append("] ");
            sb.append(message);

            System.out.println(sb.toString());
        }
    }
}
