/*
 * Detects the local VMware product version, lists the VMs in Fusion's favorites, and takes or
 * removes snapshots through vmrun, with Fusion-only handling wherever isFusion holds. initInstance
 * must run first, because it creates the vmrun that the snapshot methods use and sets version and
 * description. Fusion shell commands go through runShellCommand, which can run them as another
 * user via sudo. loadRegisteredVMs resolves each listed path to a .vmx file and adds a
 * LocalGuestVm to the inherited snapshots list. Non-Fusion hosts defer VM listing to the
 * superclass.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.regex.Pattern;

class VmFusionHost extends VMPlayerHost {
  VmFusionHost(String url, String username, String password, String vmrunPath, String diskLib,
    BackupSetEvent helper, VMHostType type) {
    super(url, username, password, vmrunPath, diskLib, helper, type);
  }

  @Override
  protected void initInstance() throws VmErrorE, VmErrorI {
    if (debugEnabled6)
      System.out.println(LogUtil.timestamp() + "[VMHostWksFus.initInstance]");

    // Created before any branch, so the Fusion fallback below and the later snapshot calls can use
    // it.
    vmrun = new Vmrun(hostType, port, username, password);

    if (isFusion()) {
      try {
        // When both the username and password are non-empty, the plist is read as that user. On
        // any failure the version comes from vmrun instead, and the description uses the type name
        // rather than the config path.
        version = getFusionVersion(username, password);
        description = hostType.getConfigPath() + " " + version;
      } catch (Exception e) {
        version = vmrun.getVersion();
        description = hostType.toString() + " " + version;
      }
      return;
    }

    // Other host types, and Workstation on systems that are neither Windows nor Linux, leave
    // version and description untouched.
    if (hostType == VMHostType.VM_WORKSTATION) {
      if (Environment.isWindows) {
        WindowsRegistryUtil registry = new WindowsRegistryUtil();
        // The key is read with a flag of 0 and then with 512, and the first non-empty value wins.
        // If neither read gives one, version keeps whatever the second read returned and
        // description is only the type name.
        version = registry.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\ProductVersion", 0, 1);
        if (version != null && !"".equals(version)) {
          description = hostType.getConfigPath() + " " + version;
          return;
        }
        version = registry.getRegistryValue("HKEY_LOCAL_MACHINE\\SOFTWARE\\VMware, Inc.\\VMware Workstation\\ProductVersion", 512, 1);
        if (version != null && !"".equals(version)) {
          description = hostType.getConfigPath() + " " + version;
          return;
        }
        description = hostType.toString();
      }
      else if (Environment.isLinux) {
        try {
          // The text returned for vmware -v becomes the description as it is, without the config
          // path prefix.
          version = getVersionFromCommand(new String[]{"vmware", "-v"}, "/usr/bin");
          description = version;
        } catch (Exception e) {
          description = hostType.toString();
        }
      }
    }
  }

  /**
   * Depth-first search for a .vmx file. A path that already ends in .vmx, in any case, is returned
   * unchanged. A directory is searched in listFiles order and the first non-empty result wins.
   * Anything else gives an empty string, so a directory /VMs/a.vmwarevm holding a.vmx yields
   * /VMs/a.vmwarevm/a.vmx.
   */
  private String findVmxPath(String sPath) {
    if (sPath.toLowerCase().endsWith(".vmx")) return sPath;

    File f = new File(sPath);
    if (f.isDirectory()) {
      for (File files: f.listFiles()) {
        String sVmxPath = findVmxPath(files.getAbsolutePath()).trim();
        if (!"".equals(sVmxPath)) {
          return sVmxPath;
        }
      }
    }

    return "";
  }

  @Override
  protected void loadRegisteredVMs(String sFusionUser, String sFusionPwd, GeneralEvent helper) {
    if (debugEnabled6)
      System.out.println(LogUtil.timestamp() +
        "[VMHostWksFus.initInstance] sFusionUser=" + sFusionUser + " sFusionPwd=xxx");

    if (!isFusion()) {
      super.loadRegisteredVMs(helper);
      return;
    }

    boolean hasFusionUser = sFusionUser != null && !"".equals(sFusionUser) && sFusionPwd != null && !"".equals(sFusionPwd);

    LineCommandResult result;
    try {
      // A failure to start or wait for the command becomes a VmException that keeps the cause. A
      // command that runs but exits non-zero is reported through Vmrun.commandException.
      result = runShellCommand(getVmFavoritesCommand(), sFusionUser, sFusionPwd);
    } catch (Exception e) {
      e.printStackTrace();
      String sError;
      if (hasFusionUser) {
        sError = "[VMHostWksFus.loadRegisteredVMs] Failed to list VM from the " + sFusionUser + "'s profile.";
      } else {
        sError = "[VMHostWksFus.loadRegisteredVMs] Failed to list VM from your profile.";
      }
      sError += "Please check if the password provided is correct.";
      VmException me = new VmException(sError);
      me.initCause(e);
      throw me;
    }

    if (result.getExitCode() != 0) {
      throw Vmrun.commandException(result);
    }

    // Each output line is one favorites path. Lines with no .vmx under them, and .vmx paths that
    // fileExists rejects, are skipped.
    for (String sPathName: (Collection<String>) result.getAllLines()) {
      String sGuestVmxPath = findVmxPath(sPathName);
      if ("".equals(sGuestVmxPath)) continue;

      if (debugEnabled6)
        System.out.println(LogUtil.timestamp() + "[VMHostWksFus.loadRegisteredVMs] sGuestVmxPath=" + sGuestVmxPath);

      if (fileExists(sGuestVmxPath)) {
        VmDiskLocator gvm = new LocalGuestVm(sGuestVmxPath, this, helper);
        snapshots.add(gvm);
      }
    }
  }

  protected String getVmxPath(VmDiskLocator gvm) {
    return gvm.getVmxPath();
  }

  @Override
  public void takeSnapshot(VmDiskLocator gvm, String snapshotName, String description, boolean memory, boolean quiesce) {
    if (debugEnabled6)
      System.out.println(LogUtil.timestamp() + "[VMHostWksFus.takeSnapshot]" +
        " gvm=" + (gvm == null ? "null" : getVmxPath(gvm)) +
        " snapshotName=" + snapshotName +
        " description=" + description);

    try {
      String vmx = getVmxPath(gvm);
      vmrun.takeSnapshot(vmx, snapshotName, description, memory, quiesce);

    } catch (VmException e) {
      String sError = e.getMessage();
      // Only Fusion messages that fully match POWERED_OFF_PATTERN are replaced by VmErrorD. Every
      // other VmException is rethrown unchanged, and removeSnapshot follows the same rule.
      if (isFusion() && POWERED_OFF_PATTERN.matcher(sError).matches())
        throw new VmErrorD("This operation cannot be done while the VM is powered off and in use by VMware Fusion. Please exit Fusion and try again.");

      throw e;
    }
  }

  @Override
  public void removeSnapshot(VmDiskLocator gvm, String snapshotName) {
    if (debugEnabled6)
      System.out.println(LogUtil.timestamp() + "[VMHostWksFus.removeSnapshot]" +
        " gvm=" + (gvm == null ? "null" : getVmxPath(gvm)) +
        " snapshotName=" + snapshotName);

    try {
      String vmx = getVmxPath(gvm);
      vmrun.deleteSnapshot(vmx, snapshotName);

    } catch (VmException e) {
      String sError = e.getMessage();
      if (isFusion() && POWERED_OFF_PATTERN.matcher(sError).matches())
        throw new VmErrorD("This operation cannot be done while the VM is powered off and in use by VMware Fusion. Please exit Fusion and try again.");

      throw e;
    }
  }

  // Wraps the argument in single quotes so the shell takes it literally.
  private static String escapeShellArg(String sArg) {
    return "'" + sArg.replace("'", "'\\''") + "'";
  }

  protected boolean isFusion() { return hostType == VMHostType.VM_FUSION ? true : false; }

  protected String getVmFavoritesCommand() {
    // Keeps the favorites lines containing path and strips the leading whitespace, the path = "
    // prefix and the trailing ";, so path = "/VMs/a.vmwarevm"; comes out as /VMs/a.vmwarevm.
    return "defaults read com.vmware.fusion VMFavoritesListDefaults2 | grep \"path\" | sed \"s/^[ \\t]*path = \\\"//g\" | sed \"s/\\\";[ ]*$//\"";
  }

  private LineCommandResult runShellCommand(
    String sCmd, String sFusionUser, String sFusionPwd) throws IOException, InterruptedException {
    // Without both a non-empty user and password, the command runs unchanged as the current user.
    boolean hasFusionUser = sFusionUser != null && !"".equals(sFusionUser) && sFusionPwd != null && !"".equals(sFusionPwd);
    // The user and password are quoted before being placed in the command, which is run
    // through /bin/sh -c; the password is fed to sudo on its standard input, with no prompt
    // added to the output.
    if (hasFusionUser) {
      sCmd = "printf '%s\\n' " + escapeShellArg(sFusionPwd) + " | /usr/bin/sudo -S -p '' -u "
        + escapeShellArg(sFusionUser) + " " + sCmd;
    }
    return LineCommand.run(new String[] { "/bin/sh", "-c", sCmd }, null, null);
  }

  private String getFusionVersion(String sFusionUser, String sFusionPwd) throws VmException {
    LineCommandResult result;
    try {
      result = runShellCommand("defaults read /Applications/Vmware\\ Fusion.app/Contents/Info.plist CFBundleShortVersionString", sFusionUser, sFusionPwd);
    } catch (Exception e) {
      throw new VmException("Fail to get version");
    }
    if (result.getExitCode() != 0) {
      throw Vmrun.commandException(result);
    }

    // Only the first output line is returned, and a successful command with no output still ends
    // in the exception below.
    for (String s: (Collection<String>) result.getAllLines()) {
      return s;
    }
    throw new VmException("Fail to get version");
  }

  /**
   * matches() needs the whole message to fit, so the three fragments must appear in this order on
   * one line, since . does not cross line breaks.
   */
  private static final Pattern POWERED_OFF_PATTERN = Pattern.compile(".*VM is powered off.*VMware Fusion.*exit Fusion.*");
}
