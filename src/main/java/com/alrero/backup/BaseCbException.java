/*
 * Checked exception base that only passes its message to Exception.
 */
package com.alrero.backup;

public class BaseCbException extends Exception {
    public BaseCbException(String errorMessage) {
        super(errorMessage);
    }
}
