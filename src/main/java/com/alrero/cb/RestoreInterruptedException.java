package com.alrero.cb;

/**
 * Thrown when a restore stops because the user asked it to.
 */
public class RestoreInterruptedException extends com.alrero.backup.RestoreException {

    public RestoreInterruptedException(String message) {
        super(message);
    }
}
