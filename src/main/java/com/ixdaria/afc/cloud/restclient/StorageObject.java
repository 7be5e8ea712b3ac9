/*
 * Plain bean for one file or folder in cloud storage: name, id, parent id, folder flag, size,
 * creation and modification dates, and a count that toString shows only for folders. It has a
 * no-argument constructor, setters for every field, and a one-line toString summary.
 */
package com.ixdaria.afc.cloud.restclient;

import java.util.Date;

public class StorageObject {

    private String sName;
    private String sId;
    private String sParentId;
    private boolean bFolder;
    private long lSize;
    private Date dCreated;
    private Date dModified;
    /**
     * Set to 0 by the seven-argument constructor, and printed by toString only for folders.
     */
    private int iCount;

    public StorageObject() {
    }

    public StorageObject(String name, String id, String parentId, boolean isFolder, long size, Date createdDate, Date modifiedDate) {
        this(name, id, parentId, isFolder, size, createdDate, modifiedDate, 0);
    }

    public StorageObject(String name, String id, String parentId, boolean isFolder, long size, Date createdDate, Date modifiedDate, int count) {
        this.sName = name;
        this.sId = id;
        this.sParentId = parentId;
        this.bFolder = isFolder;
        this.lSize = size;
        this.dCreated = createdDate;
        this.dModified = modifiedDate;
        this.iCount = count;
    }

    public String getName() {
        return sName;
    }

    public void setName(String name) {
        this.sName = name;
    }

    public String getId() {
        return sId;
    }

    public void setId(String id) {
        this.sId = id;
    }

    public String getParentId() {
        return sParentId;
    }

    public void setParentId(String parentId) {
        this.sParentId = parentId;
    }

    public long getSize() {
        return lSize;
    }

    public void setSize(long size) {
        this.lSize = size;
    }

    public boolean isFolder() {
        return bFolder;
    }

    public void setFolder(boolean isFolder) {
        this.bFolder = isFolder;
    }

    public Date getCreatedDate() {
        return dCreated;
    }

    public void setCreatedDate(Date createdDate) {
        this.dCreated = createdDate;
    }

    public Date getModifiedDate() {
        return dModified;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.dModified = modifiedDate;
    }

    public int getCount() {
        return iCount;
    }

    public void setCount(int count) {
        this.iCount = count;
    }

    @Override
    public String toString() {
        // Produces "name[/], id, parentId, folder|file, size, created, modified". For a folder the
        // count follows the modified date with no separator: a folder "docs" with count 3 starts
        // with "docs/" and ends with the modified date directly followed by "3".
        StringBuilder sb = new StringBuilder();
        sb.append(getName());
        if (isFolder()) {
            sb.append("/");
        }
        sb.append(", ").append(getId());
        sb.append(", ").append(getParentId());
        sb.append(", ").append(isFolder() ? "folder" : "file");
        sb.append(", ").append(getSize());
        sb.append(", ").append(getCreatedDate());
        sb.append(", ").append(getModifiedDate());
        if (isFolder()) {
            sb.append(getCount());
        }

        return sb.toString();
    }
}
