/*
 * Works out, for one downloaded file, the local folder it restores to and the entity it maps to,
 * and carries a name and tag that callers can change.
 */
package com.alrero.cb;

import com.ixdaria.obc.core.rset.file.DownloadFileSet;

import java.io.File;
import com.alrero.backup.VmwareRestoreCmd;

/**
 * Holds the item information for regular backup file in flat list structure regardless backup directory
 */
final class RestoreFileItem {

    private DownloadFileSet fileSet;
    private String tag = "";
    private FileEntity entity = null;
    private String name = "";
    private String localPath = "";

    /**
     * The path starts at the parent command's restore path. When both resolver and group path are
     * given, the entity's local folder and any non-empty relative path are appended; for example,
     * C:\r with folder db and relative path a gives C:\r\db\a.
     */
    public RestoreFileItem(VmwareRestoreCmd restoreCmd, DownloadFileSet fileSet, String groupPath, EntityResolver alert) {
        this.fileSet = fileSet;
        localPath = VmwareRestoreCmd.getParentCmd(restoreCmd).getRestoreLocation().getRestorePath();
        
        if (alert != null && groupPath != null) {
            // The resolver's result is cast to FileEntity, and its entry name becomes the item's
            // name.
            entity = (FileEntity) alert.resolve(groupPath, fileSet.getCanonicalPath());
            name = entity.getEntryName();
            localPath = new StringBuffer().append(localPath).append(File.separator).append(entity.getLocalFolder()).toString();
            String relativePath = entity.getRelativePath();
            if (relativePath != null && !"".equals(relativePath)) {
                localPath = new StringBuffer().append(localPath).append(File.separator).append(relativePath).toString();
            }
        }
    }

    public DownloadFileSet getFileSet() {
        return fileSet;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public FileEntity getEntity() {
        return entity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalPath() {
        return localPath;
    }
    
    /**
     * Returns false when no entity was resolved.
     */
    public boolean isBackupFile() {
        return entity instanceof BackupFileEntity;
    }
    
    /**
     * This and the getters below delegate to the entity, so they need an item built with both a
     * resolver and a group path.
     */
    public String getDisplayName() {
        return entity.getDisplayName();
    }

    public String getEntryName() {
        return entity.getEntryName();
    }
    
    public String getRelativePath() {
        return entity.getRelativePath();
    }

}
