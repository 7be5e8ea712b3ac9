package com.ixdaria.afc.io.lfs;

import java.io.IOException;

/**
 * Used by classes in package lfs to identify an Exception that has occurred
 * during the functioning of LoggedFileSystem.
 */
public final class LfsException extends IOException implements LfsDebug {
    /**
     * Messages used for the default detail message
     */
    private static final LfsErrorMessages messages = new LfsErrorMessages();

    /**
     * Constructs a LfsException with the default detail message
     * 
     */
    public LfsException() {
        // Uses the unknown-error message key as the detail message.
        this(messages.getMessage(messages.expUnknown));
    }

    /**
     * Constructs an LfsException with the specified detail message.
     * 
     * @param error
     *            the detail message.
     */
    public LfsException(String error) {
        super(error);
    }

}
