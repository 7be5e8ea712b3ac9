/*
 * Same two public long fields as LongPair, with no logic or link to it.
 */
package com.alrero.backup;

public final class LongPairCopy {
    public long startTime;
    public long endTime;
}
