package com.alrero.backup;

/**
 * One day of storage usage of a backup set on a destination, as built by UsageReport: the total
 * size held and the sizes moved by backup, restore and utilities.
 */
public final class UsageData {
    private final String backupSetId;
    private final String backupSetName;
    private final String destinationId;
    private final String destinationName;
    private final long totalSize;
    private final long backupSize;
    private final long restoreSize;
    private final long utilitiesSize;

    public UsageData(String backupSetId, String backupSetName, String backupSetType,
            String destinationId, String destinationName, String destinationType,
            long totalSize, long backupSize, long restoreSize, long utilitiesSize) {
        this.backupSetId = backupSetId;
        this.backupSetName = backupSetName;
        this.destinationId = destinationId;
        this.destinationName = destinationName;
        this.totalSize = totalSize;
        this.backupSize = backupSize;
        this.restoreSize = restoreSize;
        this.utilitiesSize = utilitiesSize;
    }

    public final String getBackupSetId() {
        return backupSetId;
    }

    public final String getBackupSetName() {
        return backupSetName;
    }

    public final String getDestinationId() {
        return destinationId;
    }

    public final String getDestinationName() {
        return destinationName;
    }

    public final long getTotalSize() {
        return totalSize;
    }

    public final long getBackupSize() {
        return backupSize;
    }

    public final long getRestoreSize() {
        return restoreSize;
    }

    public final long getUtilitiesSize() {
        return utilitiesSize;
    }
}
