/*
 * Streams one stored object into a caller-supplied output stream on a worker thread. run looks the
 * object up through the inherited service, wraps its data stream in
 * RetryableCloudObjectInputStream, and copies it through a fixed buffer until end of stream.
 * Failures are only logged, never thrown, and completion is reported through the inherited aborted
 * and finished flags. The aborted flag is set only after the copy loop ends normally. The output
 * stream is closed in every outcome, so the caller hands ownership of it to this job.
 */
package com.ixdaria.afc.cloud.s3;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.RetryableCloudObjectInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jets3t.service.ServiceException;
import org.jets3t.service.model.StorageObject;

final class DownloadThread extends AbstractFileJob
{
    private String objectKey;
    private OutputStream output;

    public DownloadThread(S3Manager manager, String bucketName, String objectKey, OutputStream output)
        throws CloudException
    {
        super(manager, bucketName);
        this.objectKey = objectKey;
        this.output = output;
    }

    /**
     * Thread to perform object download.
     */
    public final void run()
    {
        thread = Thread.currentThread();
        // 256 KiB copy buffer (262144 bytes); each read fills at most this much.
        byte bbuf[] = new byte[262144];
        S3Manager.logDebug( "S3Manager.DownloadFileJob",
                  "Thread [" + thread.getName() + "] started." );

        try
        {
            // path is passed as the bucket argument of getObject, so it must already hold the
            // bucket name set up by the superclass constructor.
            StorageObject object = service.getObject( path, objectKey );

            InputStream input = new RetryableCloudObjectInputStream( object.getDataInputStream(), service, object );

            try
            {
                int len;
                do
                {
                    len = 0;

                    try
                    {
                        len = input.read( bbuf, 0, bbuf.length );
                        // A negative count marks end of stream and leaves the loop; a count of
                        // zero writes nothing and simply reads again.
                        if ( len < 0 )
                            break;
                        if ( len > 0 )
                            output.write( bbuf, 0, len );
                    }
                    catch ( IOException ioe )
                    {
                        S3Manager.logDebug( "S3Manager.DownloadFileJob", "IOException:" + ioe.getMessage() );
                        ioe.printStackTrace();
                        // Rethrown so the outer IOException handler sees it, after the finally
                        // block below has closed the input.
                        throw ioe;
                    }
                } while ( len >= 0 );
                // Reached only when the loop ended at end of stream; the final log message reports
                // success exactly when this flag is set.
                aborted = true;
            }
            finally
            {
                try
                {
                    input.close();
                }
                catch ( Exception e )
                {}
            }
        }
        catch ( ServiceException e )
        {
            manager.logServiceErrorWithCause( "S3Manager.DownloadFileJob", "putObject", e, objectKey );
            e.printStackTrace();
        }
        catch ( IOException ioe )
        {
            S3Manager.logDebug( "S3Manager.DownloadFileJob", "IOException:" + ioe.getMessage() );
            ioe.printStackTrace();
        }
        catch ( Exception e )
        {
            S3Manager.logDebug( "S3Manager.DownloadFileJob", "Exception:" + e.getMessage() );
            e.printStackTrace();
        }
        finally
        {
            try
            {
                // Closed here even on failure, so a partial download still leaves the caller's
                // stream closed.
                if ( output != null )
                {
                    output.close();
                }
            }
            catch ( Exception e )
            {}
            S3Manager.logDebug( "S3Manager.DownloadFileJob", "Thread [" + thread.getName() + "] finished " + ( aborted ? "successfully." : "with error." ) );
            // Set last, after the output is closed, so anyone polling this flag sees the stream
            // already released.
            finished = true;
        }

    }

}
