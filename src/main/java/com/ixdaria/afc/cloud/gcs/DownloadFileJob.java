/*
 * Streams one stored object into a BlockBuffer on a worker thread. run fetches the object, wraps
 * its data stream in a RetryableCloudObjectInputStream and copies it in reads of up to 256KB until
 * end of stream. Any failure is stored on the buffer as an IOException, and the buffer is closed
 * on every path.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.RetryableCloudObjectInputStream;
import com.ixdaria.afc.io.BlockBuffer;

import java.io.IOException;
import java.io.InputStream;

import org.jets3t.service.ServiceException;

final class DownloadFileJob extends AbstractFileJob {
    private String fileName;
    private BlockBuffer outputStream;

    public DownloadFileJob(GCSManager manager, String objectKey, String fileName, BlockBuffer outputStream) throws CloudException {
        super(manager, objectKey);
        this.fileName = fileName;
        this.outputStream = outputStream;
    }

    public final void run() {
        thread = Thread.currentThread();
        int bytesRead;
        byte[] buf = new byte[0x40000]; // use 256KB
        manager.logDebug("GCSManager.DownloadFileJob", "Thread ["+thread.getName()+"] started.");

        try {
            // The file name is passed to the service along with the key, and the wrapper receives
            // the raw stream plus the service and object it came from.
            GCSObject chunkObject = service.getGCSObject(objectKey, fileName);
            InputStream is = new RetryableCloudObjectInputStream(chunkObject.getDataInputStream(), service, chunkObject);

            try {
                for (;;) {
                    try {
                        // A read of zero bytes writes nothing and loops again; only a negative
                        // count ends the copy.
                        if ((bytesRead = is.read(buf, 0, buf.length)) < 0) {
                            break;
                        }
    
                        if (bytesRead > 0) {
                            outputStream.write(buf, 0, bytesRead);
                        }
                    }
                    catch(IOException e) {
                        manager.logDebug("GCSManager.DownloadFileJob", "IOException:"+e.getMessage());
                        e.printStackTrace();
                        // Rethrown after logging, so the outer IOException handler logs it again
                        // and stores it on the buffer, and succeeded stays false.
                        throw e;
                    }
                    
                    if (bytesRead < 0) {
                        break;
                    }
                }
                
                succeeded = true;
            }
            finally {
                try {
                    // Closing the input is best effort; its failure does not change the outcome.
                    is.close();
                }
                catch (Exception e) {
                    // ignore
                }
            }
        }
        catch (ServiceException e) {
            manager.logServiceErrorWithCause("GCSManager.DownloadFileJob", "putObject", e, fileName);
            if (CloudConstants.debugEnabled) {
                e.printStackTrace();
            }
            // Service errors are wrapped so the buffer always holds an IOException, with the
            // original as its cause.
            outputStream.setException(new IOException(e.getMessage(), e));
        }
        catch(IOException e) {
            manager.logDebug("GCSManager.DownloadFileJob", "IOException:"+e.getMessage());
            if (CloudConstants.debugEnabled) {
                e.printStackTrace();
            }
            outputStream.setException(e);
        }
        catch (Exception e) {
            manager.logDebug("GCSManager.DownloadFileJob", "Exception:"+e.getMessage());
            if (CloudConstants.debugEnabled) {
                e.printStackTrace();
            }
            outputStream.setException(new IOException(e.getMessage(), e));
        }
        finally {
            try {
                if (outputStream != null) {
                    // Closed on success and failure alike, after any exception has been stored.
                    outputStream.close();
                }
            }
            catch (Exception e) {
                // ignore
            }

            manager.logDebug("GCSManager.DownloadFileJob", "Thread ["+thread.getName()+"] finished "+(succeeded?"successfully.":"with error."));
            finished = true;
        }
    }
}
