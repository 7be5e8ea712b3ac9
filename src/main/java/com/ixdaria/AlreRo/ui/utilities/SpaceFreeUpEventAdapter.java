package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.afc.event.FiredEvent;
import com.alrero.backup.LogEventAdapter;

/**
 * Forwards error, warning and progress events from the space free up process to its worker,
 * keeping the worker's counts and status label current.
 */
final class SpaceFreeUpEventAdapter extends LogEventAdapter {

    /**
     * the instance of the worker that owns this listener
     */
    private final SpaceFreeUpWorker worker;

    /**
     * creates an instance of space free up event adapter
     *
     * @param worker the space free up worker instance
     */
    SpaceFreeUpEventAdapter(SpaceFreeUpWorker worker) {
        this.worker = worker;
    }

    /**
     * respond to an error event, by increasing the error count of the owner worker, and publishing the error to the worker
     *
     * @param e the error event received
     */
    public final void onError(FiredEvent e) {
        // The count is raised before publishing so that done() sees it once the work has finished.
        SpaceFreeUpWorker.incrementErrorCount(this.worker);

        // signal this event to the event worker/owner
        SpaceFreeUpWorker.publishError(this.worker, new String[] { e.toString() });
    }

    /**
     * respond to a warning event, by increasing the warning count of the worker, and publishing the warning to the worker
     *
     * @param e the warning event received
     */
    public final void onWarn(FiredEvent e) {
        SpaceFreeUpWorker.incrementWarningCount(this.worker);

        // signal this event to the event worker/owner
        SpaceFreeUpWorker.publishWarning(this.worker, new String[] { e.toString() });
    }

    /**
     * Progress events are only displayed and never counted.
     */
    public final void onProgress2(FiredEvent e) {
        // signal this event to the event worker/owner
        SpaceFreeUpWorker.publishInfo(this.worker, new String[] { e.toString() });
    }
}
