package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * VMware Player, and the base of the Workstation, Fusion and server hosts: guests on this
 * computer, driven through the vmrun command line, whose files are read and written directly.
 */
class VMPlayerHost extends VMHostBase
{
    protected Vmrun vmrun;
    protected String description = "";

    VMPlayerHost(String host, String username, String password, String port, String sshPort, BackupSetEvent event, VMHostType hostType)
    {
        super(host, username, password, port, sshPort, event, hostType);
    }

    /**
     * Builds the vmrun driver and reads the product version from it.
     */
    protected void initInstance() throws VmErrorE, VmErrorI
    {
        vmrun = new Vmrun(hostType, port, username, password);
        version = vmrun.getVersion();
        description = hostType.getConfigPath() + " " + version;
    }

    protected void connect()
    {
        initInstance();
        label = getDescription();
    }

    protected void disconnect()
    {
        // nothing is held open for a local host
    }

    public String getDescription()
    {
        return description;
    }

    public VMHostType getVmType()
    {
        return hostType;
    }

    /** A local host has no vSphere service. */
    public ServiceInstance getServiceInstance()
    {
        return null;
    }

    public InventoryNavigator getInventoryNavigator()
    {
        return null;
    }

    protected void loadRegisteredVMs(String user, String pwd, GeneralEvent helper)
    {
        loadRegisteredVMs(helper);
    }

    /**
     * Adds the guests vmrun lists as running.
     */
    protected void loadRegisteredVMs(GeneralEvent helper)
    {
        for (String vmx : vmrun.listRunningVMs())
        {
            snapshots.add(new LocalGuestVm(vmx, this, helper));
        }
    }

    /** A local host has no datastores. */
    protected void loadDatastoreMap()
    {
    }

    public String getLogicalPath(String path)
    {
        return path;
    }

    public String getPhysicalPath(String path)
    {
        return path;
    }

    /** The path as the host names it ("[datastore] path" where the host has datastores). */
    public String resolveFilePath(String fullDiskPath)
    {
        return getLogicalPath(fullDiskPath);
    }

    /** The file system path of a path as the host names it. */
    public String toDatastorePath(String path)
    {
        return getPhysicalPath(path);
    }

    public String getSeparator(VmDiskLocator gvm)
    {
        return File.separator;
    }

    protected String getVmPath(VmDiskLocator gvm)
    {
        return gvm.getVmxPath();
    }

    public boolean fileExists(String path)
    {
        return new File(path).exists();
    }

    public long getFileSize(String path)
    {
        return new File(path).length();
    }

    public long getLastModified(String path)
    {
        return new File(path).lastModified();
    }

    public boolean isDirectory(String path)
    {
        return new File(path).isDirectory();
    }

    public void deleteFile(String path)
    {
        File file = new File(path);
        if (file.exists() && !file.delete())
            throw new VmException("Cannot delete " + path);
    }

    public void deleteDirectory(String path)
    {
        File[] children = new File(path).listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
            if (children[i].isDirectory())
                deleteDirectory(children[i].getPath());
            else
                deleteFile(children[i].getPath());
        }
        deleteFile(path);
    }

    public void setLastModified(String path, long time)
    {
        new File(path).setLastModified(time);
    }

    @SneakyThrows
    public InputStream openInputStream(String src)
    {
        return new FileInputStream(src);
    }

    public OutputStream openOutputStream(String dest, long size) throws IOException
    {
        return new FileOutputStream(dest);
    }

    public void renameFile(String oldFilePath, String newFilePath)
    {
        if (!new File(oldFilePath).renameTo(new File(newFilePath)))
            throw new VmException("Cannot rename " + oldFilePath + " to " + newFilePath);
    }

    public void takeSnapshot(VmDiskLocator loc, String name, String description, boolean saveState, boolean quiesce)
    {
        vmrun.takeSnapshot(loc.getVmxPath(), name, description, saveState, quiesce);
    }

    public void removeSnapshot(VmDiskLocator loc, String name)
    {
        vmrun.deleteSnapshot(loc.getVmxPath(), name);
    }

    /** Guests of a local host are addressed by their vmx path; there is nothing to select. */
    public void selectVm(String vmName)
    {
    }

    /**
     * Looks the snapshot up in the names vmrun lists for the guest.
     */
    public boolean hasSnapshot(VmDiskLocator loc, String name)
    {
        for (Object line : vmrun.listSnapshots(loc.getVmxPath()).getAllLines())
        {
            if (name.equals(((String) line).trim()))
                return true;
        }
        return false;
    }

    public boolean containsSnapshot(VmDiskLocator loc, String name)
    {
        return hasSnapshot(loc, name);
    }

    /** Removing the backup snapshot merges its changes back into the disks. */
    public void commitSnapshot(VmDiskLocator loc)
    {
        removeSnapshot(loc, getSnapshotName());
    }

    public void refresh()
    {
        listSnapshots();
    }

    public boolean isPoweredOn(VmDiskLocator gvm) throws VmException
    {
        return isPoweredOnByVmrun(gvm, vmrun);
    }

    protected final boolean isPoweredOnByVmrun(VmDiskLocator gvm, Vmrun runner)
    {
        File vmx = new File(gvm.getVmxPath());
        for (String running : runner.listRunningVMs())
        {
            if (vmx.equals(new File(running)))
                return true;
        }
        return false;
    }

    /** Stops the guest (for a cold backup of its files). */
    public void powerOffGuest(VmDiskLocator gvm)
    {
        vmrun.stop(gvm.getVmxPath());
    }

    /** Starts the guest again. */
    public void powerOnGuest(VmDiskLocator gvm)
    {
        vmrun.start(gvm.getVmxPath());
    }

    public void registerVm(String vmxPath)
    {
        vmrun.register(vmxPath);
    }

    public void unregisterVm(VmDiskLocator gvm)
    {
        vmrun.unregister(gvm.getVmxPath());
    }
}
