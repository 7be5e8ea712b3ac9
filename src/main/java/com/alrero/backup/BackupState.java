package com.alrero.backup;

/**
 * Mutable backup state holder.
 * <p>
 * Tracks the running state of a backup/restore/delete job,
 * including status and the resource key of its message.
 */
public final class BackupState {
    /**
     * A new state starts as COMPLETED, with the success message key.
     */
    public JobStatus status = JobStatus.COMPLETED;
    public String message = "BS_STOP_SUCCESS";

    /**
     * message holds a resource key, so this returns the localized text.
     */
    public final String describe() {
        return BackupTask.resource.getMessage(message);
    }

    public final String toString() {
        return describe();
    }

    /**
     * Copies status and the message key into a separate holder.
     */
    public final BackupState copy() {
        BackupState bs   = new BackupState();
        bs.status        = this.status;
        bs.message       = this.message;
        return bs;
    }

    public final Object clone() {
        return copy();
    }
}
