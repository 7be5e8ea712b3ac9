package com.alrero.cb;

/**
 * A file entity that is a backup file itself (not a file of a virtual disk).
 */
final class BackupFileEntity extends FileEntity {

    BackupFileEntity(String entryName, String displayName, String localFolder, String relativePath) {
        super(entryName, displayName, localFolder, relativePath);
    }
}
