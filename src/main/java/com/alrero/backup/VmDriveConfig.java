/*
 * Models one drive of a virtual machine (a hard disk or a floppy) as an inventory configuration
 * entry that belongs to a parent VmConfig. The private constructor works out the drive's file
 * description and device name. For a disk-backed VirtualDisk it also builds a VddkDisk holding the
 * path, key, capacity, adapter type and disk type. Most inventory overrides return fixed answers,
 * while naming, filtering, entity lookup and file listing defer to the parent config. Both
 * scanDeltaChanges and createVddkSpec go through prepareDelta, which reads the disk's change ID
 * from the parent's snapshot and queries changed disk areas. Unless it is only scanning, it then
 * reads those changes into a BackupFile2.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.vmware.vddk.VddkConnection;
import com.ixdaria.afc.vmware.vddk.VddkException2;
import com.ixdaria.afc.vmware.vddk.VddkFailure;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import com.vmware.vim25.DiskChangeInfo;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.VirtualBusLogicController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskAdapterType;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskVer2BackingInfo;
import com.vmware.vim25.VirtualDiskSeSparseBackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualDiskType;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.util.ArrayList;

public final class VmDriveConfig extends ManagedEntityConfig<ManagedEntity>
{
    /**
     * Shared by every instance; the static block sets it to VmDrive, and getEntityType returns it.
     */
    private static VmwareObjectType driveType;
    private FileVmConfig diskInfo;
    private String fileId;
    private VmConfig parentConfig;
    private EntityStatus owner;
    private String deviceName;
    private VddkDisk vddkDisk;
    private String workDir;
    
    private VmDriveConfig(final VmInventoryHelper inv, final FileEntry file, final VMHostInfo hostInfo, final VmConfig vmConfig, final String workDir, final EntityStatus status, final VirtualDevice virtualDevice) {
        this(inv, (short)0, 0, 0, "<INIT>", ManagedEntityConfig.EMPTY_BYTES);
        this.parentConfig = vmConfig;
        this.workDir = workDir;
        this.diskInfo = FileVmConfig.create(inv, file, null, this.workDir, this.getName2(), this, false);
        this.fileId = file.getFileId();
        this.owner = status;
        this.deviceName = VmConfig.deviceKey(virtualDevice);
        // The VddkDisk is built only for a non-floppy VirtualDisk on a disk-backed parent.
        // Otherwise vddkDisk stays null, so getParentName reports VmHardDisk and getDiskKey
        // returns -1.
        if (!this.isFloppy() && virtualDevice instanceof VirtualDisk && this.parentConfig.isDiskBacked()) {
            final String diskPath = FileUtil.convertPath(this.diskInfo.getPath());
            final String fileId = this.fileId;
            final int key = virtualDevice.getKey();
            final long capacityInKB = ((VirtualDisk)virtualDevice).getCapacityInKB();
            final VirtualDevice controller = this.parentConfig.findDeviceByKey(virtualDevice.getControllerKey());
            // Maps the controller class to an adapter name: IDE gives ide, BusLogic gives
            // busLogic, LSI Logic or LSI SAS gives lsiLogic, and ParaVirtual SCSI gives "pvscsi".
            // Any other controller, or no controller found for the key, gives null.
            final String adapterType = (controller instanceof VirtualIDEController) ? VirtualDiskAdapterType.ide.toString() : ((controller instanceof VirtualBusLogicController) ? VirtualDiskAdapterType.busLogic.toString() : (((controller instanceof VirtualLsiLogicController) || (controller instanceof VirtualLsiLogicSASController)) ? VirtualDiskAdapterType.lsiLogic.toString() : ((controller instanceof ParaVirtualSCSIController) ? "pvscsi" : null)));
            final VirtualDeviceBackingInfo backing = virtualDevice.getBacking();
            // Derives the disk type from the backing class. Flat v1 gives preallocated, and sparse
            // v1 or v2 gives seSparse. For flat v2 the thin and eager-scrub flags decide, so
            // thin=true with eagerScrub=true still gives thin. Any other backing gives null.
            this.vddkDisk = new VddkDisk(inv, diskPath, fileId, key, capacityInKB, adapterType, (backing instanceof VirtualDiskFlatVer1BackingInfo) ? diskTypeName(Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false)) : ((backing instanceof VirtualDiskFlatVer2BackingInfo) ? diskTypeName(((VirtualDiskFlatVer2BackingInfo)backing).getThinProvisioned(), ((VirtualDiskFlatVer2BackingInfo)backing).getEagerlyScrub(), Boolean.valueOf(false)) : ((backing instanceof VirtualDiskSparseVer1BackingInfo) ? diskTypeName(Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true)) : ((backing instanceof VirtualDiskSparseVer2BackingInfo) ? diskTypeName(Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true)) : null))));
        }
        // initialize runs last, so it sees every field already set.
        this.setAlias(this.diskInfo.getDisplayName());
        this.initialize(hostInfo);
    }
    
    /**
     * Leaves every drive-specific field null and workDir empty; only the private constructor fills
     * them in.
     */
    VmDriveConfig(final VmInventoryHelper vmInventoryHelper, final short n, final int n2, final int n3, final String s, final byte[] array) {
        super(vmInventoryHelper, n, n2, n3, s, array);
        this.diskInfo = null;
        this.fileId = null;
        this.parentConfig = null;
        this.owner = null;
        this.deviceName = null;
        this.vddkDisk = null;
        this.workDir = "";
    }
    
    public static VmDriveConfig create(final VmInventoryHelper vmInventoryHelper, final FileEntry fileEntry, final VMHostInfo vmHostInfo, final VmConfig vmConfig, final String workDir, final EntityStatus entityStatus, final VirtualDevice virtualDevice) {
        // vmHostInfo is the only argument allowed to be null; if any other argument is null, no
        // instance is built.
        if (vmInventoryHelper != null && fileEntry != null && vmConfig != null && workDir != null && entityStatus != null && virtualDevice != null) {
            return new VmDriveConfig(vmInventoryHelper, fileEntry, vmHostInfo, vmConfig, workDir, entityStatus, virtualDevice);
        }
        return null;
    }
    
    @Override
    public final VmwareObjectType getEntityType() {
        return VmDriveConfig.driveType;
    }
    
    @Override
    public final String getParentName() {
        // A floppy is checked first, so it is never reported as a VDDK disk.
        if (this.isFloppy()) {
            return InventoryType.VmFloppyDrive.toString();
        }
        if (this.vddkDisk != null) {
            return InventoryType.VddkVmHardDisk.toString();
        }
        return InventoryType.VmHardDisk.toString();
    }
    
    @Override
    public final String getSearchPath() {
        return "";
    }
    
    @Override
    public final ManagedEntity getEntity2() {
        return null;
    }
    
    @Override
    public final ManagedEntity findEntity() {
        // A drive has no managed entity of its own, so the lookup goes to the owning VM's config.
        if (this.parentConfig != null) {
            return this.parentConfig.findEntity();
        }
        return super.findEntity();
    }
    
    @Override
    public final boolean matchesEntity(final ManagedEntity managedEntity) {
        return false;
    }
    
    @Override
    protected final ArrayList<ManagedEntityConfig> getChildren(final boolean b) {
        return null;
    }
    
    @Override
    public final boolean isSupported() {
        return false;
    }
    
    @Override
    public final boolean isSynced() {
        return true;
    }
    
    @Override
    public final boolean applyEntity(final ManagedEntity managedEntity, final boolean b, final boolean b2) {
        return true;
    }
    
    @Override
    public final boolean isRequired() {
        return false;
    }
    
    @Override
    public final boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof VmDriveConfig)) {
            return false;
        }
        final VmDriveConfig vmDriveConfig = (VmDriveConfig)o;
        // Equality depends only on the checksums, whatever the other fields hold.
        return this.getChecksum() == vmDriveConfig.getChecksum();
    }
    
    public final String getDeviceName() {
        return this.deviceName;
    }
    
    @Override
    public final boolean isEditable() {
        return false;
    }
    
    @Override
    public final boolean isVirtual() {
        return true;
    }
    
    @Override
    public final String getResolvedName() {
        String s = super.getResolvedName();
        if (this.parentConfig != null) {
            // Nests the name under the parent: a parent resolving to "vm1" and this drive to
            // "disk1" give "vm1/disk1".
            s = this.parentConfig.getResolvedName() + "/" + s;
        }
        return s;
    }
    
    @Override
    public final ArrayList<ConfigFile> getFiles2() {
        if (this.parentConfig == null) {
            return null;
        }
        final ArrayList<ConfigFile> list = new ArrayList<ConfigFile>();
        // With a VddkDisk, the list holds at most one VddkDiskFile. Otherwise it holds a
        // FileVmConfig for each of the parent's cached files whose type and path match diskInfo.
        // An entry whose creation throws is left out.
        if (this.vddkDisk != null) {
            try {
                list.add(VddkDiskFile.create(this.getHelper(), this.vddkDisk, null, this.workDir, this.getName2(), this));
            }
            catch (Exception ex) {}
        }
        else {
            final ArrayList<ManagedEntityConfig> cachedFiles = this.parentConfig.getCachedFiles(false);
            for (int i = 0; cachedFiles != null && i < cachedFiles.size(); ++i) {
                final ConfigFile file = (ConfigFile)cachedFiles.get(i);
                if (file.getFileType() == this.diskInfo.getFileType() && file.getPath().equals(this.diskInfo.getPath())) {
                    try {
                        list.add(FileVmConfig.create(this.getHelper(), (FileEntry)file.getRawObject(), null, this.workDir, this.getName2(), this, false));
                    }
                    catch (Exception ex2) {}
                }
            }
        }
        // An empty list is returned as null, the same as when there is no parent.
        return (list.size() > 0) ? list : null;
    }
    
    @Override
    protected final String buildFilter() {
        if (this.parentConfig != null) {
            // Scopes the filter to the parent entity, for example "<parentId>/<name>".
            return this.parentConfig.getEntityId() + "/" + this.getName2();
        }
        return this.getName2();
    }
    
    @Override
    public final String getOwnerPath() {
        if (this.parentConfig != null && this.parentConfig.getOverridePath() != null) {
            // A parent with an override path suppresses this drive's own owner path.
            return null;
        }
        return super.getOwnerPath();
    }
    
    public final String buildData() {
        return this.fileId;
    }
    
    public final VmConfig buildPath() {
        return this.parentConfig;
    }
    
    @Override
    public final EntityStatus getPermissionLevel() {
        return this.owner;
    }
    
    private boolean isFloppy() {
        return FileType.VmFloppyFile == this.diskInfo.getFileType();
    }
    
    public final int getDiskKey() {
        // The VDDK disk index is the device key passed in at construction, and prepareDelta
        // matches snapshot devices by it.
        return (this.vddkDisk != null) ? this.vddkDisk.getDiskIndex() : -1;
    }
    
    private BackupFile2 prepareDelta(final VirtualMachineSnapshot virtualMachineSnapshot, final VddkSession vddkSession, final VddkConnection vddkConnection, final String refId, final String fileName, final String fileDir, final boolean scanOnly) {
        try {
            // Change-area queries need both a snapshot and change tracking enabled in its
            // configuration; without either, the method fails before touching any device.
            if (virtualMachineSnapshot == null) {
                throw new VddkException2("Not snapshot (VDDK)");
            }
            if (!virtualMachineSnapshot.getConfig().getChangeTrackingEnabled()) {
                throw new VddkException2("Change tracking option is not enabled (VDDK)");
            }
            final VirtualDevice[] device = virtualMachineSnapshot.getConfig().getHardware().getDevice();
            final VirtualMachine vm = this.parentConfig.getVm();
            long diskSizeBytes = 0L;
            VirtualDeviceBackingInfo backing = null;
            if (device != null) {
                for (final VirtualDevice virtualDevice : device) {
                    // Finds the snapshot's VirtualDisk whose key equals the VDDK disk index.
                    // Shifting KB left by 10 gives bytes, so 1048576 KB becomes 1073741824. If
                    // nothing matches, backing stays null and the unknown-backing error below is
                    // thrown.
                    if (virtualDevice instanceof VirtualDisk && this.vddkDisk.getDiskIndex() == virtualDevice.getKey()) {
                        diskSizeBytes = ((VirtualDisk)virtualDevice).getCapacityInKB() << 10;
                        backing = virtualDevice.getBacking();
                        break;
                    }
                }
            }
            String changeId;
            if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
                changeId = ((VirtualDiskFlatVer2BackingInfo)backing).getChangeId();
            }
            else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                changeId = ((VirtualDiskRawDiskMappingVer1BackingInfo)backing).getChangeId();
            }
            else if (backing instanceof VirtualDiskRawDiskVer2BackingInfo) {
                changeId = ((VirtualDiskRawDiskVer2BackingInfo)backing).getChangeId();
            }
            else if (backing instanceof VirtualDiskSeSparseBackingInfo) {
                changeId = ((VirtualDiskSeSparseBackingInfo)backing).getChangeId();
            }
            else {
                if (!(backing instanceof VirtualDiskSparseVer2BackingInfo)) {
                    throw new VddkException2("VDDK not support (VM virtual device) [Reason: Unknown VirtualDeviceBackingInfo]");
                }
                changeId = ((VirtualDiskSparseVer2BackingInfo)backing).getChangeId();
            }
            // A backing type that carries a change ID can still return null for it, and that case
            // fails separately.
            if (changeId == null) {
                throw new VddkFailure("VDDK not support (VM virtual device) [Reason: No next change ID]");
            }
            long startOffset = 0L;
            DiskChangeInfo diskChangeInfo = null;
            final ArrayList list = new ArrayList();
            VddkDisk2 vddkDisk2 = null;
            try {
                // The first file name comes from the caller's fileName and fileDir, and the second
                // comes from null arguments. The VddkDisk2's getFilter() value is passed as the
                // change-ID argument of each query.
                vddkDisk2 = new VddkDisk2(this.getHelper(), this.vddkDisk.getVddkFileName(fileName, fileDir), this.vddkDisk.getVddkFileName(null, null), this, refId, changeId);
                // When only scanning, a single query is enough; otherwise walk the whole disk.
                do {
                    // Each reply is kept. The next query starts at reply.startOffset +
                    // reply.length, so a 10 GiB disk whose first reply covers 0 to 4 GiB is
                    // queried again from 4 GiB, and so on until the end reaches diskSizeBytes.
                    diskChangeInfo = vm.queryChangedDiskAreas(virtualMachineSnapshot, this.getDiskKey(), startOffset, vddkDisk2.getFilter());
                    list.add(diskChangeInfo);
                } while (!scanOnly && (startOffset = diskChangeInfo.startOffset + diskChangeInfo.length) < diskSizeBytes);
            }
            catch (Exception ex) {
                // Any error while building the VddkDisk2 or querying is rethrown as VddkFailure
                // with the cause attached.
                throw new VddkFailure("Fail to generate delta info (VDDK)", ex);
            }
            // A scan stops after the queries; only a full run reads the changed blocks through the
            // session and connection and wraps them in a BackupFile2.
            if (!scanOnly) {
                vddkDisk2.readChanges(vddkSession, vddkConnection, list);
                return BackupFile2.create(this.getHelper(), vddkDisk2, null, this.workDir, this.getName2(), this);
            }
            return null;
        }
        catch (Throwable thrown) {
            // Whatever was thrown above, including the VddkException2 and VddkFailure instances,
            // reaches the caller as the same object.
            throw sneakyThrow(thrown);
        }
    }
    
    public final BackupFile2 createVddkSpec(final VddkSession vddkSession, final VddkConnection vddkConnection, final String refId, final String fileName, final String fileDir) {
        if (!this.isFloppy()) {
            this.getHelper().logDebug("VmDriveConfig.createVddkSpec() : " + this.getEntityId() + " (VDDK refID) : " + refId);
            // The snapshot comes from the parent config, and refId is passed through for the delta
            // files; a floppy yields null.
            return this.prepareDelta(this.parentConfig.findSnapshot(), vddkSession, vddkConnection, refId, fileName, fileDir, false);
        }
        return null;
    }
    
    public final boolean scanDeltaChanges(final VddkSession vddkSession, final VddkConnection vddkConnection) throws VddkException2 {
        if (!this.isFloppy()) {
            // Both checks run before any snapshot work, and the failed VddkDisk check's validation
            // message is put into the error.
            if (this.vddkDisk == null) {
                throw new VddkException2("VDDK not enabled");
            }
            if (!this.vddkDisk.checksum()) {
                throw new VddkException2("VDDK not support (VM virtual device) [Reason: " + this.vddkDisk.getValidationError() + "]");
            }
            // Scan mode returns null and is used only to surface errors; true means the queries
            // succeeded, while a floppy returns false without scanning.
            this.prepareDelta(this.parentConfig.findSnapshot(), vddkSession, vddkConnection, null, null, null, true);
            return true;
        }
        return false;
    }
    
    private static String diskTypeName(final Boolean b, final Boolean b2, final Boolean b3) {
        // Thin wins over eager-scrub, which wins over sparse, and a null Boolean counts as false,
        // so (null, null, null) gives preallocated.
        if (b != null && b) {
            return VirtualDiskType.thin.toString();
        }
        if (b2 != null && b2) {
            return VirtualDiskType.eagerZeroedThick.toString();
        }
        if (b3 != null && b3) {
            return VirtualDiskType.seSparse.toString();
        }
        return VirtualDiskType.preallocated.toString();
    }
    
    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return null;
    }
    
    // Rethrows checked VDDK exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased, so the original throwable is rethrown unwrapped; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
    
    static {
        VmDriveConfig.driveType = VmwareObjectType.VmDrive;
    }
}
