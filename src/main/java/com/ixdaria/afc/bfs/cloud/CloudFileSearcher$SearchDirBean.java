/*
 * Wraps one BackupFile found by a directory search as a value that a BlockDB B+tree can store. It
 * adds a selection flag, a logical-deleted flag and a link display path. Most getters read
 * straight through to the wrapped BackupFile, so it must be set before they are called; only the
 * name is copied out at construction. write and parseBytes define the stored form and must keep
 * the same field order.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.InventoryType;

import java.io.UnsupportedEncodingException;

public class CloudFileSearcher$SearchDirBean extends IBptree$SimpleValue
{
    private boolean selected;
    private BackupFile backupFile;

    private String name;
    private boolean logicallyDeleted;
    private String linkPath;

    public CloudFileSearcher$SearchDirBean()
    {
        selected = false;
        logicallyDeleted = false;
        linkPath = "";
    }

    /**
     * Copies every field; the wrapped BackupFile is shared by reference, not duplicated, and the
     * defaults set first are overwritten from the source.
     */
    public CloudFileSearcher$SearchDirBean(CloudFileSearcher$SearchDirBean sourceCopy)
    {
        super(sourceCopy);
        selected = false;
        logicallyDeleted = false;
        linkPath = "";
        selected = sourceCopy.selected;
        backupFile = sourceCopy.backupFile;
        name = sourceCopy.name;
        logicallyDeleted = sourceCopy.logicallyDeleted;
        linkPath = sourceCopy.linkPath;
    }

    public CloudFileSearcher$SearchDirBean(BackupFile backupFile)
    {
        this(backupFile, "");
    }

    /**
     * logicallyDeleted starts from the file's own deleted flag; the searcher later overwrites it
     * with setLogicallyDeleted to mark older versions.
     */
    public CloudFileSearcher$SearchDirBean(BackupFile backupFile, String linkPath)
    {
        this.selected = false;
        this.logicallyDeleted = false;
        this.linkPath = "";
        this.backupFile = backupFile;
        name = backupFile.getName();
        logicallyDeleted = isBFDeleted();
        this.linkPath = linkPath;
    }

    public BackupFile getBackupFile()
    {
        return backupFile;
    }

    public void setBackupFile(BackupFile backupFile)
    {
        this.backupFile = backupFile;
    }

    public String getSafeFullPath()
    {
        return BackupSetActions.urlEncode(backupFile.getFullPath());
    }

    public String getFullPath()
    {
        return backupFile.getFullPath();
    }

    // MAPI folder path conversion
    public String getMAPIFullPath()
    {
        return CloudFileSearcher.toMAPIPath(backupFile);
    }

    public String getName()
    {
        return name;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public String getBackupByJob()
    {
        return backupFile.getBackupJob();
    }

    public String getInBackupJob()
    {
        return backupFile.getInBackupJob();
    }

    /**
     * Anything that is not a file system object gets an empty string instead of a target path.
     */
    public String getLinkTarget()
    {
        if (backupFile.isFileSystemObject())
        {
            return backupFile.getFileSystemObjectTargetCanonicalPath();
        }

        return "";
    }

    /**
     * Same lookup as getLinkTarget, but the result, empty for non-objects, is URL-encoded.
     */
    public String getSafeLinkTarget()
    {
        String linkPath = "";

        if (backupFile.isFileSystemObject())
        {
            linkPath = backupFile.getFileSystemObjectTargetCanonicalPath();
        }

        return BackupSetActions.urlEncode(linkPath);
    }

    public boolean isBFDeleted()
    {
        return backupFile.isDeleted();
    }

    /**
     * True when the stored file is marked deleted or the searcher flagged this entry as an older
     * version.
     */
    public boolean isDeleted()
    {
        return isBFDeleted() || logicallyDeleted;
    }

    public void setLogicallyDeleted(boolean deleted)
    {
        logicallyDeleted = deleted;
    }

    public void setLinkPath(String linkTarget)
    {
        linkPath = linkTarget;
    }

    public String getLinkPath()
    {
        return linkPath;
    }

    /**
     * Writes selected, name and linkPath, then the BackupFile; logicallyDeleted is not part of
     * this form, and parseBytes must read in exactly this order.
     */
    @Override
    public int write(BlockWriter bw) throws BdbException
    {
        bw.writeBoolean(selected);
        bw.writeString(name);
        bw.writeString(linkPath);

        backupFile.write(bw);

        return bw.length();
    }

    @Override
    public int parseBytes(byte[] bytes, int offset, int length) throws BdbException
    {
        // i is the running read position; each read returns the index just past what it consumed.
        int i = offset;
        try
        {
            StringBuffer stringbuffer = new StringBuffer(512);
            selected = NumberUtil.readBoolean(bytes, i++);
            i = StringUtil.readString(bytes, i, true, "UTF8", stringbuffer);
            name = stringbuffer.toString();
            i = StringUtil.readString(bytes, i, true, "UTF8", stringbuffer);
            linkPath = stringbuffer.toString();
            // The BackupFile gets only the bytes left in the record: with offset 100, length 50
            // and i at 120 after the header, it is given 30.
            backupFile = new BackupFile();
            // Reading the BackupFile moves i forward, so the value returned covers the BackupFile
            // as well.
            i = backupFile.parseBytes(bytes, i, length - (i - offset));
            // Rejects a parse that ended beyond offset + length, so callers never receive a
            // position outside the record.
            if (i > length + offset)
            {
                throw new BdbException("[SearchDirBean.parseBytes] iIdx=" + i + " > iLength+iOffset=" + (length + offset));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // The encoding error is wrapped so callers handle only BdbException.
            throw new BdbException("[SearchDirBean.parseBytes] Unexpected UnsupportedEncodingException", e);
        }
        return i;
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    /**
     * Both copy and clone go through the copy constructor, so the copy still shares the wrapped
     * BackupFile.
     */
    @Override
    public Object copy()
    {
        return new CloudFileSearcher$SearchDirBean(this);
    }

    /**
     * Compares the extension type with the string forms of three InventoryType values: Vm,
     * VmTemplate and VmHiddenFolder.
     */
    public boolean isVMFolderToBeHidden()
    {
        if (InventoryType.Vm.toString().equals(backupFile.getExtType()) || InventoryType.VmTemplate.toString().equals(backupFile.getExtType()) || InventoryType.VmHiddenFolder.toString().equals(backupFile.getExtType()))
            return true;
        
        return false;
    }
    
    /**
     * Same test for the two VM device types, floppy drive and hard disk.
     */
    public boolean isVMFolderType()
    {
        if (InventoryType.VmFloppyDrive.toString().equals(backupFile.getExtType()) || InventoryType.VmHardDisk.toString().equals(backupFile.getExtType()))
            return true;
        
        return false;
    }
}
