package com.alrero.cb;

/**
 * A file of a VMware backup: its entry name, the name shown for it, and where it is restored to
 * (a folder under the restore path and a path relative to it).
 */
class FileEntity extends BackupEntity {

    private final String entryName;
    private final String displayName;
    private final String localFolder;
    private final String relativePath;

    FileEntity(String entryName, String displayName, String localFolder, String relativePath) {
        this.entryName = entryName;
        this.displayName = displayName;
        this.localFolder = localFolder;
        this.relativePath = relativePath;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLocalFolder() {
        return localFolder;
    }

    public String getRelativePath() {
        return relativePath;
    }
}
