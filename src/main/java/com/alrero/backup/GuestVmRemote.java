package com.alrero.backup;

import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.LogUtil;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.SortedSet;

import lombok.SneakyThrows;

/**
 * A virtual machine registered on a remote host, read through the host's API: its identity comes
 * from the machine's configuration and its disks from the machine's virtual hardware, while the
 * .vmx file and the files it names are read through the host's file system.
 */
final class GuestVmRemote extends VmDiskLocator {
    private final VirtualMachine machine;
    private ArrayList<String> snapshotFiles = null;

    public GuestVmRemote(String vmxPath, VMHostBase fileSystem, VirtualMachine machine, GeneralEvent generalEvent) {
        super(vmxPath, fileSystem, generalEvent);
        this.machine = machine;
    }

    @Override
    public final synchronized void load() {
        if (debugEnabled6)
            System.out.println(LogUtil.getLogPrefix() + "[GuestVmRemote.load]");
        VirtualMachineConfigInfo config = machine == null ? null : machine.getConfig();
        if (config == null) {
            throw new VmException("[GuestVmRemote.load] Failed to read the configuration of " + vmxPath);
        }
        vmName = config.getUuid();
        vmDirectory = config.getName();
        vmId = machine.getMOR().getVal();
    }

    @Override
    public final ArrayList<FileEntry> listDisks() {
        ArrayList<FileEntry> disks = new ArrayList<FileEntry>();
        VirtualMachineConfigInfo config = machine == null ? null : machine.getConfig();
        VirtualDevice[] devices = config == null || config.getHardware() == null ? null : config.getHardware().getDevice();
        for (int i = 0; devices != null && i < devices.length; i++) {
            if (devices[i] instanceof VirtualDisk && devices[i].getBacking() instanceof VirtualDeviceFileBackingInfo) {
                String fileName = ((VirtualDeviceFileBackingInfo) devices[i].getBacking()).getFileName();
                if (fileName != null && !"".equals(fileName))
                    disks.add(toVmFile(new FilePath(fileName)));
            }
        }
        return disks;
    }

    /**
     * The independent disks of the machine, which a snapshot does not cover.
     */
    @SneakyThrows(IOException.class)
    public final ArrayList<String> getSnapshotFiles() {
        return getIndependentDisks();
    }

    /**
     * Sets the disks to leave out and loads the machine's file paths without them.
     */
    public final void setSnapshotFiles(ArrayList<String> files) {
        snapshotFiles = files;
        loadVmFilePaths(snapshotFiles);
    }

    /**
     * The disk and snapshot files loaded by setSnapshotFiles.
     */
    public final SortedSet<FileEntry> getFiles() {
        return getDeltaFiles();
    }
}
