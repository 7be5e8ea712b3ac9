/*
 * Checked exception via BaseCbException; the no-argument constructor supplies a fixed default
 * message.
 */
package com.alrero.backup;

public final class ShadowProtectNotAvailableException extends BaseCbException {
    public ShadowProtectNotAvailableException() {
        this("Shadow Protect is either not started or not installed on this computer.");
    }

    public ShadowProtectNotAvailableException(String errorMessage) {
        super(errorMessage);
    }
}
