/*
 * An IOException subtype for cloud failures; its no-argument form takes its message from the
 * shared ExceptionMessages table for the unknown-error key.
 */
package com.alrero.backup;

import java.io.IOException;

public class CloudException extends IOException {
    private static final ExceptionMessages messages;

    static {
        messages = new ExceptionMessages();
    }

    public CloudException() {
        this(messages.getMessage(ExceptionMessages.unknownKey));
    }

    public CloudException(String str) {
        super(str);
    }
}
