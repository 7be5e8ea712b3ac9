/*
 * Reads a local virtual machine's vmx configuration to find its identity and disk files. The
 * constructor records the sibling vmxf, vmsd and nvram files that exist next to the vmx file.
 * load() pulls the bios uuid and display name into inherited fields, and listDisks() rereads the
 * configuration to collect the IDE and SCSI disk files that exist. load() sets vmId to the error
 * text before each VmException it throws.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

final class LocalGuestVm extends VmDiskLocator {
    public LocalGuestVm(String vmxPath, VMHostBase fileSystem, GeneralEvent generalEvent) {
        super(vmxPath, fileSystem, generalEvent);
        // Drops the last three characters and keeps the dot, so a path ending in guest.vmx gives
        // the prefix guest. and siblings such as guest.vmxf; the path must be at least three
        // characters long.
        int dotPos = vmxPath.length() - 3;
        String prefix = vmxPath.substring(0, dotPos);
        String vmxfPath = prefix + "vmxf";
        if (fileSystem.fileExists(vmxfPath))
            diskPaths.add(new FilePath(vmxfPath));
        String vmsdPath = prefix + "vmsd";
        if (fileSystem.fileExists(vmsdPath))
            diskPaths.add(new FilePath(vmsdPath));
        String nvramPath = prefix + "nvram";
        if (fileSystem.fileExists(nvramPath))
            diskPaths.add(new FilePath(nvramPath));
    }

    @Override
    public final synchronized void load() {
        if (debugEnabled6)
            System.out.println(LogUtil.getLogPrefix()
                + "[GuestVMLocal.loadParameters]");
        String vmxPath2 = fileSystem.toDatastorePath(vmxPath);
        Map vmx = null;
        // A read failure becomes a VmException that carries the original exception as its cause.
        try {
            vmx = readConfigMap(fileSystem, vmxPath2, "UTF-8");
        } catch (Exception e) {
            vmId = "Failed to read from " + vmxPath + ". Error=" + e.getMessage();
            VmException vmEx = new VmException((new StringBuilder()).append(
                "[GuestVMLocal.loadParameters] ").append(vmId).toString());
            vmEx.initCause(e);
            throw vmEx;
        }
        if (vmx == null || vmx.isEmpty()) {
            vmId = "Failed to read from " + vmxPath + ".";
            throw new VmException((new StringBuilder()).append(
                "[GuestVMLocal.loadParameters] ").append(vmId).toString());
        }
        String uuid = null;
        String displayName = null;
        // Keys are matched ignoring case, so if two keys differ only in case, whichever the map
        // yields last wins.
        for (Iterator it = vmx.entrySet().iterator(); it.hasNext();) {
            java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            if ("uuid.bios".equalsIgnoreCase(key)) {
                uuid = value;
                continue;
            }
            if ("displayName".equalsIgnoreCase(key))
                displayName = value;
        }

        // Set before validation, so it holds the display name, possibly null, even when the checks
        // below throw.
        vmDirectory = displayName;
        if (uuid != null && !"".equals(uuid)) {
            // Expects eight two-character groups separated by single spaces, then a dash, then
            // eight more groups: 47 characters in all.
            if (!uuid.matches("\\w{2}( \\w{2}){7}-\\w{2}( \\w{2}){7}")) {
                vmId = "Invalid value (" + uuid + ") of " + "uuid.bios" + " in " + vmxPath;
                throw new VmException((new StringBuilder()).append(
                    "[GuestVMLocal.loadParameters] ").append(vmId).toString());
            }
            // turn the space separated bios uuid into a dashed uuid without spaces
            StringBuffer sb = new StringBuffer(uuid);
            // Positions 11, 17 and 29 are the spaces after the fourth, sixth and tenth group.
            // Together with the existing dash after the eighth group, and once the spaces are
            // removed, this yields 32 characters in an 8-4-4-4-12 dashed layout.
            sb.setCharAt(11, '-');
            sb.setCharAt(17, '-');
            sb.setCharAt(29, '-');
            vmName = StringUtil.replaceAll(sb.toString(), " ", "");
            // The display name is checked only after the uuid is valid, so vmName is already set
            // when this throws.
            if (displayName == null || "".equals(displayName)) {
                vmId = "Failed to read displayName in " + vmxPath;
                throw new VmException((new StringBuilder()).append(
                    "[GuestVMLocal.loadParameters] ").append(vmId).toString());
            }
        } else {
            vmId = "Failed to read uuid.bios in " + vmxPath;
            throw new VmException((new StringBuilder()).append(
                "[GuestVMLocal.loadParameters] ").append(vmId).toString());
        }
    }

    @Override
    public final ArrayList<FileEntry> listDisks() {
        if (debugEnabled6)
            System.out.println(LogUtil.getLogPrefix()
                + "[GuestVMLocal.loadVmDisks]");
        // Exceptions from reading the configuration are not caught here and reach the caller.
        ArrayList vmDiskList = new ArrayList();
        File vmDir = new File(parentDirectory);
        String vmxPath2 = fileSystem.toDatastorePath(vmxPath);
        Map vmx = readConfigMap(fileSystem, vmxPath2, "UTF-8");
        for (Iterator it = vmx.entrySet().iterator(); it.hasNext();) {
            java.util.Map.Entry entry = (java.util.Map.Entry) it.next();
            String key = (String) entry.getKey();
            String diskPath = (String) entry.getValue();
            String deviceType;
            boolean isExtDiskFile;
            if (ideDiskFilePattern.matcher(key).matches()) {
                // The device type is read from the key built from stripSuffix(key, "fileName")
                // followed by deviceType.
                deviceType = (String) vmx.get(StringUtil.stripSuffix(key, "fileName") + "deviceType");
                String diskFileNameLower = diskPath.toLowerCase(Locale.US);
                isExtDiskFile = diskFileNameLower.endsWith(".vmdk")
                    || "ide-hardDisk".equalsIgnoreCase(deviceType)
                    || "disk".equalsIgnoreCase(deviceType);
                // An IDE entry is skipped only when it has a device type that is not a disk and
                // its name does not end in .vmdk. For example, deviceType cdrom-image with a .iso
                // file is skipped, while an entry with no device type is kept.
                if (deviceType != null && !isExtDiskFile)
                    continue;
                // Relative names are resolved against the parent directory, and files that do not
                // exist are left out.
                if (isAbsolutePath(diskPath)) {
                    if (!fileSystem.fileExists(diskPath))
                        continue;
                } else {
                    diskPath = new File(vmDir, diskPath).getAbsolutePath();
                    if (!fileSystem.fileExists(diskPath))
                        continue;
                }
                FilePath vmDisk = new FilePath(diskPath);
                vmDiskList.add(toVmFile(vmDisk));
                // Skips the SCSI test, so a key is handled by only one of the two patterns.
                continue;
            }
            if (!scsiDiskFilePattern.matcher(key).matches())
                continue;
            deviceType = (String) vmx.get(StringUtil.stripSuffix(key, "fileName") + "deviceType");
            String diskFileNameLower = diskPath.toLowerCase(Locale.US);
            isExtDiskFile = diskFileNameLower.endsWith(".vmdk")
                || "scsi-hardDisk".equalsIgnoreCase(deviceType)
                || "disk".equalsIgnoreCase(deviceType);
            // The same rule as for IDE, written the other way round: keep the entry when it has no
            // device type or it looks like a disk.
            if (deviceType == null || isExtDiskFile) {
                if (isAbsolutePath(diskPath)) {
                    if (!fileSystem.fileExists(diskPath))
                        continue;
                } else {
                    diskPath = new File(vmDir, diskPath).getAbsolutePath();
                    if (!fileSystem.fileExists(diskPath))
                        continue;
                }
                FilePath vmDisk = new FilePath(diskPath);
                vmDiskList.add(toVmFile(vmDisk));
            }
        }

        return vmDiskList;
    }
}
