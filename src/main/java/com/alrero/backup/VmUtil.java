/*
 * Provides static helpers for VMware backup and restore sets: product detection, permission
 * strings, message headers, and mapping of fixed English messages to resource keys. It also
 * collects the active VMs a backup set covers from the host inventory and can override restore
 * connection settings from a debug system property.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;
import com.ixdaria.obc.core.rset.file.SetDescriptor;
import com.ixdaria.obc.core.rset.file.VMwareConfig;

import java.util.ArrayList;
import java.util.Collection;

public final class VmUtil
{
  /**
   * Read once when the class loads; null when the property is unset.
   */
  private static final String restoreAltConfig = System.getProperty("com.ixdaria.obc.core.bset.vm.vmware.debug.vsphere.restorealt");

  private static boolean isSupportedProduct(String type, String version)
  {
    try
    {
      // The type must equal the fixed product string and the version must be accepted by
      // VMHostBase; any exception counts as unsupported.
      if ((("VMware Virtualization".equals(type)) && (VMHostBase.isSupportedHostType(version))))
      {
        return true;
      }
      return false;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public static void setPermission(BackupFileLocal file, String user, String group, String path)
  {
    // Packs user, group and path, with the "1.0" tag, into one permission string through
    // VMwareQuotaReporter.
    file.setFilePermission(VMwareQuotaReporter.buildExMailId("1.0", user, group, path));
  }

  public static String getPermission(DownloadFileSet set)
  {
    return VMwareQuotaReporter.extractCfg(set.getFilePermission());
  }

  public static String getPermission(RestoreFile file)
  {
    return VMwareQuotaReporter.extractCfg(file.getFilePermission());
  }

  public static String buildMessage(String title, String subTitle, String msg)
  {
    String header = "";
    // For title "web01" and subTitle "prod", the header is "web01 (prod)"; a subTitle equal to the
    // title is dropped, and a subTitle alone stands on its own.
    if ((title != null) && (!"".equals(title))) {
      header = new StringBuffer().append(header).append(title).toString();
      if ((subTitle != null) && (!"".equals(subTitle)) && (!title.equals(subTitle)))
        header = new StringBuffer().append(header).append(" (").append(subTitle).append(")").toString();
    } else if ((subTitle != null) && (!"".equals(subTitle))) {
      header = new StringBuffer().append(header).append(subTitle).toString();
    }
    // The header is prefixed with the localized VIRTUAL_MACHINE label and followed by a blank
    // line; when both parts are empty, msg is returned unchanged.
    if (!"".equals(header)) {
      header = new StringBuffer().append(ProjectInfo.getResource().getMessage("VIRTUAL_MACHINE")).append(": ").append(header).append("\r\n\r\n").toString();
    }
    return new StringBuffer().append(header).append(msg).toString();
  }

  public static String translateMessage(ObcRes rb, String key)
  {
    // A null resource bundle or an unlisted key returns the key itself.
    if (rb != null)
    {
      if ("Virtual Machine Message".equals(key)) return rb.getMessage("VMWARE_QSN_TITLE");
      if ("Upgrading VM hardware version is required for VDDK mode.".equals(key)) return rb.getMessage("VMWARE_VDDK_VM_UPGRADE");
      if ("Enabling VM Changed Block Tracking (CBT) option is required for VDDK mode.".equals(key)) return rb.getMessage("VMWARE_VDDK_VM_CBT_ENABLE");
      if ("VM changed block tracking data for VDDK mode is corrupted.".equals(key)) return rb.getMessage("VMWARE_VDDK_VM_CBT_ERROR");
      if ("VM will be powered off.".equals(key)) return rb.getMessage("VMWARE_VDDK_INFO_VM_PWN_OFF");
      if ("All existing snapshots will be removed.".equals(key)) return rb.getMessage("VMWARE_VDDK_INFO_VM_ASN_REMOVE");
      if ("Some VM does not support VDDK.".equals(key)) return rb.getMessage("VMWARE_VDDK_CHK_VM_FAIL");
      // This one message joins two resource texts with a space.
      if ("There is NO way to recover all previous snapshots of VM. Continue?".equals(key)) return new StringBuffer().append(rb.getMessage("VMWARE_VDDK_VM_ASN_REMOVE_CONFIRM")).append(" ").append(rb.getMessage("QSN_CONTINUE")).toString();
      if ("Select 'Yes' to enable VDDK backup and restore mode.".equals(key)) return rb.getMessage("VMWARE_VDDK_QSN_ENABLE_YES");
      if ("Select 'No' to keep using non-VDDK backup and restore mode".equals(key)) return rb.getMessage("VMWARE_VDDK_QSN_ENABLE_NO");
      if ("Select 'Yes' to fix the error.".equals(key)) return rb.getMessage("VMWARE_VDDK_QSN_RESET_YES");
      if ("Select 'No' to fix the error manually".equals(key)) return rb.getMessage("VMWARE_VDDK_QSN_RESET_NO");
      if ("Check VDDK support fail".equals(key)) return rb.getMessage("VMWARE_VDDK_CHK_FAIL");
      if ("Cannot connect to server".equals(key)) return rb.getMessage("SERVER_ERR_CONNECT");
      if ("Spooling failed".equals(key)) return rb.getMessage("VMWARE_BACKUP_VM_SPOOL_FAILED");
    }
    return key;
  }

  public static boolean isVmwareBackup(BackupSet set)
  {
    return isSupportedProduct(set.getType(), set.getApplicationVersion());
  }

  public static boolean isVmwareRestore(RestoreSet set)
  {
    return isSupportedProduct(set.getType(), set.getVersion());
  }

  private static void collectFiles(BackupSet set, Collection<ManagedEntityConfig> children, boolean quickSync, ArrayList<VmConfig> accumulator) {
    if (children != null)
      for (ManagedEntityConfig entity : children) {
        // Non-VM entities and paths the set does not relate to are skipped together with their
        // whole subtree.
        if ((!VMHostVCenter.isVmEntity(entity)) || (!set.isRelated(entity.getPath())))
        {
          continue;
        }
        if ((entity instanceof VmConfig)) {
          // Only active VmConfig entries are collected; inactive VMs are dropped.
          if (entity.isActive())
            accumulator.add((VmConfig)entity);
        } else {
          collectFiles(set, entity.listChildren(!quickSync), quickSync, accumulator);
        }
      }
  }

  public static ArrayList<VmConfig> listFiles(BackupSet set, VMHostVCenter vcenter, boolean quickSync) {
    ArrayList vms = new ArrayList();
    // A null set gives an empty list.
    if (set != null)
    {
      // Collection always runs with quickSync false, so listChildren receives true at every level
      // whatever the caller passed.
      collectFiles(set, vcenter.listVms(true), false, vms);
    }
    return vms;
  }

  // Debug override: "host,port,sshPort,user,password[,product]" from a system property
  public static SetDescriptor applyAltConfig(SetDescriptor descriptor) {
    SetDescriptor result = null;
    String altConfig;
    if ((altConfig = restoreAltConfig) != null)
    {
      if (!"".equals(altConfig))
      {
        String[] parts;
        // Fewer than five fields leaves the result null, so the original descriptor is returned.
        if ((parts = com.ixdaria.afc.util.StringUtil.split(altConfig, ",")).length >= 5)
        {
          String newHost = parts[0];
          String newPort = parts[1];
          String newSshPort = parts[2];
          String newUsername = parts[3];
          String newPassword = parts[4];

          String appVersion = descriptor.getApplicationVersion();
          if (parts.length >= 6)
          {
            // A sixth field containing "esxi" in any case, such as "ESXi-host", selects the ESXi
            // application version; any other sixth field selects vCenter, and no sixth field keeps
            // the descriptor's own version.
            if (parts[5].toLowerCase().contains("esxi"))
              appVersion = "APPVERSION_ESXI_V2";
            else {
              appVersion = "APPVERSION_VCENTER_V2";
            }
          }
          // A new descriptor is built from the name, id, type and extra info, so the one passed in
          // is not modified.
          result = new SetDescriptor(descriptor.getName(), descriptor.getId(), descriptor.getType(), appVersion, descriptor.getExtraInfo());

          result.setVMwareConfig(new VMwareConfig(newHost, newPort, newSshPort, newUsername, newPassword));
        }
      }
    }
    if (result == null) result = descriptor;
    return result;
  }
}
