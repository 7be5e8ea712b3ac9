/*
 * Plain holder of two public long fields, startTime and endTime, with no logic.
 */
package com.alrero.backup;

public final class LongPair {
    public long startTime;
    public long endTime;
}
