/*
 * Read-only per-day storage figures for one destination, built by StorageReport.buildSummaries.
 * time is a record's creation time in epoch milliseconds, or -1 for a day filled with zeros.
 */
package com.alrero.backup;

public final class StorageSummary {

    private long time;
    private String destinationId = "";
    private long totalCapacity = 0;
    private long usedSpace = 0;

    public StorageSummary(long _time, String _destId, long _capacity, long _usedSpace) {
        time = _time;
        destinationId = _destId;
        totalCapacity = _capacity;
        usedSpace = _usedSpace;
    }

    public final long getTime() {
        return time;
    }

    public final long getTotalCapacity() {
        return totalCapacity;
    }

    public final long getUsedSpace() {
        return usedSpace;
    }

    /**
     * Prints time both formatted and raw, so a -1 time also appears as its raw value.
     */
    public final String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("Create Time = ").append(BackupDateUtil.formatDateTimeMillis(time)).append(" (").append(time).append(")").append(", ");
        buf.append("Destination ID = ").append(destinationId).append(", ");
        buf.append("Total Capacity = ").append(totalCapacity).append(", ");
        buf.append("Used Space = ").append(usedSpace);
        return buf.toString();
    }
}
