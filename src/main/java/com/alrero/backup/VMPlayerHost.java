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
import java.rmi.RemoteException;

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

    public void disconnect()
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
        return exists(path);
    }

    public long getFileSize(String path)
    {
        return getSize(path);
    }

    @SneakyThrows
    public InputStream openInputStream(String src)
    {
        return openRemoteStream(src);
    }

    public OutputStream openOutputStream(String dest, long size) throws IOException
    {
        return getOutputStream(dest, size);
    }

    public boolean exists(String path)
    {
        return new File(path).exists();
    }

    public long getSize(String path)
    {
        return new File(path).length();
    }

    public InputStream openRemoteStream(String path) throws IOException
    {
        return new FileInputStream(path);
    }

    public OutputStream getOutputStream(String path, long size) throws IOException
    {
        return new FileOutputStream(path);
    }

    public boolean mkdirs(String path)
    {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    /** Copies a file of the host to a local path. */
    public void downloadFile(String remotePath, String localPath) throws IOException
    {
        InputStream in = openRemoteStream(getPhysicalPath(remotePath));
        try
        {
            OutputStream out = new FileOutputStream(localPath);
            try
            {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) != -1;)
                    out.write(buf, 0, n);
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
    }

    /** Nothing is held for a file of a local host. */
    public void release(String path)
    {
    }

    /** Local files grow as they are written. */
    public void preallocate(String path, long size)
    {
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

    public void renameFile(String oldFilePath, String newFilePath)
    {
        if (!new File(oldFilePath).renameTo(new File(newFilePath)))
            throw new VmException("Cannot rename " + oldFilePath + " to " + newFilePath);
    }

    /** The vmx path of the registered guest with the given UUID, or null. */
    public String getVmxPath(String vmUuid, String deviceLabel) throws RemoteException
    {
        VmDiskLocator loc = getSnapshotByName(vmUuid);
        return loc != null ? loc.getVmxPath() : null;
    }

    /** A guest of a local host never waits on a question of the host. */
    public void checkVmReady(VmDiskLocator loc)
    {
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
