/*
 * Uploads one prepared GCSObject under a key on a worker thread. On failure the error is wrapped
 * as an IOException and stored on the given BlockBuffer, and the inherited flags record success
 * and completion.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.cloud.CloudConstants;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.io.BlockBuffer;

import java.io.IOException;

import org.jets3t.service.ServiceException;

final class UploadFileJob extends AbstractFileJob {
    private GCSObject object;
    private BlockBuffer errorSink;

    public UploadFileJob(GCSManager manager, String objectKey, GCSObject object, BlockBuffer errorSink) throws CloudException {
        super(manager, objectKey);
        this.object = object;
        this.errorSink = errorSink;
    }

    public final void run() {
        thread = Thread.currentThread();
        manager.logDebug("GCSManager.UploadFileJob", "Thread ["+thread.getName()+"] started.");

        try {
            // succeeded turns true only when putObject returns without throwing.
            service.putObject(objectKey, object);
            succeeded = true;
        }
        catch (ServiceException e) {
            manager.logServiceErrorWithCause("GCSManager.UploadFileJob", "putObject", e, "Thread ["+thread.getName()+"]");
            if (CloudConstants.debugEnabled) {
                e.printStackTrace();
            }
            // Unlike the download job, this buffer is not closed here; it only receives the
            // exception.
            errorSink.setException(new IOException(e.getMessage(), e));
        }
        catch (Exception e) {
            manager.logDebug("GCSManager.UploadFileJob", "Thread ["+thread.getName()+"] Exception:"+e.getMessage());
            if (CloudConstants.debugEnabled) {
                e.printStackTrace();
            }
            errorSink.setException(new IOException(e.getMessage(), e));
        }
        finally {
            manager.logDebug("GCSManager.UploadFileJob", "Thread ["+thread.getName()+"] finished "+(succeeded?"successfully.":"with error."));
            // Set in finally so callers polling isFinished see completion after failures too.
            finished = true;
        }
    }
}
