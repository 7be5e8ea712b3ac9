package com.alrero.backup;

/**
 * The log event listener kept per origin and file by the file validator.
 */
public interface LogListener extends LogEventListener {
}
