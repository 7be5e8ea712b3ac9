/*
 * Enumerates RETRY and CANCEL, plus UNKNOWN as a third value.
 */
package com.alrero.backup;

public enum RetryOption {
    UNKNOWN,
    RETRY,
    CANCEL
}
