/*
 * Works against an ESX or vCenter endpoint through the vim25 inventory, overriding inherited
 * behaviour where this host kind differs. When usesSsh is true, openApiOutputStream records each
 * SCP upload in streams, and the pending, progress, error and clear methods read that list instead
 * of the superclass state. Several answers depend on the AboutInfo version: below 4, the instance
 * name, the accepted config options and VDDK readiness all change. maintainSession sets esxBasic
 * from the license editions of the first host found.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.io.SCPOutputStream;
import com.ixdaria.ani.util.VersionInfo;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Uses SOAP APIs from vCenter Servers or ESX hosts.
 */
public final class VmHostEsx extends VMHostVCenter {
  public VmHostEsx(String url, String username, String password, String vmrunPath, String diskLib,
                   BackupSetEvent helper, VMHostType type) {
    super(url, username, password, vmrunPath, diskLib, helper, type);
  }

  @Override
  protected void maintainSession() {
    // Any failure, including finding no host, reaches the caller as a VmException that keeps only
    // the message text.
    try {
      ManagedEntity[] hosts = getInventoryNavigator().searchManagedEntities("HostSystem");
      if (hosts == null || hosts.length == 0) {
        throw new VmException("Host not found");
      }
      esxBasic = isEsxBasicHost((HostSystem)hosts[0]);
    } catch (Exception e) {
      throw new VmException(e.getMessage());
    }
  }

  @Override
  public String normalizePath(String p) {
    return p;
  }

  @Override
  public String getEncodedPath(String p) {
    return p;
  }

  @Override
  protected int countPendingUploads() {
    if (!usesSsh()) return super.countPendingUploads();
    int n = 0;
    for (SCPOutputStream s: streams) {
      if (!s.isFinished()) n++;
    }
    return n;
  }

  @Override
  protected int firstPendingUpload() {
    if (!usesSsh()) return super.firstPendingUpload();
    // Gives the index of the first unfinished stream in insertion order, or -1 when every stream
    // is finished or none were opened.
    for (int i = 0; i < streams.size(); i++) {
      if (!streams.get(i).isFinished()) return i;
    }
    return -1;
  }

  @Override
  protected void updateProgress(int i) {
    if (!usesSsh()) {
      super.updateProgress(i);
      return;
    }
    try {
      SCPOutputStream s = streams.get(i);
      // The percentage is bytes written times 100 over the file size, in long arithmetic, so 50 of
      // 200 bytes gives 25 and a finished stream reports 100. Any exception, such as a bad index
      // or a zero file size, is swallowed and the report is skipped.
      helper.logProgress(s.getRemoteDir() + s.getFileName(),
        s.isFinished() ? 100 : (int)(s.getBytesWritten() * 100L / s.getFileSize()));
    } catch (Exception e) {
    }
  }

  @Override
  public String getHostPath(HostSystem h) {
    // The HostSystem argument is not consulted, so every host maps to the instance name.
    return getInstanceName();
  }

  @Override
  public String getVddkVersion() {
    return null;
  }

  @Override
  public boolean isNonEsxBasic(String sProductName) {
    // The product name is ignored, and the answer depends only on noVddkFallback.
    return noVddkFallback ? true : false;
  }

  @Override
  protected void clearUploads() {
    if (!usesSsh()) {
      super.clearUploads();
      return;
    }
    streams.clear();
  }

  @Override
  protected boolean hasUploadError() {
    if (!usesSsh()) return super.hasUploadError();
    // Returns true at the first stream with an error. uploadErrorMessage likewise returns the
    // first non-null message in list order.
    for (SCPOutputStream s: streams) {
      boolean b = s.hasError();
      if (b) return b;
    }
    return false;
  }

  @Override
  protected String uploadErrorMessage() {
    if (!usesSsh()) return super.uploadErrorMessage();
    for (SCPOutputStream s: streams) {
      String m = s.getErrorMessage();
      if (m != null) return m;
    }
    return null;
  }

  @Override
  protected OutputStream openApiOutputStream(String remoteRoot, long sizeEst) throws IOException {
    OutputStream out = super.openApiOutputStream(remoteRoot, sizeEst);
    // Only SCP streams opened in SSH mode are tracked, and these are the only ones the upload
    // methods above see.
    if (usesSsh() && out instanceof SCPOutputStream) {
      streams.add((SCPOutputStream)out);
    }
    return out;
  }

  @Override
  protected boolean isApiAvailable() {
    // True whenever SSH is in use; otherwise the superclass decides.
    if (!usesSsh() && !super.isApiAvailable()) return false;
    return true;
  }

  @Override
  protected boolean isEsx() {
    // True for VM_ESX_V2 or when the superclass already says ESX. isEsxi does the same with
    // VM_ESXI_V2.
    if (hostType != VMHostType.VM_ESX_V2 && !super.isEsx()) return false;
    return true;
  }

  @Override
  protected boolean isEsxi() {
    if (hostType != VMHostType.VM_ESXI_V2 && !super.isEsxi()) return false;
    return true;
  }

  @Override
  protected String instanceUuidOf(VirtualMachine v) {
    return findInstanceUuid(v);
  }

  @Override
  public VirtualMachine findVmByPath(Datacenter dc, String path) {
    // The datacenter argument is not used. Every VirtualMachine in the inventory is scanned, and
    // the first whose vmPathName equals path exactly, case included, is returned. VMs whose config
    // cannot be read are skipped, and a failed search prints its trace and returns null.
    try {
      InventoryNavigator ii = getInventoryNavigator();
      ManagedEntity[] es = ii.searchManagedEntities("VirtualMachine");
      if (es == null) return null;

      for (ManagedEntity e: es) {
        try {
          VirtualMachine vm = (VirtualMachine)e;
          VirtualMachineConfigInfo i = vm.getConfig();
          VirtualMachineFileInfo j = i.getFiles();
          String s = j.getVmPathName();
          if (path.equals(s)) {
            return vm;
          }
        } catch (Exception e2) {
        }
      }

      return null;

    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @Override
  protected String folderMoRef(Folder f) {
    return null;
  }

  @Override
  protected String getInstanceName() {
    // Below version 4 the name of the first compute resource is used. Otherwise, or when that
    // lookup finds nothing or fails, host is returned.
    try {
      AboutInfo a = getServiceInstance().getAboutInfo();
      String v = a.getVersion();
      if (!VersionInfo.isVersionAtLeast(v, "4")) {
        InventoryNavigator ii = getInventoryNavigator();
        ManagedEntity[] ents = ii.searchManagedEntities("ComputeResource");
        if (ents != null && ents.length > 0) {
          Object o = ents[0];
          return ((ManagedEntity)o).getName();
        }
      }
      return host;
    } catch (Exception e) {
      return host;
    }
  }

  @Override
  public String rootFolderName() {
    return InventoryType.RootServer.toString();
  }

  @Override
  public boolean isPartiallySelected(ManagedEntityConfig c) {
    // A node is partially selected when its parent name equals one of these five inventory type
    // names.
    for (String p: new String[] {
      InventoryType.RootResourcePool.toString(),
      InventoryType.DataCenter.toString(),
      InventoryType.Host.toString(),
      InventoryType.HostFolder.toString(),
      InventoryType.Cluster.toString(),
    }) {
      if (p.equals(c.getParentName())) return true;
    }
    return false;
  }

  @Override
  public boolean isExcludedNode(ManagedEntityConfig c) {
    // Nodes whose parent name is one of these nine folder or vCenter setting names are excluded.
    for (String p: new String[] {
      InventoryType.VmFolder.toString(),
      InventoryType.DatastoreFolder.toString(),
      InventoryType.NetworkFolder.toString(),
      InventoryType.VCenterLicensing.toString(),
      InventoryType.VCenterServerSettings.toString(),
      InventoryType.VCenterCustomAttributes.toString(),
      InventoryType.VCenterMessageOfTheDay.toString(),
      InventoryType.VCenterScheduledTasks.toString(),
      InventoryType.VCenterHostProfiles.toString(),
    }) {
      if (p.equals(c.getParentName())) return true;
    }
    return false;
  }

  @Override
  public void addEntityPaths(ManagedEntity e, ArrayList<String> paths, ArrayList<String> names) {
    // Every entry is inserted at index 0, so the last one added ends up first. names gets an empty
    // string per path to keep both lists aligned by index. For a compute resource, the head reads
    // resource pool path, then the resource itself.
    if (e instanceof ComputeResource) {
      ComputeResource c = helper.getComputeResource(e);
      paths.add(0, helper.getInventoryPath(c, false));
      names.add(0, "");
      paths.add(0, helper.getInventoryPath(c.getResourcePool(), false));
      names.add(0, "");
    } else if (e instanceof Datacenter) {
      // Each folder has its own try, so a failed lookup skips only that folder. With all four
      // found, the head reads datacenter, datastore folder, network folder, VM folder, then host
      // folder.
      Datacenter d = helper.getDatacenter(e);
      try {
        paths.add(0, helper.getInventoryPath(d.getHostFolder(), false));
        names.add(0, "");
      } catch (Exception ex) {
      }
      try {
        paths.add(0, helper.getInventoryPath(d.getVmFolder(), false));
        names.add(0, "");
      } catch (Exception ex) {
      }
      try {
        paths.add(0, helper.getInventoryPath(d.getNetworkFolder(), false));
        names.add(0, "");
      } catch (Exception ex) {
      }
      try {
        paths.add(0, helper.getInventoryPath(d.getDatastoreFolder(), false));
        names.add(0, "");
      } catch (Exception ex) {
      }

      // Add itself to the head of path.
      paths.add(0, helper.getInventoryPath(d, false));
      names.add(0, "");
    }
  }

  @Override
  public boolean supportsConfigOption(String opt, ComputeResource c, HostSystem h) {
    try {
      AboutInfo a = getServiceInstance().getAboutInfo();
      String v = a.getVersion();
      if (!VersionInfo.isVersionAtLeast(v, "4")) {
        // Below version 4 only vmx-04 is accepted, in any case, so VMX-04 gives true and vmx-07
        // gives false. From version 4 on, or if the version cannot be read, the superclass decides
        // with a null host.
        String s = opt.toLowerCase();
        return "vmx-04".equals(s);
      }
    } catch (Exception e) {
    }
    return super.supportsConfigOption(opt, c, null);
  }

  @Override
  public boolean isVddkReady() {
    // Unlike the version checks above, a failure reading the version is not caught here.
    AboutInfo a = getServiceInstance().getAboutInfo();
    String v = a.getVersion();
    return VersionInfo.isVersionAtLeast(v, "4");
  }

  @Override
  public boolean isEsxBasicHost(HostSystem host) {
    try {
      LicenseManager svc = host.getLicenseManager();
      if (svc == null) {
        throw new VmException("License manager not found");
      }
      LicenseManagerLicenseInfo[] infos = svc.getLicenses();
      if (infos == null || infos.length == 0) {
        throw new VmException("License info not found");
      }

      // The host counts as basic once any license edition key passes getDecodedPath. A missing
      // license manager, an empty license list or any other error becomes a VmException carrying
      // only the message.
      for (LicenseManagerLicenseInfo info: infos) {
        if (getDecodedPath(info.getEditionKey())) {
          return true;
        }
      }
      return false;

    } catch (Exception e) {
      throw new VmException(e.getMessage());
    }
  }

  /** Upload streams opened by openApiOutputStream while browsing. */
  private ArrayList<SCPOutputStream> streams = new ArrayList<SCPOutputStream>();
}
