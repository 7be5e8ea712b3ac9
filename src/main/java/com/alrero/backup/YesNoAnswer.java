/*
 * Three values: YES, NO, and UNKNOWN as the third.
 */
package com.alrero.backup;

public enum YesNoAnswer {
    UNKNOWN,
    YES,
    NO
}
