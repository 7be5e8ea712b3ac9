/*
 * Uploads one S3ObjectInfo to the job's bucket on a worker thread through MultipartUploader.
 * Failures are not thrown from run. Instead they are wrapped in an IOException and handed to the
 * BlockBuffer passed in, so the side feeding that buffer can observe them. The inherited aborted
 * flag is set only when the upload call returns normally, and finished is set in every outcome.
 */
package com.ixdaria.afc.cloud.s3;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.io.BlockBuffer;

import java.io.IOException;

import org.jets3t.service.ServiceException;

final class UploadThread extends AbstractFileJob
{
    private S3ObjectInfo s3Object;
    /**
     * Receives this upload's failure through setException; it is not called on success.
     */
    private BlockBuffer errorListener;

    public UploadThread( S3Manager manager,
                         String bucketName,
                         S3ObjectInfo s3Object,
                         BlockBuffer errorListener )
        throws CloudException
    {
        super( manager, bucketName );
        this.s3Object = s3Object;
        this.errorListener = errorListener;
    }

    /**
     * Thread to perform upload.
     * 
     */
    public final void run()
    {
        thread = Thread.currentThread();

        S3Manager.logDebug( "S3Manager.UploadFileJob", "Thread [" + thread.getName() + "] started." );

        MultipartUploader multipartUploader = new MultipartUploader();
        try
        {
            multipartUploader.putObjectMaybeAsMultipart( path, s3Object, service );
            aborted = true;
        }
        catch ( ServiceException e )
        {
            manager.logServiceErrorWithCause( "S3Manager.UploadFileJob", "putObjectInputStreamMaybeAsMultipart", e, "Thread ["
                                                                                                             + thread.getName() + "]" );
            e.printStackTrace();
            // The service's own error message is preferred when present, falling back to the
            // exception message; the original exception stays attached as the cause.
            errorListener.setException( new IOException( "[UploadFileJob.run] ServiceException caught: "
                                                        + ( e.getErrorMessage() == null ? e.getMessage() : e.getErrorMessage() ),
                                                        e ) );
        }
        catch ( Exception e )
        {
            S3Manager.logDebug( "S3Manager.UploadFileJob", "Thread [" + thread.getName() + "] Exception:" + e.getMessage() );
            e.printStackTrace();
            errorListener.setException( new IOException( "[UploadFileJob.run] Exception caught: " + e.getMessage(), e ) );
        }
        finally
        {
            S3Manager.logDebug( "S3Manager.UploadFileJob", "Thread [" + thread.getName() + "] finished " + ( aborted ? "successfully." : "with error." ) );
            // Set in every outcome and after any error has been handed to the listener, so a
            // poller that sees it can already read the error state.
            finished = true;
        }
    }
}
