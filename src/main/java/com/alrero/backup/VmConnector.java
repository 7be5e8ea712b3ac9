/*
 * Turns a backup set's host settings into a VMHostBase through createVm and rewords three
 * host-creation exceptions as readable messages. For a vCenter host it also starts VDDK. The live
 * host then answers isApplicable by comparing its own settings with another set's, and reset
 * refreshes the host and drops it. Any other exception from createVm still fails construction;
 * only a VddkException2 from initVddk is kept back.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.vmware.vddk.VddkException2;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.Collection;

/**
 * Holds one VMware host connection per backup set; a VDDK start-up failure is kept for getError() rather
 * than failing construction.
 */
public final class VmConnector implements BackupFileIndex
{
  private VMHostBase vm = null;
  private VddkException2 connectError = null;

  public VmConnector(BackupSet set) throws Exception {
    this.vm = createVm(set);
    // Only a vCenter host gets VDDK started, so for other host types connectError stays null.
    if ((this.vm instanceof VMHostVCenter))
      try {
        ((VMHostVCenter)this.vm).initVddk();
      } catch (VddkException2 e) {
        this.connectError = e;
      }
  }

  public final Collection<String> listPaths(String backupDirName)
  {
    return null;
  }

  public final void reset()
  {
    if (this.vm != null) {
      this.vm.refresh();
      // After release, getVm() returns null and isApplicable(BackupSet) returns false.
      this.vm = null;
    }
  }

  public final boolean isApplicable(BackupSet set)
  {
    // Every setting, including the host type taken from the application version, must match; any
    // exception while reading or comparing them counts as not applicable.
    try {
      if ((set != null) && (this.vm != null) && (this.vm.matchesConfig(set.getVMwareHost(), set.getVMwareUsername(),             set.getVMwarePassword(), set.getVMwarePort(), set.getVMwareSSHPort(),             VMHostType.fromAppVersion(set.getApplicationVersion())))) {
        return true;
      }
      return false;
    } catch (Exception e) {
    }
    return false;
  }

  public final VMHostBase getVm()
  {
    return this.vm;
  }

  public final Exception getError() {
    return this.connectError;
  }

  private static VMHostBase createVm(BackupSet set)
    throws Exception
  {
    // A null set is rejected here, before the host type lookup would read from it.
    if (set == null) {
      throw new Exception("Fail to create VMware instance with invalid settings");
    }
    VMHostType type = VMHostType.fromAppVersion(set.getApplicationVersion());
    try {
      // Exceptions other than the three caught below propagate unchanged to the constructor.
      return VMHostBase.createHost(set.getVMwareHost(), set.getVMwareUsername(),         set.getVMwarePassword(), set.getVMwarePort(), set.getVMwareSSHPort(),         new BackupSetEvent(), type);
    }
    catch (VmInstallLocationException e) {
      throw new VmException(new StringBuffer().append("For backup of guest virtual machine in ").append(type.getConfigPath()).append(", this must be installed directly on the computer with ").append(type.getConfigPath()).toString());
    }
    catch (VmProductMismatchException e) {
      throw new Exception("The VMware product selected does not align with the actual product that you are connecting to");
    }
    catch (VmUnsupportedVersionException e) {
      String msg = "The version";
      String version;
      // The version comes from the exception message; for example, "6.0" yields: The version of
      // "6.0" that you are using is not supported. A null or empty message leaves out the quoted
      // part.
      if (((version = e.getMessage()) != null) && (!"".equals(version))) {
        msg = new StringBuffer().append(msg).append(" of \"").append(version).append("\"").toString();
      }
      msg = new StringBuffer().append(msg).append(" that you are using is not supported").toString();
      throw new Exception(msg);
    }
  }
}
