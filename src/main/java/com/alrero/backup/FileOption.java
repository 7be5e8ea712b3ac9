/*
 * Answer values held by FileOptionHandler; UNKNOWN is its value before any prompt.
 */
package com.alrero.backup;

public enum FileOption {
    UNKNOWN,
    OK,
    CANCEL,
    SKIP,
    SKIP_ALL
}
