/*
 * Represents one VDDK disk as a config file in the backup tree, holding a VddkDisk and a session
 * node that can turn the disk into a backup entry. The main constructor derives a parent directory
 * from the disk's display path and names the node after its config file name; the stream
 * constructor leaves diskInfo to readConfig. createDiskEntry and canAccess delegate to the session
 * node only when it is a VmDriveConfig, and otherwise return null and false. writeTo and
 * readConfig persist the disk after the base state.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.vmware.vddk.VddkConnection;
import com.ixdaria.afc.vmware.vddk.VddkException2;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import lombok.SneakyThrows;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.util.ArrayList;

public final class VddkDiskFile extends ConfigFile {
    
    private static final VmwareObjectType fileType = VmwareObjectType.FileVmVddkDisk;
    
    private VddkDisk diskInfo;
    private String fullName;
    private String dest2CloudIdx;
    private String checkStartTime;
    /**
     * Used by createDiskEntry and canAccess only when it is a VmDriveConfig.
     */
    private ManagedEntityConfig backupSession;
    
    private VddkDiskFile(VmInventoryHelper context, VddkDisk diskInfo, VMHostInfo tmp, String dest2CloudIdx, String checkStartTime, ManagedEntityConfig backupSession) {
        super(context, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);
        this.diskInfo = diskInfo;
        super.fileType = FileType.VmVddkDiskFile;
        super.fileName = "";
        String file = diskInfo.getDisplayPath();
        String name = FileUtil.getSeparatorString(file);
        // fullName becomes the parent directory of the display path and is made to end with the
        // separator string.
        this.fullName = FileUtil.getParentPath(file);
        // make sure the parent path ends with the separator
        if (this.fullName.endsWith(name) == false) {
            this.fullName += name;
        }
        this.dest2CloudIdx = dest2CloudIdx;
        this.checkStartTime = checkStartTime;
        this.backupSession = backupSession;
        super.setName2(diskInfo.getConfigFileName());
        // Without caller-supplied info, a fresh VMHostInfo labelled with the URL-decoded config
        // file name is used.
        if (tmp == null) {
            tmp = VMHostInfo.create();
            tmp.setText(VmInventoryHelper.decodeUrl(diskInfo.getConfigFileName()));
        }
        super.initialize(tmp);
    }
        
    /**
     * Stream constructor: diskInfo stays null until readConfig fills it.
     */
    VddkDiskFile(VmInventoryHelper context, short flags, int filter, int cgFolder, String path, byte[] data) {
        super(context, flags, filter, cgFolder, path, data);
    }
    
    public static VddkDiskFile create(VmInventoryHelper context, VddkDisk diskInfo, VMHostInfo tmp, String dest2CloudIdx,String checkStartTime, ManagedEntityConfig backupSession) {
        // Returns null unless context, diskInfo, dest2CloudIdx and checkStartTime are all
        // non-null; tmp and backupSession may be null.
        if (context != null && diskInfo != null && dest2CloudIdx != null && checkStartTime != null) {
            return new VddkDiskFile(context, diskInfo, tmp, dest2CloudIdx,checkStartTime, backupSession);
        }
        return null;
    }

    @Override
    public final VmwareObjectType getEntityType() {
        return fileType;
        }

    @Override
    public final String getParentName() {
        return InventoryType.VddkFile.toString();
        }

    @Override
    public final void writeTo(DataOutput out) {
        super.writeTo(out);
        // The disk follows the base state, and readConfig reads it back at the same point.
        diskInfo.writeTo(out);
    }

    @Override
    public final void readConfig(DataInput in) {
        super.readConfig(in);
        // A placeholder VddkDisk is built first and then filled from the stream.
        this.diskInfo = new VddkDisk(getHelper(),null,null,-1,0L,null,null);
        this.diskInfo.readFrom(in);
    }

    public final void setModifiedTime(long modifiedTime) {
        super.setLastModified(modifiedTime);
    }

    @SneakyThrows
    public final boolean ensureFileExists() {
        File file = new File(this.path);
        if (file.exists()) {
            super.setLastModified(file.lastModified());
            return true;
        }
        File parent = new File(FileUtil.getParentPath(this.path));
        if (parent.exists() == false) {
            parent.mkdirs();
        }
        file.createNewFile();
        super.setLastModified(file.lastModified());
        return true;
    }
    
    public final BackupFile2 createDiskEntry(VddkSession session,VddkConnection vddk_connector,String path,String resolvedPath,String snapshotRef,String driveData,String mType) {
        BackupFile2 entry = null;
        // Returns null unless the session node is a VmDriveConfig and its createVddkSpec returns
        // an entry.
        if (this.backupSession instanceof VmDriveConfig) {
            driveData = BackupSetActions.normalizeType(path,driveData);
            VmDriveConfig drives = (VmDriveConfig)this.backupSession;
            if ((entry = drives.createVddkSpec(session,vddk_connector,path, resolvedPath,driveData)) != null) {
                entry.setDriveData(driveData);
                entry.setResolvedPath(resolvedPath);
                // snapshotRef is stored as the entry's delta path.
                entry.setDeltaPath(snapshotRef);
                String name = entry.getName();
                String filePath = "";
                String fileResolvedPath = "";
                // The entry's path becomes this file's parent directory plus the entry name, or
                // the bare name when this file's path is null or empty; for example a path of
                // a/b/disk.vmdk and entry name x gives a/b/x. The resolved path is built the same
                // way.
                if (getPath() != null && "".equals(getPath()) == false) {
                    filePath = FileUtil.getParentPath(getPath())+"/";
                }
                if (getResolvedPath() != null && "".equals(getResolvedPath()) == false) {
                    fileResolvedPath = FileUtil.getParentPath(getResolvedPath())+"/";
                }
                entry.setPath(filePath+name);
                entry.setResolvedPath(fileResolvedPath+name);
                entry.buildPath(FileUtil.getParentPath(this.path), name, mType);
            }
        }        
        return entry;
    }
    
    public final boolean canAccess(VddkSession session, VddkConnection vddk_connector) throws VddkException2 {
        if (this.backupSession instanceof VmDriveConfig) {
            VmDriveConfig disk = (VmDriveConfig)this.backupSession;
            // True only when the session node is a VmDriveConfig whose scanDeltaChanges returns
            // true; a VddkException2 from it propagates to the caller.
            if (disk.scanDeltaChanges(session, vddk_connector)) {
                return true;
            }
        }
        return false;
    }
    
    public final String getVddkPath() {
        return this.diskInfo.getPath();
    }
     
    public final void collectPaths(String path,ArrayList<String> fileList,ArrayList<String> fileListResolved) {
        this.diskInfo.remapPath(path, fileList,fileListResolved);
    }
    
    public final boolean isReady2() {
        return this.diskInfo.exists();
    }
    
    public final void setCredentials(InventoryLink vCenter) {
        // vCenter must be non-null; the disk is recreated from the value of its checksum() method.
        this.diskInfo.recreate(vCenter.checksum());
    }
}
