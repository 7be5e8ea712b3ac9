/*
 * Deletes one object on a worker thread, logging start and end through the manager and recording
 * success and completion in the inherited flags.
 */
package com.ixdaria.afc.cloud.gcs;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.JobDescriptor;

import org.jets3t.service.ServiceException;

final class DeleteFileJob extends AbstractFileJob implements ConflictAwareTask {

    public DeleteFileJob(GCSManager manager, String objectKey) throws CloudException {
        super(manager, objectKey);
    }

    /**
     * Cancelling takes no action.
     */
    public final void onCancel() {
    }

    public final boolean conflictsWith(JobDescriptor jd) {
        return ((jd instanceof DeleteFileJob) && getKey2().startsWith(((DeleteFileJob)jd).getKey2()));
    }

    public final String getKey2() {
        return null;
    }

    public final void run() {
        thread = Thread.currentThread();
        manager.logDebug("GCSManager.DeleteFileJob", "Thread ["+thread.getName()+"] started.");

        try {
            // succeeded is set only if deleteObject returns normally; a service failure is logged
            // with its cause, any other exception is logged and printed, and neither is rethrown.
            service.deleteObject(objectKey, null);
            succeeded = true;
        }
        catch (ServiceException e) {
            manager.logServiceErrorWithCause("GCSManager.DeleteFileJob", "deleteObject", e, null);
        }
        catch (Exception e) {
            manager.logDebug("GCSManager.DeleteFileJob", "Exception:"+e.getMessage());
            e.printStackTrace();
        }
        finally {
            manager.logDebug("GCSManager.DeleteFileJob", "Thread ["+thread.getName()+"] finished "+(succeeded?"successfully.":"with error."));
            // Set in finally so isFinished turns true on every outcome.
            finished = true;
        }
    }
}
