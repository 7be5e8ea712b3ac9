/*
 * Reports the proxied host type while the superclass is built as a Workstation host, and routes
 * each VM operation by path kind. Datastore paths go to hostWorker, a Vmrun built for the proxied
 * type, and other paths go to the inherited vmrun or superclass logic. Inventory-based loading and
 * snapshot checks run only when inventoryNavigator is set.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;

/**
 * Runs operations on datastore paths through its own Vmrun and the rest through the inherited one.
 */
public final class VmWorkstationProxy extends VmHostServer {
  public VmWorkstationProxy(String url, String username, String password, String vmrunPath, String diskLib,
                            BackupSetEvent helper, VMHostType type) throws VmErrorE, VmErrorI {
    // The type argument reaches only hostWorker and proxiedType; the superclass always sees
    // VM_WORKSTATION.
    super(url, username, password, vmrunPath, diskLib, helper, VMHostType.VM_WORKSTATION);
    hostWorker = new Vmrun(type, vmrunPath, username, password);
    proxiedType = type;
  }

  @Override
  public VMHostType getVmType() {
    return proxiedType;
  }

  @Override
  protected void loadRegisteredVMs(String sFusionUser, String sFusionPwd, GeneralEvent helper) {
    // With an inventory, the superclass listing first runs with null credentials. The local
    // listing through helper runs in every case.
    if (inventoryNavigator != null) {
      super.loadRegisteredVMs(null, null, helper);
    }
    super.loadRegisteredVMs(helper);
  }

  @Override
  protected void loadDatastoreMap() {
    if (inventoryNavigator != null) {
      super.loadDatastoreMap();
    }
  }

  @Override
  public boolean containsSnapshot(VmDiskLocator gvm, String snapShotName) {
    try {
      // If the inventory lookup throws, or there is no inventory, the answer comes from
      // hasSnapshot.
      if (inventoryNavigator != null) return super.containsSnapshot(gvm, snapShotName);
    } catch (Exception e) {
    }
    return hasSnapshot(gvm, snapShotName);
  }

  @Override
  public void unregisterVm(VmDiskLocator gvm) {
  }

  @Override
  public void registerVm(String datastoreVmx) {
  }

  @Override
  public boolean isPoweredOn(VmDiskLocator gvm) throws VmException {
    // Non-datastore paths are checked through the inherited vmrun rather than hostWorker.
    if (gvm.isDatastorePath()) return super.isPoweredOn(gvm);
    return isPoweredOnByVmrun(gvm, vmrun);
  }

  @Override
  public void powerOffGuest(VmDiskLocator gvm) {
    String vmx = gvm.getVmxPath();
    if (gvm.isDatastorePath()) {
      // powerOffGuest stops the VM and powerOnGuest starts it again, each on the worker that matches
      // the path kind.
      hostWorker.stop(vmx);
    } else {
      vmrun.stop(vmx);
    }
  }

  @Override
  public void powerOnGuest(VmDiskLocator gvm) {
    String vmx = gvm.getVmxPath();
    if (gvm.isDatastorePath()) {
      hostWorker.start(vmx);
    } else {
      vmrun.start(vmx);
    }
  }

  @Override
  public void takeSnapshot(VmDiskLocator gvm, String snapshotName, String description,
                           boolean memory, boolean quiesce) {
    // Snapshots choose between hostWorker and vmrun by path kind, the same way power on and off
    // do.
    String vmx = gvm.getVmxPath();
    if (gvm.isDatastorePath()) {
      hostWorker.takeSnapshot(vmx, snapshotName, description, memory, quiesce);
    } else {
      vmrun.takeSnapshot(vmx, snapshotName, description, memory, quiesce);
    }
  }

  @Override
  public void removeSnapshot(VmDiskLocator gvm, String name) {
    String vmx = gvm.getVmxPath();
    if (gvm.isDatastorePath()) {
      hostWorker.deleteSnapshot(vmx, name);
    } else {
      vmrun.deleteSnapshot(vmx, name);
    }
  }

  private Vmrun hostWorker;
  private VMHostType proxiedType;
}
