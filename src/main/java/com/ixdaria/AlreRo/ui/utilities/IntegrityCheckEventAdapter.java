package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.afc.event.FiredEvent;
import com.alrero.backup.LogEventAdapter;

/**
 * this class implements an event listener for responding to events fired from the check process,
 * eg. to publish warning information with the check worker instance that owns the listener
 */
final class IntegrityCheckEventAdapter extends LogEventAdapter {

    /**
     * the reference to the data integrity check worker that owns this event listener
     */
    private final DataIntegrityCheckWorker worker;

    /**
     * creates an instance of the event listener
     * @param worker the check worker which will own this event listener
     */
    IntegrityCheckEventAdapter(DataIntegrityCheckWorker worker) {
        this.worker = worker;
    }

    /**
     * respond to an error event, by increasing the error count of the owner check worker, and publishing the error to the worker
     * @param e the error event received
     */
    public final void onError(FiredEvent e) {
        // The count is raised before publishing, so it is already up to date when done() runs
        // after the background work finishes.
        DataIntegrityCheckWorker.incrementErrorCount(this.worker);

        // signal this event to the event worker/owner
        DataIntegrityCheckWorker.publishError(this.worker, new String[] {e.toString()});
    }

    /**
     * respond to a warning event, by increasing the warning count of the worker, and publishing the warning to the worker
     * @param e the warning event received
     */
    public final void onWarn(FiredEvent e) {
        DataIntegrityCheckWorker.incrementWarningCount(this.worker);

        // signal this event to the event worker/owner
        DataIntegrityCheckWorker.publishWarning(this.worker, new String[] {e.toString()});
    }

    /**
     * Progress events are only published; they never change the error or warning counts, so they
     * cannot affect the final status.
     */
    public final void onProgress2(FiredEvent e) {
        // signal this event to the event worker/owner
        DataIntegrityCheckWorker.publishInfo(this.worker, new String[] {e.toString()});
    }
}
