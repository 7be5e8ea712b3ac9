/*
 * Holds one VirtualMachineConfigSpec and turns it into a flat binary record on a DataOutput, and
 * rebuilds a new spec from such a record on a DataInput. writeTo walks the nested vim25 objects in
 * a fixed order. It writes a presence marker before each optional object, a count before each
 * array, and a type tag before each polymorphic device, backing or boot device. readFrom and its
 * private read helpers consume the same sequence and build matching objects, restoring enum values
 * by index from inherited lookup tables. The record carries no field names, so any field added,
 * removed or moved on one side must change at the same position on the other.
 */
package com.alrero.backup;

import com.vmware.vim25.ArrayUpdateSpec;
import com.vmware.vim25.Description;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.FaultToleranceConfigInfo;
import com.vmware.vim25.HostCpuIdInfo;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.LocalizableMessage;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedByInfo;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.ParaVirtualSCSIController;
import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.SharesInfo;
import com.vmware.vim25.StorageIOAllocationInfo;
import com.vmware.vim25.ToolsConfigInfo;
import com.vmware.vim25.ToolsConfigInfoToolsLastInstallInfo;
import com.vmware.vim25.VAppIPAssignmentInfo;
import com.vmware.vim25.VAppOvfSectionInfo;
import com.vmware.vim25.VAppOvfSectionSpec;
import com.vmware.vim25.VAppProductInfo;
import com.vmware.vim25.VAppProductSpec;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VirtualBusLogicController;
import com.vmware.vim25.VirtualCdrom;
import com.vmware.vim25.VirtualCdromAtapiBackingInfo;
import com.vmware.vim25.VirtualCdromIsoBackingInfo;
import com.vmware.vim25.VirtualCdromPassthroughBackingInfo;
import com.vmware.vim25.VirtualCdromRemoteAtapiBackingInfo;
import com.vmware.vim25.VirtualCdromRemotePassthroughBackingInfo;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualDeviceDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDevicePipeBackingInfo;
import com.vmware.vim25.VirtualDeviceRemoteDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceURIBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskPartitionedRawDiskVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskVer2BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualE1000e;
import com.vmware.vim25.VirtualEnsoniq1371;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardLegacyNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualFloppy;
import com.vmware.vim25.VirtualFloppyDeviceBackingInfo;
import com.vmware.vim25.VirtualFloppyImageBackingInfo;
import com.vmware.vim25.VirtualFloppyRemoteDeviceBackingInfo;
import com.vmware.vim25.VirtualHdAudioCard;
import com.vmware.vim25.VirtualIDEController;
import com.vmware.vim25.VirtualKeyboard;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualLsiLogicSASController;
import com.vmware.vim25.VirtualMachineAffinityInfo;
import com.vmware.vim25.VirtualMachineBootOptions;
import com.vmware.vim25.VirtualMachineBootOptionsBootableCdromDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableDiskDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableEthernetDevice;
import com.vmware.vim25.VirtualMachineBootOptionsBootableFloppyDevice;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineConsolePreferences;
import com.vmware.vim25.VirtualMachineCpuIdInfoSpec;
import com.vmware.vim25.VirtualMachineDefaultPowerOpInfo;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachineFlagInfo;
import com.vmware.vim25.VirtualMachineNetworkShaperInfo;
import com.vmware.vim25.VirtualMachineVMCIDevice;
import com.vmware.vim25.VirtualMachineVMIROM;
import com.vmware.vim25.VirtualMachineVideoCard;
import com.vmware.vim25.VirtualPCIController;
import com.vmware.vim25.VirtualPCIPassthrough;
import com.vmware.vim25.VirtualPCIPassthroughDeviceBackingInfo;
import com.vmware.vim25.VirtualPCNet32;
import com.vmware.vim25.VirtualPS2Controller;
import com.vmware.vim25.VirtualParallelPort;
import com.vmware.vim25.VirtualParallelPortDeviceBackingInfo;
import com.vmware.vim25.VirtualParallelPortFileBackingInfo;
import com.vmware.vim25.VirtualPointingDevice;
import com.vmware.vim25.VirtualPointingDeviceDeviceBackingInfo;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSIPassthrough;
import com.vmware.vim25.VirtualSCSIPassthroughDeviceBackingInfo;
import com.vmware.vim25.VirtualSIOController;
import com.vmware.vim25.VirtualSerialPort;
import com.vmware.vim25.VirtualSerialPortDeviceBackingInfo;
import com.vmware.vim25.VirtualSerialPortFileBackingInfo;
import com.vmware.vim25.VirtualSerialPortPipeBackingInfo;
import com.vmware.vim25.VirtualSerialPortURIBackingInfo;
import com.vmware.vim25.VirtualSoundBlaster16;
import com.vmware.vim25.VirtualSoundCard;
import com.vmware.vim25.VirtualSoundCardDeviceBackingInfo;
import com.vmware.vim25.VirtualUSB;
import com.vmware.vim25.VirtualUSBController;
import com.vmware.vim25.VirtualUSBRemoteClientBackingInfo;
import com.vmware.vim25.VirtualUSBRemoteHostBackingInfo;
import com.vmware.vim25.VirtualUSBUSBBackingInfo;
import com.vmware.vim25.VirtualUSBXHCIController;
import com.vmware.vim25.VirtualVmxnet;
import com.vmware.vim25.VirtualVmxnet2;
import com.vmware.vim25.VirtualVmxnet3;
import com.vmware.vim25.VmConfigSpec;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * The codec object has one piece of state, the spec reference. writeTo encodes whatever that
 * reference holds at the time of the call, and readFrom replaces it with what it decodes. The
 * primitive encoders used throughout (writeNonNull/readNonNull, writeCount/readCount,
 * writeEnum/readIndex, the string, number and reference writers) are not declared here and come
 * from the supertypes. writeBackingInfo and readBackingInfo expose the device-backing part of the
 * format on its own, with the same layout that is embedded in each device record.
 */
public final class VmConfigSpecSerializer extends SpecBase implements VimEnumValues {
    /**
     * The spec that writeTo encodes. The constructor stores the caller's reference as given, and
     * checksum hands the same reference back, so neither side makes a copy. readFrom overwrites it
     * with a newly built spec, or with null when the stream marks the spec as absent.
     */
    private VirtualMachineConfigSpec configSpec;

    /**
     * The spec may be null. In that case writeTo emits only what writeNonNull writes for an absent
     * value and nothing else, and a later readFrom on that data leaves the field null.
     */
    public VmConfigSpecSerializer(VmInventoryHelper where, VirtualMachineConfigSpec spec) {
        super(where);
        this.configSpec = spec;
    }

    /**
     * Returns the stored reference itself, not a copy, so changes a caller makes to it show up in
     * the next writeTo. After readFrom it returns the rebuilt spec, or null when the record said
     * the spec was absent.
     */
    public final VirtualMachineConfigSpec checksum() {
        return this.configSpec;
    }

    /**
     * Writes the spec as one record. The order is identity strings, the two NPIV WWN arrays, NPIV
     * settings, guest ids, tools, console preferences, power operations, CPU and memory sizing,
     * then the device change list. After that come resource allocations, affinities, network
     * shaper, CPU feature masks, extra config, swap placement, boot options, vApp config, fault
     * tolerance, trailing scalars, managed-by, names, flags and files. readFrom reads the same
     * items in the same order, and a mismatch anywhere shifts every field after it.
     */
    @Override
    public final void writeTo(DataOutput output) {
        VirtualMachineConfigSpec spec = this.configSpec;
        if (writeNonNull(output, spec)) {
            writeString(output, spec.getChangeVersion());
            writeString(output, spec.getUuid());
            writeString(output, spec.getInstanceUuid());
            // An array is written as a count followed by its elements. A null array and an empty
            // one both write a count of 0, and readFrom turns a count of 0 back into null, so an
            // empty array comes back as null. Example: an array of two WWNs writes count 2, then
            // two longs.
            long[] nodeWwns = spec.getNpivNodeWorldWideName();
            if (nodeWwns == null) {
                writeCount(output, 0);
            } else {
                writeCount(output, nodeWwns.length);
                for (long wwn : nodeWwns) {
                    writeLong(output, wwn);
                }
            }
            // The port WWN array follows the node array directly with the same count-then-longs
            // layout, so readFrom reads two counts in this exact order.
            long[] portWwns = spec.getNpivPortWorldWideName();
            if (portWwns == null) {
                writeCount(output, 0);
            } else {
                writeCount(output, portWwns.length);
                for (long wwn : portWwns) {
                    writeLong(output, wwn);
                }
            }
            // The NPIV scalars use the nullable writers. readFrom pairs each one with a
            // readNullable call whose default is null, so a value left unset in the source spec
            // stays unset after the round trip.
            writeString(output, spec.getNpivWorldWideNameType());
            writeNullableShort(output, spec.getNpivDesiredNodeWwns());
            writeNullableShort(output, spec.getNpivDesiredPortWwns());
            writeNullableBoolean(output, spec.getNpivTemporaryDisabled());
            writeNullableBoolean(output, spec.getNpivOnNonRdmDisks());
            writeString(output, spec.getNpivWorldWideNameOp());
            writeString(output, spec.getLocationId());
            writeString(output, spec.getGuestId());
            writeString(output, spec.getAlternateGuestName());
            // Tools settings sit behind their own marker. If tools is null, only the marker is
            // written and readFrom calls setTools(null). Inside, the last-install info is a second
            // optional level with its own marker.
            ToolsConfigInfo tools = spec.getTools();
            if (writeNonNull(output, tools)) {
                writeNullableInt(output, tools.getToolsVersion());
                writeNullableBoolean(output, tools.getAfterPowerOn());
                writeNullableBoolean(output, tools.getAfterResume());
                writeNullableBoolean(output, tools.getBeforeGuestStandby());
                writeNullableBoolean(output, tools.getBeforeGuestShutdown());
                writeNullableBoolean(output, tools.getBeforeGuestReboot());
                writeString(output, tools.getToolsUpgradePolicy());
                writeString(output, tools.getPendingCustomization());
                writeNullableBoolean(output, tools.getSyncTimeWithHost());
                ToolsConfigInfoToolsLastInstallInfo lastInstallInfo = tools.getLastInstallInfo();
                if (writeNonNull(output, lastInstallInfo)) {
                    // The counter is a plain int with no unset state, unlike toolsVersion above.
                    // The install fault that follows is encoded recursively through its cause
                    // chain by writeLocalizedMethodFault.
                    writeInt(output, lastInstallInfo.getCounter());
                    writeLocalizedMethodFault(output, lastInstallInfo.getFault());
                }
            }
            // Console preferences are three nullable booleans behind one marker. readFrom restores
            // them in the order power-on-when-opened, full-screen, close-on-power-off.
            VirtualMachineConsolePreferences consolePreferences = spec.getConsolePreferences();
            if (writeNonNull(output, consolePreferences)) {
                writeNullableBoolean(output, consolePreferences.getPowerOnWhenOpened());
                writeNullableBoolean(output, consolePreferences.getEnterFullScreenOnPowerOn());
                writeNullableBoolean(output, consolePreferences.getCloseOnPowerOffOrSuspend());
            }
            // The seven power-operation strings are written in a fixed order, and readFrom calls
            // the matching setters in the same order. Swapping two of these lines would silently
            // move one value into the other's field, because strings carry no tag.
            VirtualMachineDefaultPowerOpInfo powerOpInfo = spec.getPowerOpInfo();
            if (writeNonNull(output, powerOpInfo)) {
                writeString(output, powerOpInfo.getPowerOffType());
                writeString(output, powerOpInfo.getSuspendType());
                writeString(output, powerOpInfo.getResetType());
                writeString(output, powerOpInfo.getDefaultPowerOffType());
                writeString(output, powerOpInfo.getDefaultSuspendType());
                writeString(output, powerOpInfo.getDefaultResetType());
                writeString(output, powerOpInfo.getStandbyAction());
            }
            // CPU count and cores per socket are nullable ints, and memory size is a nullable
            // long, followed by five nullable hot-add and chipset flags. readFrom reads these
            // eight values at the same position.
            writeNullableInt(output, spec.getNumCPUs());
            writeNullableInt(output, spec.getNumCoresPerSocket());
            writeNullableLong(output, spec.getMemoryMB());
            writeNullableBoolean(output, spec.getMemoryHotAddEnabled());
            writeNullableBoolean(output, spec.getCpuHotAddEnabled());
            writeNullableBoolean(output, spec.getCpuHotRemoveEnabled());
            writeNullableBoolean(output, spec.getVirtualICH7MPresent());
            writeNullableBoolean(output, spec.getVirtualSMCPresent());
            // The device change list writes a count, then for each entry a marker. A present entry
            // continues with the operation enum, the file-operation enum, a device type tag and
            // the device body. A null entry writes only its marker, and readFrom stores null in
            // that slot, so slots keep their positions.
            VirtualDeviceConfigSpec[] deviceChanges = spec.getDeviceChange();
            if (deviceChanges == null) {
                writeCount(output, 0);
            } else {
                writeCount(output, deviceChanges.length);
                for (VirtualDeviceConfigSpec deviceSpec : deviceChanges) {
                    if (writeNonNull(output, deviceSpec)) {
                        // Enums go out through writeEnum and come back through readIndex plus an
                        // inherited lookup table. readFrom maps any negative index to null and
                        // otherwise indexes virtualDeviceConfigSpecOperations; for example an
                        // index of 1 reads back as that table's entry 1. The file operation
                        // follows with its own table.
                        writeEnum(output, deviceSpec.getOperation());
                        writeEnum(output, deviceSpec.getFileOperation());
                        // The device's runtime class picks exactly one tag, and the first matching
                        // instanceof branch wins. Where classes are related, the order of branches
                        // decides the tag. For example, a VirtualVmxnet3 stops at its own branch
                        // with tag VirtVmxnet3 and never reaches the later VirtualEthernetCard or
                        // VirtualVmxnet branches. The tag also decides which concrete class
                        // readFrom builds.
                        VirtualDevice device = deviceSpec.getDevice();
                        // A null device writes only the Null tag with no marker and no body.
                        // readFrom's Null branch reads nothing further and leaves the device null.
                        if (device == null) {
                            writeEnum(output, VirtualDeviceType.Null);
                        } else if (device instanceof ParaVirtualSCSIController) {
                            writeEnum(output, VirtualDeviceType.ParaVirtScsiCtlr);
                            ParaVirtualSCSIController paraVirtualController = (ParaVirtualSCSIController) device;
                            if (writeNonNull(output, paraVirtualController)) {
                                writeScsiController(output, paraVirtualController);
                            }
                        } else if (device instanceof VirtualBusLogicController) {
                            writeEnum(output, VirtualDeviceType.VirtBusLogCtlr);
                            VirtualBusLogicController busLogicController = (VirtualBusLogicController) device;
                            if (writeNonNull(output, busLogicController)) {
                                writeScsiController(output, busLogicController);
                            }
                        } else if (device instanceof VirtualCdrom) {
                            // A CD-ROM has no fields of its own here. Everything about it,
                            // including whether it is backed by an ISO file or a host drive, goes
                            // through writeDevice and the backing tag it writes.
                            writeEnum(output, VirtualDeviceType.VirtCdrom);
                            VirtualCdrom cdrom = (VirtualCdrom) device;
                            if (writeNonNull(output, cdrom)) {
                                writeDevice(output, cdrom);
                            }
                        } else if (device instanceof VirtualDisk) {
                            // The disk record order is capacity as a plain long, disk shares, the
                            // optional storage I/O allocation, and then the common device fields.
                            // readFrom follows the same order when it rebuilds the disk.
                            writeEnum(output, VirtualDeviceType.VirtDisk);
                            VirtualDisk virtualDisk = (VirtualDisk) device;
                            if (writeNonNull(output, virtualDisk)) {
                                writeLong(output, virtualDisk.getCapacityInKB());
                                writeSharesInfo(output, virtualDisk.getShares());
                                // Storage I/O allocation is optional with its own marker. Inside,
                                // its shares come first (each SharesInfo again optional) and then
                                // the limit as a nullable long.
                                StorageIOAllocationInfo storageIOAllocationInfo = virtualDisk.getStorageIOAllocation();
                                if (writeNonNull(output, storageIOAllocationInfo)) {
                                    writeSharesInfo(output, storageIOAllocationInfo.getShares());
                                    writeNullableLong(output, storageIOAllocationInfo.getLimit());
                                }
                                writeDevice(output, virtualDisk);
                            }
                        } else if (device instanceof VirtualE1000) {
                            // E1000, E1000e, PCNet32 and the two vmxnet variants share the
                            // writeEthernetCard layout: address type, MAC address, wake-on-LAN
                            // flag, then device fields. Only the tag written before them tells
                            // readFrom which class to build.
                            writeEnum(output, VirtualDeviceType.VirtE1000);
                            VirtualE1000 virtualE1000 = (VirtualE1000) device;
                            if (writeNonNull(output, virtualE1000)) {
                                writeEthernetCard(output, virtualE1000);
                            }
                        } else if (device instanceof VirtualE1000e) {
                            writeEnum(output, VirtualDeviceType.VirtE1000e);
                            VirtualE1000e virtualE1000e = (VirtualE1000e) device;
                            if (writeNonNull(output, virtualE1000e)) {
                                writeEthernetCard(output, virtualE1000e);
                            }
                        } else if (device instanceof VirtualEnsoniq1371) {
                            // Sound cards carry no fields beyond the common device fields. The
                            // Ensoniq, HD audio and SoundBlaster branches differ only in their
                            // tag.
                            writeEnum(output, VirtualDeviceType.VirtEnsoniq1371);
                            VirtualEnsoniq1371 virtualEnsoniq1371 = (VirtualEnsoniq1371) device;
                            if (writeNonNull(output, virtualEnsoniq1371)) {
                                writeSoundCard(output, virtualEnsoniq1371);
                            }
                        } else if (device instanceof VirtualFloppy) {
                            writeEnum(output, VirtualDeviceType.VirtFloppy);
                            VirtualFloppy virtualFloppy = (VirtualFloppy) device;
                            if (writeNonNull(output, virtualFloppy)) {
                                writeDevice(output, virtualFloppy);
                            }
                        } else if (device instanceof VirtualHdAudioCard) {
                            writeEnum(output, VirtualDeviceType.VirtHdAudCard);
                            VirtualHdAudioCard virtualHdAudioCard = (VirtualHdAudioCard) device;
                            if (writeNonNull(output, virtualHdAudioCard)) {
                                writeSoundCard(output, virtualHdAudioCard);
                            }
                        } else if (device instanceof VirtualIDEController) {
                            // IDE, PCI, PS/2 and SIO controllers go through writeController. It
                            // writes the bus number, a count and the keys of the attached child
                            // devices, and then the common device fields.
                            writeEnum(output, VirtualDeviceType.VirtIDECtlr);
                            VirtualIDEController virtualIDEController = (VirtualIDEController) device;
                            if (writeNonNull(output, virtualIDEController)) {
                                writeController(output, virtualIDEController);
                            }
                        } else if (device instanceof VirtualKeyboard) {
                            writeEnum(output, VirtualDeviceType.VirtKeyboard);
                            VirtualKeyboard virtualKeyboard = (VirtualKeyboard) device;
                            if (writeNonNull(output, virtualKeyboard)) {
                                writeDevice(output, virtualKeyboard);
                            }
                        } else if (device instanceof VirtualLsiLogicController) {
                            writeEnum(output, VirtualDeviceType.VirtLsiLogCtlr);
                            VirtualLsiLogicController virtualLsiLogicController = (VirtualLsiLogicController) device;
                            if (writeNonNull(output, virtualLsiLogicController)) {
                                writeScsiController(output, virtualLsiLogicController);
                            }
                        } else if (device instanceof VirtualLsiLogicSASController) {
                            writeEnum(output, VirtualDeviceType.VirtLsiLogSASCtlr);
                            VirtualLsiLogicSASController virtualLsiLogicSASController = (VirtualLsiLogicSASController) device;
                            if (writeNonNull(output, virtualLsiLogicSASController)) {
                                writeScsiController(output, virtualLsiLogicSASController);
                            }
                        } else if (device instanceof VirtualMachineVMCIDevice) {
                            writeEnum(output, VirtualDeviceType.VirtMachVMCIDev);
                            VirtualMachineVMCIDevice virtualMachineVMCIDevice = (VirtualMachineVMCIDevice) device;
                            if (writeNonNull(output, virtualMachineVMCIDevice)) {
                                // The VMCI device writes its two own fields before the device
                                // fields: a nullable unrestricted-communication flag and a
                                // nullable long id.
                                writeNullableBoolean(output, virtualMachineVMCIDevice.getAllowUnrestrictedCommunication());
                                writeNullableLong(output, virtualMachineVMCIDevice.getId());
                                writeDevice(output, virtualMachineVMCIDevice);
                            }
                        } else if (device instanceof VirtualMachineVMIROM) {
                            writeEnum(output, VirtualDeviceType.VirtMachVMIROM);
                            VirtualMachineVMIROM virtualMachineVMIROM = (VirtualMachineVMIROM) device;
                            if (writeNonNull(output, virtualMachineVMIROM)) {
                                writeDevice(output, virtualMachineVMIROM);
                            }
                        } else if (device instanceof VirtualMachineVideoCard) {
                            writeEnum(output, VirtualDeviceType.VirtMachVidCard);
                            VirtualMachineVideoCard virtualMachineVideoCard = (VirtualMachineVideoCard) device;
                            if (writeNonNull(output, virtualMachineVideoCard)) {
                                // The video card writes four own fields, auto-detect, video RAM in
                                // KB, display count and 3D support, before the device fields.
                                // readFrom sets them in the same order.
                                writeNullableBoolean(output, virtualMachineVideoCard.getUseAutoDetect());
                                writeNullableLong(output, virtualMachineVideoCard.getVideoRamSizeInKB());
                                writeNullableInt(output, virtualMachineVideoCard.getNumDisplays());
                                writeNullableBoolean(output, virtualMachineVideoCard.getEnable3DSupport());
                                writeDevice(output, virtualMachineVideoCard);
                            }
                        } else if (device instanceof VirtualPCIController) {
                            writeEnum(output, VirtualDeviceType.VirtPciCtlr);
                            VirtualPCIController virtualPCIController = (VirtualPCIController) device;
                            if (writeNonNull(output, virtualPCIController)) {
                                writeController(output, virtualPCIController);
                            }
                        } else if (device instanceof VirtualPCIPassthrough) {
                            // PCI passthrough writes only device fields here. Its PCI identity
                            // travels in the backing and is encoded by the PciPTD branch of
                            // writeBackingInfoBody.
                            writeEnum(output, VirtualDeviceType.VirtPciPT);
                            VirtualPCIPassthrough virtualPCIPassthrough = (VirtualPCIPassthrough) device;
                            if (writeNonNull(output, virtualPCIPassthrough)) {
                                writeDevice(output, virtualPCIPassthrough);
                            }
                        } else if (device instanceof VirtualPCNet32) {
                            writeEnum(output, VirtualDeviceType.VirtPCNet32);
                            VirtualPCNet32 virtualPCNet32 = (VirtualPCNet32) device;
                            if (writeNonNull(output, virtualPCNet32)) {
                                writeEthernetCard(output, virtualPCNet32);
                            }
                        } else if (device instanceof VirtualPS2Controller) {
                            writeEnum(output, VirtualDeviceType.VirtPS2Ctlr);
                            VirtualPS2Controller virtualPS2Controller = (VirtualPS2Controller) device;
                            if (writeNonNull(output, virtualPS2Controller)) {
                                writeController(output, virtualPS2Controller);
                            }
                        } else if (device instanceof VirtualParallelPort) {
                            writeEnum(output, VirtualDeviceType.VirtParaPort);
                            VirtualParallelPort virtualParallelPort = (VirtualParallelPort) device;
                            if (writeNonNull(output, virtualParallelPort)) {
                                writeDevice(output, virtualParallelPort);
                            }
                        } else if (device instanceof VirtualPointingDevice) {
                            writeEnum(output, VirtualDeviceType.VirtPointDev);
                            VirtualPointingDevice virtualPointingDevice = (VirtualPointingDevice) device;
                            if (writeNonNull(output, virtualPointingDevice)) {
                                writeDevice(output, virtualPointingDevice);
                            }
                        } else if (device instanceof VirtualSCSIPassthrough) {
                            writeEnum(output, VirtualDeviceType.VirtScsiPT);
                            VirtualSCSIPassthrough virtualSCSIPassthrough = (VirtualSCSIPassthrough) device;
                            if (writeNonNull(output, virtualSCSIPassthrough)) {
                                writeDevice(output, virtualSCSIPassthrough);
                            }
                        } else if (device instanceof VirtualSIOController) {
                            writeEnum(output, VirtualDeviceType.VirtSioCtlr);
                            VirtualSIOController virtualSIOController = (VirtualSIOController) device;
                            if (writeNonNull(output, virtualSIOController)) {
                                writeController(output, virtualSIOController);
                            }
                        } else if (device instanceof VirtualSerialPort) {
                            writeEnum(output, VirtualDeviceType.VirtSerPort);
                            VirtualSerialPort virtualSerialPort = (VirtualSerialPort) device;
                            if (writeNonNull(output, virtualSerialPort)) {
                                // yieldOnPoll is written as a plain boolean, not a nullable one.
                                // readFrom reads it with a default of false and then reads the
                                // device fields.
                                writeBoolean(output, virtualSerialPort.isYieldOnPoll());
                                writeDevice(output, virtualSerialPort);
                            }
                        } else if (device instanceof VirtualSoundBlaster16) {
                            writeEnum(output, VirtualDeviceType.VirtSndBstr16);
                            VirtualSoundBlaster16 virtualSoundBlaster16 = (VirtualSoundBlaster16) device;
                            if (writeNonNull(output, virtualSoundBlaster16)) {
                                writeSoundCard(output, virtualSoundBlaster16);
                            }
                        } else if (device instanceof VirtualUSB) {
                            writeEnum(output, VirtualDeviceType.VirtUsb);
                            VirtualUSB virtualUSB = (VirtualUSB) device;
                            if (writeNonNull(output, virtualUSB)) {
                                // A USB device writes vendor and product as nullable ints, then
                                // two string arrays for speed and family (each count-prefixed,
                                // with null and empty both giving count 0), then connected as a
                                // plain boolean, then the device fields. readVirtualUsb reads this
                                // layout, including the marker.
                                writeNullableInt(output, virtualUSB.getVendor());
                                writeNullableInt(output, virtualUSB.getProduct());
                                String[] speeds = virtualUSB.getSpeed();
                                if (speeds == null) {
                                    writeCount(output, 0);
                                } else {
                                    writeCount(output, speeds.length);
                                    for (String speed : speeds) {
                                        writeString(output, speed);
                                    }
                                }
                                String[] families = virtualUSB.getFamily();
                                if (families == null) {
                                    writeCount(output, 0);
                                } else {
                                    writeCount(output, families.length);
                                    for (String family : families) {
                                        writeString(output, family);
                                    }
                                }
                                writeBoolean(output, virtualUSB.isConnected());
                                writeDevice(output, virtualUSB);
                            }
                        } else if (device instanceof VirtualUSBController) {
                            writeEnum(output, VirtualDeviceType.VirtUsbCtlr);
                            VirtualUSBController virtualUSBController = (VirtualUSBController) device;
                            if (writeNonNull(output, virtualUSBController)) {
                                // The USB controller writes two nullable flags, auto-connect and
                                // EHCI, before the controller fields. The XHCI branch below writes
                                // only auto-connect, so the two layouts differ by one field.
                                writeNullableBoolean(output, virtualUSBController.getAutoConnectDevices());
                                writeNullableBoolean(output, virtualUSBController.getEhciEnabled());
                                writeController(output, virtualUSBController);
                            }
                        } else if (device instanceof VirtualUSBXHCIController) {
                            writeEnum(output, VirtualDeviceType.VirtUsbXHCICtlr);
                            VirtualUSBXHCIController virtualUSBXHCIController = (VirtualUSBXHCIController) device;
                            if (writeNonNull(output, virtualUSBXHCIController)) {
                                writeNullableBoolean(output, virtualUSBXHCIController.getAutoConnectDevices());
                                writeController(output, virtualUSBXHCIController);
                            }
                        } else if (device instanceof VirtualVmxnet2) {
                            writeEnum(output, VirtualDeviceType.VirtVmxnet2);
                            VirtualVmxnet2 virtualVmxnet2 = (VirtualVmxnet2) device;
                            if (writeNonNull(output, virtualVmxnet2)) {
                                // writeVmxnet only forwards to writeEthernetCard, so vmxnet2 and
                                // vmxnet3 records have the same layout as the other network cards.
                                writeVmxnet(output, virtualVmxnet2);
                            }
                        } else if (device instanceof VirtualVmxnet3) {
                            writeEnum(output, VirtualDeviceType.VirtVmxnet3);
                            VirtualVmxnet3 virtualVmxnet3 = (VirtualVmxnet3) device;
                            if (writeNonNull(output, virtualVmxnet3)) {
                                writeVmxnet(output, virtualVmxnet3);
                            }
                        } else if (device instanceof VirtualEthernetCard && !(device instanceof VirtualVmxnet)) {
                            writeEnum(output, VirtualDeviceType.VirtEthCard);
                            VirtualEthernetCard virtualEthernetCard = (VirtualEthernetCard) device;
                            if (writeNonNull(output, virtualEthernetCard)) {
                                writeString(output, virtualEthernetCard.getAddressType());
                                writeString(output, virtualEthernetCard.getMacAddress());
                                writeNullableBoolean(output, virtualEthernetCard.getWakeOnLanEnabled());
                                writeDevice(output, (VirtualDevice) virtualEthernetCard);
                            }
                        } else if (device instanceof VirtualController) {
                            // A generic controller writes the same fields as writeController,
                            // inline. On the read side readVirtualController handles this tag and
                            // reads its own marker, which matches the writeNonNull call here.
                            writeEnum(output, VirtualDeviceType.VirtCtlr);
                            VirtualController virtualController = (VirtualController) device;
                            if (writeNonNull(output, virtualController)) {
                                writeInt(output, virtualController.getBusNumber());
                                int[] childKeys = virtualController.getDevice();
                                if (childKeys == null) {
                                    writeCount(output, 0);
                                } else {
                                    writeCount(output, childKeys.length);
                                    for (int childKey : childKeys) {
                                        writeInt(output, childKey);
                                    }
                                }
                                writeDevice(output, (VirtualDevice) virtualController);
                            }
                        } else if (device instanceof VirtualSCSIController) {
                            writeEnum(output, VirtualDeviceType.VirtScsiCtlr);
                            VirtualSCSIController virtualSCSIController = (VirtualSCSIController) device;
                            if (writeNonNull(output, virtualSCSIController)) {
                                writeNullableBoolean(output, virtualSCSIController.getHotAddRemove());
                                writeEnum(output, virtualSCSIController.getSharedBus());
                                writeNullableInt(output, virtualSCSIController.getScsiCtlrUnitNumber());
                                writeController(output, (VirtualController) virtualSCSIController);
                            }
                        } else if (device instanceof VirtualSoundCard) {
                            // A generic sound card writes only the common device fields, the same
                            // as writeSoundCard.
                            writeEnum(output, VirtualDeviceType.VirtSndCard);
                            VirtualSoundCard virtualSoundCard = (VirtualSoundCard) device;
                            if (writeNonNull(output, virtualSoundCard)) {
                                writeDevice(output, (VirtualDevice) virtualSoundCard);
                            }
                        } else if (device instanceof VirtualVmxnet) {
                            writeEnum(output, VirtualDeviceType.VirtVmxnet);
                            VirtualVmxnet virtualVmxnet = (VirtualVmxnet) device;
                            if (writeNonNull(output, virtualVmxnet)) {
                                writeEthernetCard(output, (VirtualEthernetCard) virtualVmxnet);
                            }
                        } else {
                            // The fallback for any other device class writes the Base tag and then
                            // the common device fields directly, with no marker. readFrom builds a
                            // plain VirtualDevice for Base and reads those fields without a
                            // marker, so fields specific to an unlisted subclass are not carried.
                            writeEnum(output, VirtualDeviceType.Base);
                            writeDevice(output, device);
                        }
                    }
                }
            }
            // The CPU and then the memory allocation are each written through
            // writeResourceAllocationInfo, which writes its own marker. The CPU affinity and then
            // the memory affinity follow, and readFrom reads all four in this order.
            writeResourceAllocationInfo(output, spec.getCpuAllocation());
            writeResourceAllocationInfo(output, spec.getMemoryAllocation());
            writeAffinityInfo(output, spec.getCpuAffinity());
            writeAffinityInfo(output, spec.getMemoryAffinity());
            // The network shaper is an optional block with an enabled flag and three nullable
            // longs: peak, average and burst size.
            VirtualMachineNetworkShaperInfo networkShaper = spec.getNetworkShaper();
            if (writeNonNull(output, networkShaper)) {
                writeNullableBoolean(output, networkShaper.getEnabled());
                writeNullableLong(output, networkShaper.getPeakBps());
                writeNullableLong(output, networkShaper.getAverageBps());
                writeNullableLong(output, networkShaper.getBurstSize());
            }
            // For CPU feature masks, each mask writes a marker. It then writes its optional CPUID
            // info: vendor, four register strings and a plain int level. Finally it writes the
            // operation and remove key of the mask spec itself.
            VirtualMachineCpuIdInfoSpec[] featureMasks = spec.getCpuFeatureMask();
            if (featureMasks == null) {
                writeCount(output, 0);
            } else {
                writeCount(output, featureMasks.length);
                for (VirtualMachineCpuIdInfoSpec maskSpec : featureMasks) {
                    if (writeNonNull(output, maskSpec)) {
                        HostCpuIdInfo cpuIdInfo = maskSpec.getInfo();
                        if (writeNonNull(output, cpuIdInfo)) {
                            writeString(output, cpuIdInfo.getVendor());
                            writeString(output, cpuIdInfo.getEax());
                            writeString(output, cpuIdInfo.getEbx());
                            writeString(output, cpuIdInfo.getEcx());
                            writeString(output, cpuIdInfo.getEdx());
                            writeInt(output, cpuIdInfo.getLevel());
                        }
                        // The mask spec is an ArrayUpdateSpec and is non-null in this branch, so
                        // writeArrayUpdateSpec always writes its operation and remove key here.
                        // readFrom calls readArrayUpdateSpec at the same point.
                        writeArrayUpdateSpec(output, maskSpec);
                    }
                }
            }
            // Extra config entries write the value through writeObject first and the key second.
            // readFrom sets the value and then the key in that order. Example: two options give
            // count 2, then marker, value, key, marker, value, key.
            OptionValue[] extraConfig = spec.getExtraConfig();
            if (extraConfig == null) {
                writeCount(output, 0);
            } else {
                writeCount(output, extraConfig.length);
                for (OptionValue optionValue : extraConfig) {
                    if (writeNonNull(output, optionValue)) {
                        writeObject(output, optionValue.getValue());
                        writeString(output, optionValue.getKey());
                    }
                }
            }
            writeString(output, spec.getSwapPlacement());
            // Boot options write delay, enter-BIOS flag, retry flag and retry delay, then the boot
            // order array. readBootOptions reads them in this order.
            VirtualMachineBootOptions bootOptions = spec.getBootOptions();
            if (writeNonNull(output, bootOptions)) {
                writeNullableLong(output, bootOptions.getBootDelay());
                writeNullableBoolean(output, bootOptions.getEnterBIOSSetup());
                writeNullableBoolean(output, bootOptions.getBootRetryEnabled());
                writeNullableLong(output, bootOptions.getBootRetryDelay());
                // Each boot-order entry starts with a kind tag. A null entry writes only the Null
                // tag. CD-ROM and floppy write a marker and no fields; disk and ethernet write a
                // marker and a plain int device key. Example: [disk with key 2000, CD-ROM] writes
                // count 2, Disk, marker, 2000, Cdrom, marker.
                VirtualMachineBootOptionsBootableDevice[] bootOrder = bootOptions.getBootOrder();
                if (bootOrder == null) {
                    writeCount(output, 0);
                } else {
                    writeCount(output, bootOrder.length);
                    for (VirtualMachineBootOptionsBootableDevice bootDevice : bootOrder) {
                        if (bootDevice == null) {
                            writeEnum(output, BootDeviceKind.Null);
                        } else if (bootDevice instanceof VirtualMachineBootOptionsBootableCdromDevice) {
                            writeEnum(output, BootDeviceKind.Cdrom);
                            // A CD-ROM boot device carries no data, so the marker is its whole
                            // body. readBootOptions still reads that marker before it builds the
                            // object.
                            writeNonNull(output, (VirtualMachineBootOptionsBootableCdromDevice) bootDevice);
                        } else if (bootDevice instanceof VirtualMachineBootOptionsBootableDiskDevice) {
                            writeEnum(output, BootDeviceKind.Disk);
                            VirtualMachineBootOptionsBootableDiskDevice diskDevice = (VirtualMachineBootOptionsBootableDiskDevice) bootDevice;
                            if (writeNonNull(output, diskDevice)) {
                                writeInt(output, diskDevice.getDeviceKey());
                            }
                        } else if (bootDevice instanceof VirtualMachineBootOptionsBootableEthernetDevice) {
                            writeEnum(output, BootDeviceKind.Ethernet);
                            VirtualMachineBootOptionsBootableEthernetDevice ethernetDevice = (VirtualMachineBootOptionsBootableEthernetDevice) bootDevice;
                            if (writeNonNull(output, ethernetDevice)) {
                                writeInt(output, ethernetDevice.getDeviceKey());
                            }
                        } else if (bootDevice instanceof VirtualMachineBootOptionsBootableFloppyDevice) {
                            writeEnum(output, BootDeviceKind.Floppy);
                            writeNonNull(output, (VirtualMachineBootOptionsBootableFloppyDevice) bootDevice);
                        } else {
                            // Any other bootable-device class writes only the Base tag, with no
                            // marker. The reader creates a plain
                            // VirtualMachineBootOptionsBootableDevice for it.
                            writeEnum(output, BootDeviceKind.Base);
                        }
                    }
                }
            }
            // The vApp config record order is products, IP assignment, EULAs, OVF sections,
            // environment transports, install-boot flag and delay, and properties.
            // readVmConfigSpec reads this record in the same order.
            VmConfigSpec vAppConfig = spec.getVAppConfig();
            if (writeNonNull(output, vAppConfig)) {
                VAppProductSpec[] productSpecs = vAppConfig.getProduct();
                if (productSpecs == null) {
                    writeCount(output, 0);
                } else {
                    writeCount(output, productSpecs.length);
                    for (VAppProductSpec productSpec : productSpecs) {
                        // Products, OVF sections and properties share one pattern. Each entry
                        // writes a marker, then an optional info object with its own marker, then
                        // the entry's ArrayUpdateSpec fields. So an entry can be present while its
                        // info is absent.
                        if (writeNonNull(output, productSpec)) {
                            VAppProductInfo productInfo = productSpec.getInfo();
                            if (writeNonNull(output, productInfo)) {
                                writeString(output, productInfo.getVendor());
                                writeString(output, productInfo.getClassId());
                                writeString(output, productInfo.getInstanceId());
                                writeString(output, productInfo.getFullVersion());
                                writeString(output, productInfo.getVendorUrl());
                                writeString(output, productInfo.getProductUrl());
                                writeString(output, productInfo.getAppUrl());
                                writeString(output, productInfo.getName());
                                // The product key is a plain int written between the name and
                                // version strings. readVmConfigSpec reads it at the same position
                                // with readInt.
                                writeInt(output, productInfo.getKey());
                                writeString(output, productInfo.getVersion());
                            }
                            writeArrayUpdateSpec(output, productSpec);
                        }
                    }
                }
                // IP assignment writes the supported-scheme array, the allocation policy string,
                // the supported-protocol array and the protocol string. readIpAssignmentInfo reads
                // back these four items.
                VAppIPAssignmentInfo ipAssignment = vAppConfig.getIpAssignment();
                if (writeNonNull(output, ipAssignment)) {
                    String[] allocationSchemes = ipAssignment.getSupportedAllocationScheme();
                    if (allocationSchemes == null) {
                        writeCount(output, 0);
                    } else {
                        writeCount(output, allocationSchemes.length);
                        for (String scheme : allocationSchemes) {
                            writeString(output, scheme);
                        }
                    }
                    writeString(output, ipAssignment.getIpAllocationPolicy());
                    String[] ipProtocols = ipAssignment.getSupportedIpProtocol();
                    if (ipProtocols == null) {
                        writeCount(output, 0);
                    } else {
                        writeCount(output, ipProtocols.length);
                        for (String protocol : ipProtocols) {
                            writeString(output, protocol);
                        }
                    }
                    writeString(output, ipAssignment.getIpProtocol());
                }
                String[] eulas = vAppConfig.getEula();
                if (eulas == null) {
                    writeCount(output, 0);
                } else {
                    writeCount(output, eulas.length);
                    for (String eula : eulas) {
                        writeString(output, eula);
                    }
                }
                VAppOvfSectionSpec[] ovfSectionSpecs = vAppConfig.getOvfSection();
                if (ovfSectionSpecs == null) {
                    writeCount(output, 0);
                } else {
                    writeCount(output, ovfSectionSpecs.length);
                    for (VAppOvfSectionSpec ovfSectionSpec : ovfSectionSpecs) {
                        if (writeNonNull(output, ovfSectionSpec)) {
                            VAppOvfSectionInfo ovfSectionInfo = ovfSectionSpec.getInfo();
                            if (writeNonNull(output, ovfSectionInfo)) {
                                writeString(output, ovfSectionInfo.getNamespace());
                                // In an OVF section, the envelope-level flag and the key are
                                // nullable, unlike the product and property keys, which are plain
                                // ints.
                                writeNullableBoolean(output, ovfSectionInfo.getAtEnvelopeLevel());
                                writeNullableInt(output, ovfSectionInfo.getKey());
                                writeString(output, ovfSectionInfo.getType());
                                writeString(output, ovfSectionInfo.getContents());
                            }
                            writeArrayUpdateSpec(output, ovfSectionSpec);
                        }
                    }
                }
                String[] transports = vAppConfig.getOvfEnvironmentTransport();
                if (transports == null) {
                    writeCount(output, 0);
                } else {
                    writeCount(output, transports.length);
                    for (String transport : transports) {
                        writeString(output, transport);
                    }
                }
                writeNullableBoolean(output, vAppConfig.getInstallBootRequired());
                writeNullableInt(output, vAppConfig.getInstallBootStopDelay());
                // Each property writes eleven info fields in a fixed order. The key is the only
                // plain int and sits between value and id; the rest are strings apart from the
                // nullable user-configurable flag.
                VAppPropertySpec[] propertySpecs = vAppConfig.getProperty();
                if (propertySpecs == null) {
                    writeCount(output, 0);
                } else {
                    writeCount(output, propertySpecs.length);
                    for (VAppPropertySpec propertySpec : propertySpecs) {
                        if (writeNonNull(output, propertySpec)) {
                            VAppPropertyInfo propertyInfo = propertySpec.getInfo();
                            if (writeNonNull(output, propertyInfo)) {
                                writeString(output, propertyInfo.getClassId());
                                writeString(output, propertyInfo.getInstanceId());
                                writeString(output, propertyInfo.getCategory());
                                writeNullableBoolean(output, propertyInfo.getUserConfigurable());
                                writeString(output, propertyInfo.getValue());
                                writeInt(output, propertyInfo.getKey());
                                writeString(output, propertyInfo.getId());
                                writeString(output, propertyInfo.getType());
                                writeString(output, propertyInfo.getDefaultValue());
                                writeString(output, propertyInfo.getLabel());
                                writeString(output, propertyInfo.getDescription());
                            }
                            writeArrayUpdateSpec(output, propertySpec);
                        }
                    }
                }
            }
            // Fault-tolerance info writes the role as a plain int and then two count-prefixed
            // string arrays, instance UUIDs first and config paths second. readFaultToleranceInfo
            // reads them in the same order.
            FaultToleranceConfigInfo ftInfo = spec.getFtInfo();
            if (writeNonNull(output, ftInfo)) {
                writeInt(output, ftInfo.getRole());
                String[] instanceUuids = ftInfo.getInstanceUuids();
                if (instanceUuids == null) {
                    writeCount(output, 0);
                } else {
                    writeCount(output, instanceUuids.length);
                    for (String instanceUuid : instanceUuids) {
                        writeString(output, instanceUuid);
                    }
                }
                String[] configPaths = ftInfo.getConfigPaths();
                if (configPaths == null) {
                    writeCount(output, 0);
                } else {
                    writeCount(output, configPaths.length);
                    for (String configPath : configPaths) {
                        writeString(output, configPath);
                    }
                }
            }
            // These six trailing scalars must stay in step with the matching readFrom setters,
            // since nullable booleans, a string and a nullable int follow each other with no tags
            // between them.
            writeNullableBoolean(output, spec.getVAppConfigRemoved());
            writeNullableBoolean(output, spec.getVAssertsEnabled());
            writeNullableBoolean(output, spec.getChangeTrackingEnabled());
            writeString(output, spec.getFirmware());
            writeNullableInt(output, spec.getMaxMksConnections());
            writeNullableBoolean(output, spec.getGuestAutoLockEnabled());
            // The managed-by block is optional and holds the extension key and then the type.
            ManagedByInfo managedBy = spec.getManagedBy();
            if (writeNonNull(output, managedBy)) {
                writeString(output, managedBy.getExtensionKey());
                writeString(output, managedBy.getType());
            }
            writeNullableBoolean(output, spec.getMemoryReservationLockedToMax());
            writeString(output, spec.getName());
            writeString(output, spec.getAnnotation());
            writeString(output, spec.getVersion());
            // Flags write thirteen fields that mix nullable booleans and strings. readFrom sets
            // them in the same order, so each one must stay at its position.
            VirtualMachineFlagInfo flags = spec.getFlags();
            if (writeNonNull(output, flags)) {
                writeNullableBoolean(output, flags.getDisableAcceleration());
                writeNullableBoolean(output, flags.getEnableLogging());
                writeNullableBoolean(output, flags.getUseToe());
                writeNullableBoolean(output, flags.getRunWithDebugInfo());
                writeString(output, flags.getMonitorType());
                writeString(output, flags.getHtSharing());
                writeNullableBoolean(output, flags.getSnapshotDisabled());
                writeNullableBoolean(output, flags.getSnapshotLocked());
                writeNullableBoolean(output, flags.getDiskUuidEnabled());
                writeString(output, flags.getVirtualMmuUsage());
                writeString(output, flags.getVirtualExecUsage());
                writeString(output, flags.getSnapshotPowerOffBehavior());
                writeNullableBoolean(output, flags.getRecordReplayEnabled());
            }
            // The file locations are the last block of the record. Four path strings follow one
            // marker, and readFrom reads them last.
            VirtualMachineFileInfo files = spec.getFiles();
            if (writeNonNull(output, files)) {
                writeString(output, files.getVmPathName());
                writeString(output, files.getSnapshotDirectory());
                writeString(output, files.getSuspendDirectory());
                writeString(output, files.getLogDirectory());
            }
        }
    }

    /**
     * Rebuilds a spec from a record written by writeTo, reading every item in the same order. The
     * field is assigned only at the end, so if reading fails partway, the previous spec stays in
     * place. Any Throwable raised while reading, including the VmException for an unknown tag, is
     * rethrown unchanged through rethrowUnchecked.
     */
    public final void readFrom(DataInput input) {
        try {
            VirtualMachineConfigSpec spec = null;
            if (readNonNull(input)) {
                // When the top-level marker says absent, nothing more is read and the field ends
                // up null.
                spec = new VirtualMachineConfigSpec();
                spec.setChangeVersion(readString(input, null));
                spec.setUuid(readString(input, null));
                spec.setInstanceUuid(readString(input, null));
                // The array field is set to null first and replaced only when the count is above
                // zero, so a count of zero or below leaves it null. Example: a count of 3 builds a
                // three-element array and reads three longs into it.
                spec.setNpivNodeWorldWideName(null);
                short readCount = readCount(input);
                if (readCount > (short) 0) {
                    long[] nodeWwns = new long[readCount];
                    for (int i = 0; i < readCount; i++) {
                        nodeWwns[i] = readLong(input, 0);
                    }
                    spec.setNpivNodeWorldWideName(nodeWwns);
                }
                spec.setNpivPortWorldWideName(null);
                readCount = readCount(input);
                if (readCount > (short) 0) {
                    long[] portWwns = new long[readCount];
                    for (int i = 0; i < readCount; i++) {
                        portWwns[i] = readLong(input, 0);
                    }
                    spec.setNpivPortWorldWideName(portWwns);
                }
                spec.setNpivWorldWideNameType(readString(input, null));
                spec.setNpivDesiredNodeWwns(readNullableShort(input, null));
                spec.setNpivDesiredPortWwns(readNullableShort(input, null));
                spec.setNpivTemporaryDisabled(readNullableBoolean(input, null));
                spec.setNpivOnNonRdmDisks(readNullableBoolean(input, null));
                spec.setNpivWorldWideNameOp(readString(input, null));
                spec.setLocationId(readString(input, null));
                spec.setGuestId(readString(input, null));
                spec.setAlternateGuestName(readString(input, null));
                // Each optional block is built only when its marker reads present. Otherwise the
                // local stays null and the setter below stores null. The last-install info nested
                // inside tools follows the same rule.
                ToolsConfigInfo tools = null;
                if (readNonNull(input)) {
                    tools = new ToolsConfigInfo();
                    tools.setToolsVersion(readNullableInt(input, null));
                    tools.setAfterPowerOn(readNullableBoolean(input, null));
                    tools.setAfterResume(readNullableBoolean(input, null));
                    tools.setBeforeGuestStandby(readNullableBoolean(input, null));
                    tools.setBeforeGuestShutdown(readNullableBoolean(input, null));
                    tools.setBeforeGuestReboot(readNullableBoolean(input, null));
                    tools.setToolsUpgradePolicy(readString(input, null));
                    tools.setPendingCustomization(readString(input, null));
                    tools.setSyncTimeWithHost(readNullableBoolean(input, null));
                    ToolsConfigInfoToolsLastInstallInfo lastInstallInfo = null;
                    if (readNonNull(input)) {
                        lastInstallInfo = new ToolsConfigInfoToolsLastInstallInfo();
                        lastInstallInfo.setCounter(readInt(input, 0));
                        lastInstallInfo.setFault(readLocalizedMethodFault(input));
                    }
                    tools.setLastInstallInfo(lastInstallInfo);
                }
                spec.setTools(tools);
                VirtualMachineConsolePreferences consolePreferences = null;
                if (readNonNull(input)) {
                    consolePreferences = new VirtualMachineConsolePreferences();
                    consolePreferences.setPowerOnWhenOpened(readNullableBoolean(input, null));
                    consolePreferences.setEnterFullScreenOnPowerOn(readNullableBoolean(input, null));
                    consolePreferences.setCloseOnPowerOffOrSuspend(readNullableBoolean(input, null));
                }
                spec.setConsolePreferences(consolePreferences);
                VirtualMachineDefaultPowerOpInfo powerOpInfo = null;
                if (readNonNull(input)) {
                    powerOpInfo = new VirtualMachineDefaultPowerOpInfo();
                    powerOpInfo.setPowerOffType(readString(input, null));
                    powerOpInfo.setSuspendType(readString(input, null));
                    powerOpInfo.setResetType(readString(input, null));
                    powerOpInfo.setDefaultPowerOffType(readString(input, null));
                    powerOpInfo.setDefaultSuspendType(readString(input, null));
                    powerOpInfo.setDefaultResetType(readString(input, null));
                    powerOpInfo.setStandbyAction(readString(input, null));
                }
                spec.setPowerOpInfo(powerOpInfo);
                spec.setNumCPUs(readNullableInt(input, null));
                spec.setNumCoresPerSocket(readNullableInt(input, null));
                spec.setMemoryMB(readNullableLong(input, null));
                spec.setMemoryHotAddEnabled(readNullableBoolean(input, null));
                spec.setCpuHotAddEnabled(readNullableBoolean(input, null));
                spec.setCpuHotRemoveEnabled(readNullableBoolean(input, null));
                spec.setVirtualICH7MPresent(readNullableBoolean(input, null));
                spec.setVirtualSMCPresent(readNullableBoolean(input, null));
                // The device changes array is sized by the count. A slot whose marker reads absent
                // stays null, which keeps null entries at the positions writeTo left them.
                spec.setDeviceChange(null);
                short deviceCount = readCount(input);
                if (deviceCount > (short) 0) {
                    VirtualDeviceConfigSpec[] deviceChanges = new VirtualDeviceConfigSpec[deviceCount];
                    for (int i = 0; i < deviceCount; i++) {
                        VirtualDeviceConfigSpec deviceSpec = null;
                        if (readNonNull(input)) {
                            deviceSpec = new VirtualDeviceConfigSpec();
                            // readIndex is reused for the operation and then the file operation.
                            // Each negative value becomes null; any other value indexes its
                            // inherited table.
                            short readIndex = readIndex(input);
                            deviceSpec.setOperation(readIndex < (short) 0 ? null : virtualDeviceConfigSpecOperations[readIndex]);
                            readIndex = readIndex(input);
                            deviceSpec.setFileOperation(readIndex < (short) 0 ? null : virtualDeviceConfigSpecFileOperations[readIndex]);
                            // The device tag decides which concrete class is built. The chain
                            // below needs one branch for each tag writeTo can emit, and any tag
                            // that no branch handles ends in a VmException.
                            VirtualDeviceType deviceType = VirtualDeviceType.fromCode(readIndex(input));
                            VirtualDevice device = null;
                            if (deviceType == VirtualDeviceType.Null) {
                                device = null;
                            } else if (deviceType == VirtualDeviceType.ParaVirtScsiCtlr) {
                                // In each typed branch, readNonNull consumes the marker that
                                // writeTo writes right after the tag. If the marker reads absent,
                                // the device stays null and no body is read.
                                if (readNonNull(input)) {
                                    ParaVirtualSCSIController paraVirtualController = new ParaVirtualSCSIController();
                                    readScsiController(input, paraVirtualController);
                                    device = paraVirtualController;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtBusLogCtlr) {
                                if (readNonNull(input)) {
                                    VirtualBusLogicController busLogicController = new VirtualBusLogicController();
                                    readScsiController(input, busLogicController);
                                    device = busLogicController;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtCdrom) {
                                if (readNonNull(input)) {
                                    VirtualCdrom cdrom = new VirtualCdrom();
                                    readDevice(input, cdrom);
                                    device = cdrom;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtCtlr) {
                                // The generic-controller tag is handed to readVirtualController.
                                // That method reads its own marker, which matches the inline
                                // writeNonNull call on the write side.
                                device = readVirtualController(input);
                            } else if (deviceType == VirtualDeviceType.VirtDisk) {
                                if (readNonNull(input)) {
                                    // The disk fields are read in the written order: capacity,
                                    // shares, optional storage I/O allocation, then the common
                                    // device fields through readDevice.
                                    VirtualDisk virtualDisk = new VirtualDisk();
                                    virtualDisk.setCapacityInKB(readLong(input, 0));
                                    virtualDisk.setShares(readSharesInfo(input));
                                    StorageIOAllocationInfo storageIOAllocationInfo = null;
                                    if (readNonNull(input)) {
                                        storageIOAllocationInfo = new StorageIOAllocationInfo();
                                        storageIOAllocationInfo.setShares(readSharesInfo(input));
                                        storageIOAllocationInfo.setLimit(readNullableLong(input, null));
                                    }
                                    virtualDisk.setStorageIOAllocation(storageIOAllocationInfo);
                                    readDevice(input, virtualDisk);
                                    device = virtualDisk;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtE1000) {
                                if (readNonNull(input)) {
                                    VirtualE1000 virtualE1000 = new VirtualE1000();
                                    readEthernetCard(input, virtualE1000);
                                    device = virtualE1000;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtE1000e) {
                                if (readNonNull(input)) {
                                    VirtualE1000e virtualE1000e = new VirtualE1000e();
                                    readEthernetCard(input, virtualE1000e);
                                    device = virtualE1000e;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtEnsoniq1371) {
                                if (readNonNull(input)) {
                                    VirtualEnsoniq1371 virtualEnsoniq1371 = new VirtualEnsoniq1371();
                                    readSoundCard(input, virtualEnsoniq1371);
                                    device = virtualEnsoniq1371;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtEthCard) {
                                if (readNonNull(input)) {
                                    // The generic network card is read inline with the same four
                                    // steps as readEthernetCard.
                                    VirtualEthernetCard virtualEthernetCard = new VirtualEthernetCard();
                                    virtualEthernetCard.setAddressType(readString(input, null));
                                    virtualEthernetCard.setMacAddress(readString(input, null));
                                    virtualEthernetCard.setWakeOnLanEnabled(readNullableBoolean(input, null));
                                    readDevice(input, (VirtualDevice) virtualEthernetCard);
                                    device = virtualEthernetCard;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtFloppy) {
                                if (readNonNull(input)) {
                                    VirtualFloppy virtualFloppy = new VirtualFloppy();
                                    readDevice(input, virtualFloppy);
                                    device = virtualFloppy;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtHdAudCard) {
                                if (readNonNull(input)) {
                                    VirtualHdAudioCard virtualHdAudioCard = new VirtualHdAudioCard();
                                    readSoundCard(input, virtualHdAudioCard);
                                    device = virtualHdAudioCard;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtIDECtlr) {
                                if (readNonNull(input)) {
                                    VirtualIDEController virtualIDEController = new VirtualIDEController();
                                    readController(input, virtualIDEController);
                                    device = virtualIDEController;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtKeyboard) {
                                if (readNonNull(input)) {
                                    VirtualKeyboard virtualKeyboard = new VirtualKeyboard();
                                    readDevice(input, virtualKeyboard);
                                    device = virtualKeyboard;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtLsiLogCtlr) {
                                if (readNonNull(input)) {
                                    VirtualLsiLogicController virtualLsiLogicController = new VirtualLsiLogicController();
                                    readScsiController(input, virtualLsiLogicController);
                                    device = virtualLsiLogicController;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtLsiLogSASCtlr) {
                                if (readNonNull(input)) {
                                    VirtualLsiLogicSASController virtualLsiLogicSASController = new VirtualLsiLogicSASController();
                                    readScsiController(input, virtualLsiLogicSASController);
                                    device = virtualLsiLogicSASController;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtMachVMCIDev) {
                                if (readNonNull(input)) {
                                    VirtualMachineVMCIDevice virtualMachineVMCIDevice = new VirtualMachineVMCIDevice();
                                    virtualMachineVMCIDevice.setAllowUnrestrictedCommunication(readNullableBoolean(input, null));
                                    virtualMachineVMCIDevice.setId(readNullableLong(input, null));
                                    readDevice(input, virtualMachineVMCIDevice);
                                    device = virtualMachineVMCIDevice;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtMachVMIROM) {
                                if (readNonNull(input)) {
                                    VirtualMachineVMIROM virtualMachineVMIROM = new VirtualMachineVMIROM();
                                    readDevice(input, virtualMachineVMIROM);
                                    device = virtualMachineVMIROM;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtMachVidCard) {
                                if (readNonNull(input)) {
                                    VirtualMachineVideoCard virtualMachineVideoCard = new VirtualMachineVideoCard();
                                    virtualMachineVideoCard.setUseAutoDetect(readNullableBoolean(input, null));
                                    virtualMachineVideoCard.setVideoRamSizeInKB(readNullableLong(input, null));
                                    virtualMachineVideoCard.setNumDisplays(readNullableInt(input, null));
                                    virtualMachineVideoCard.setEnable3DSupport(readNullableBoolean(input, null));
                                    readDevice(input, virtualMachineVideoCard);
                                    device = virtualMachineVideoCard;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtPciCtlr) {
                                if (readNonNull(input)) {
                                    VirtualPCIController virtualPCIController = new VirtualPCIController();
                                    readController(input, virtualPCIController);
                                    device = virtualPCIController;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtPciPT) {
                                if (readNonNull(input)) {
                                    VirtualPCIPassthrough virtualPCIPassthrough = new VirtualPCIPassthrough();
                                    readDevice(input, virtualPCIPassthrough);
                                    device = virtualPCIPassthrough;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtPCNet32) {
                                if (readNonNull(input)) {
                                    VirtualPCNet32 virtualPCNet32 = new VirtualPCNet32();
                                    readEthernetCard(input, virtualPCNet32);
                                    device = virtualPCNet32;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtPS2Ctlr) {
                                if (readNonNull(input)) {
                                    VirtualPS2Controller virtualPS2Controller = new VirtualPS2Controller();
                                    readController(input, virtualPS2Controller);
                                    device = virtualPS2Controller;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtParaPort) {
                                if (readNonNull(input)) {
                                    VirtualParallelPort virtualParallelPort = new VirtualParallelPort();
                                    readDevice(input, virtualParallelPort);
                                    device = virtualParallelPort;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtPointDev) {
                                if (readNonNull(input)) {
                                    VirtualPointingDevice virtualPointingDevice = new VirtualPointingDevice();
                                    readDevice(input, virtualPointingDevice);
                                    device = virtualPointingDevice;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtScsiCtlr) {
                                if (readNonNull(input)) {
                                    // The generic SCSI controller is read inline with the same
                                    // layout as readScsiController. The shared-bus index is looked
                                    // up in virtualScsiSharings, and a negative index becomes
                                    // null.
                                    VirtualSCSIController virtualSCSIController = new VirtualSCSIController();
                                    virtualSCSIController.setHotAddRemove(readNullableBoolean(input, null));
                                    readIndex = readIndex(input);
                                    virtualSCSIController.setSharedBus(readIndex < (short) 0 ? null : virtualScsiSharings[readIndex]);
                                    virtualSCSIController.setScsiCtlrUnitNumber(readNullableInt(input, null));
                                    readController(input, (VirtualController) virtualSCSIController);
                                    device = virtualSCSIController;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtScsiPT) {
                                if (readNonNull(input)) {
                                    VirtualSCSIPassthrough virtualSCSIPassthrough = new VirtualSCSIPassthrough();
                                    readDevice(input, virtualSCSIPassthrough);
                                    device = virtualSCSIPassthrough;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtSioCtlr) {
                                if (readNonNull(input)) {
                                    VirtualSIOController virtualSIOController = new VirtualSIOController();
                                    readController(input, virtualSIOController);
                                    device = virtualSIOController;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtSerPort) {
                                if (readNonNull(input)) {
                                    VirtualSerialPort virtualSerialPort = new VirtualSerialPort();
                                    // yieldOnPoll was written as a plain boolean. readBoolean with
                                    // default false restores it before the device fields are read.
                                    virtualSerialPort.setYieldOnPoll(readBoolean(input, false));
                                    readDevice(input, virtualSerialPort);
                                    device = virtualSerialPort;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtSndBstr16) {
                                if (readNonNull(input)) {
                                    VirtualSoundBlaster16 virtualSoundBlaster16 = new VirtualSoundBlaster16();
                                    readSoundCard(input, virtualSoundBlaster16);
                                    device = virtualSoundBlaster16;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtSndCard) {
                                if (readNonNull(input)) {
                                    VirtualSoundCard virtualSoundCard = new VirtualSoundCard();
                                    readDevice(input, (VirtualDevice) virtualSoundCard);
                                    device = virtualSoundCard;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtUsb) {
                                // readVirtualUsb reads its own marker and the full USB layout, and
                                // returns null when the marker reads absent.
                                device = readVirtualUsb(input);
                            } else if (deviceType == VirtualDeviceType.VirtUsbCtlr) {
                                if (readNonNull(input)) {
                                    VirtualUSBController virtualUSBController = new VirtualUSBController();
                                    virtualUSBController.setAutoConnectDevices(readNullableBoolean(input, null));
                                    virtualUSBController.setEhciEnabled(readNullableBoolean(input, null));
                                    readController(input, virtualUSBController);
                                    device = virtualUSBController;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtUsbXHCICtlr) {
                                if (readNonNull(input)) {
                                    VirtualUSBXHCIController virtualUSBXHCIController = new VirtualUSBXHCIController();
                                    virtualUSBXHCIController.setAutoConnectDevices(readNullableBoolean(input, null));
                                    readController(input, virtualUSBXHCIController);
                                    device = virtualUSBXHCIController;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtVmxnet) {
                                if (readNonNull(input)) {
                                    VirtualVmxnet virtualVmxnet = new VirtualVmxnet();
                                    readEthernetCard(input, (VirtualEthernetCard) virtualVmxnet);
                                    device = virtualVmxnet;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtVmxnet2) {
                                if (readNonNull(input)) {
                                    VirtualVmxnet2 virtualVmxnet2 = new VirtualVmxnet2();
                                    readVmxnet(input, virtualVmxnet2);
                                    device = virtualVmxnet2;
                                }
                            } else if (deviceType == VirtualDeviceType.VirtVmxnet3) {
                                if (readNonNull(input)) {
                                    VirtualVmxnet3 virtualVmxnet3 = new VirtualVmxnet3();
                                    readVmxnet(input, virtualVmxnet3);
                                    device = virtualVmxnet3;
                                }
                            } else if (deviceType == VirtualDeviceType.Base) {
                                // The Base tag carries no marker, so the device fields are read
                                // straight into a new plain VirtualDevice.
                                device = new VirtualDevice();
                                readDevice(input, device);
                            } else {
                                // The VmException thrown here is caught by the outer catch and
                                // rethrown unchanged.
                                throw new VmException("[" + getClass() + ".deserialize] Unknown VirtualDeviceType=" + deviceType.toString());
                            }
                            // The device is stored even when it is null, which covers the Null tag
                            // and an absent marker.
                            deviceSpec.setDevice(device);
                        }
                        deviceChanges[i] = deviceSpec;
                    }
                    spec.setDeviceChange(deviceChanges);
                }
                // The allocations and affinities are read in the same order writeTo used. Each
                // helper reads its own marker and returns null when it reads absent.
                spec.setCpuAllocation(readResourceAllocationInfo(input));
                spec.setMemoryAllocation(readResourceAllocationInfo(input));
                spec.setCpuAffinity(readAffinityInfo(input));
                spec.setMemoryAffinity(readAffinityInfo(input));
                VirtualMachineNetworkShaperInfo networkShaper = null;
                if (readNonNull(input)) {
                    networkShaper = new VirtualMachineNetworkShaperInfo();
                    networkShaper.setEnabled(readNullableBoolean(input, null));
                    networkShaper.setPeakBps(readNullableLong(input, null));
                    networkShaper.setAverageBps(readNullableLong(input, null));
                    networkShaper.setBurstSize(readNullableLong(input, null));
                }
                spec.setNetworkShaper(networkShaper);
                // The CPU feature masks array is null unless the count is positive. Each mask
                // reads an optional CPUID info and then its ArrayUpdateSpec fields.
                spec.setCpuFeatureMask(null);
                short maskCount = readCount(input);
                if (maskCount > (short) 0) {
                    VirtualMachineCpuIdInfoSpec[] featureMasks = new VirtualMachineCpuIdInfoSpec[maskCount];
                    for (int i = 0; i < maskCount; i++) {
                        VirtualMachineCpuIdInfoSpec maskSpec = null;
                        if (readNonNull(input)) {
                            maskSpec = new VirtualMachineCpuIdInfoSpec();
                            HostCpuIdInfo cpuIdInfo = null;
                            if (readNonNull(input)) {
                                cpuIdInfo = new HostCpuIdInfo();
                                cpuIdInfo.setVendor(readString(input, null));
                                cpuIdInfo.setEax(readString(input, null));
                                cpuIdInfo.setEbx(readString(input, null));
                                cpuIdInfo.setEcx(readString(input, null));
                                cpuIdInfo.setEdx(readString(input, null));
                                cpuIdInfo.setLevel(readInt(input, 0));
                            }
                            maskSpec.setInfo(cpuIdInfo);
                            readArrayUpdateSpec(input, maskSpec);
                        }
                        featureMasks[i] = maskSpec;
                    }
                    spec.setCpuFeatureMask(featureMasks);
                }
                spec.setExtraConfig(null);
                short optionCount = readCount(input);
                if (optionCount > (short) 0) {
                    OptionValue[] optionValues = new OptionValue[optionCount];
                    for (int i = 0; i < optionCount; i++) {
                        OptionValue optionValue = null;
                        if (readNonNull(input)) {
                            optionValue = new OptionValue();
                            // The value is read before the key, matching writeTo, which writes the
                            // value first.
                            optionValue.setValue(readObject(input, null));
                            optionValue.setKey(readString(input, null));
                        }
                        optionValues[i] = optionValue;
                    }
                    spec.setExtraConfig(optionValues);
                }
                spec.setSwapPlacement(readString(input, null));
                // Boot options, vApp config and fault-tolerance info are each read by a helper.
                // Each helper consumes its own leading marker and returns null when it reads
                // absent.
                spec.setBootOptions(readBootOptions(input));
                spec.setVAppConfig(readVmConfigSpec(input));
                spec.setFtInfo(readFaultToleranceInfo(input));
                spec.setVAppConfigRemoved(readNullableBoolean(input, null));
                spec.setVAssertsEnabled(readNullableBoolean(input, null));
                spec.setChangeTrackingEnabled(readNullableBoolean(input, null));
                spec.setFirmware(readString(input, null));
                spec.setMaxMksConnections(readNullableInt(input, null));
                spec.setGuestAutoLockEnabled(readNullableBoolean(input, null));
                ManagedByInfo managedBy = null;
                if (readNonNull(input)) {
                    managedBy = new ManagedByInfo();
                    managedBy.setExtensionKey(readString(input, null));
                    managedBy.setType(readString(input, null));
                }
                spec.setManagedBy(managedBy);
                spec.setMemoryReservationLockedToMax(readNullableBoolean(input, null));
                spec.setName(readString(input, null));
                spec.setAnnotation(readString(input, null));
                spec.setVersion(readString(input, null));
                VirtualMachineFlagInfo flags = null;
                if (readNonNull(input)) {
                    flags = new VirtualMachineFlagInfo();
                    flags.setDisableAcceleration(readNullableBoolean(input, null));
                    flags.setEnableLogging(readNullableBoolean(input, null));
                    flags.setUseToe(readNullableBoolean(input, null));
                    flags.setRunWithDebugInfo(readNullableBoolean(input, null));
                    flags.setMonitorType(readString(input, null));
                    flags.setHtSharing(readString(input, null));
                    flags.setSnapshotDisabled(readNullableBoolean(input, null));
                    flags.setSnapshotLocked(readNullableBoolean(input, null));
                    flags.setDiskUuidEnabled(readNullableBoolean(input, null));
                    flags.setVirtualMmuUsage(readString(input, null));
                    flags.setVirtualExecUsage(readString(input, null));
                    flags.setSnapshotPowerOffBehavior(readString(input, null));
                    flags.setRecordReplayEnabled(readNullableBoolean(input, null));
                }
                spec.setFlags(flags);
                VirtualMachineFileInfo files = null;
                if (readNonNull(input)) {
                    files = new VirtualMachineFileInfo();
                    files.setVmPathName(readString(input, null));
                    files.setSnapshotDirectory(readString(input, null));
                    files.setSuspendDirectory(readString(input, null));
                    files.setLogDirectory(readString(input, null));
                }
                spec.setFiles(files);
            }
            // This assignment is reached only after every read has succeeded, so a failure
            // anywhere above leaves the previous spec untouched.
            this.configSpec = spec;
        } catch (Throwable thrown) {
            // rethrowUnchecked never returns normally. Writing it as a throw expression tells the
            // compiler that this path ends here.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Writes a backing as its type tag followed by its body, the same bytes writeDevice embeds in
     * each device record. A null backing writes only the Null tag.
     */
    public final void writeBackingInfo(DataOutput output, VirtualDeviceBackingInfo backing) {
        writeBackingInfoBody(output, backing);
    }

    /**
     * Reads a backing written by writeBackingInfo. It returns null for the Null tag or an absent
     * marker, and throws for a tag that no branch handles.
     */
    public final VirtualDeviceBackingInfo readBackingInfo(DataInput input) {
        return readBackingInfoBody(input);
    }

    /**
     * Writes the operation enum and then the remove key. A null spec writes nothing at all, not
     * even a marker. That only round-trips because every caller passes a spec it has just checked
     * as non-null, and readArrayUpdateSpec is called at the matching point with a new non-null
     * object.
     */
    private void writeArrayUpdateSpec(DataOutput output, ArrayUpdateSpec arr) {
        if (arr == null) {
            return;
        }
        writeEnum(output, arr.getOperation());
        writeObject(output, arr.getRemoveKey());
    }

    /**
     * Fills an already-built spec rather than creating one. The operation index is looked up in
     * arrayUpdateOperations, a negative index gives null, and the remove key comes back through
     * readObject.
     */
    private void readArrayUpdateSpec(DataInput input, ArrayUpdateSpec arr) {
        if (arr != null) {
            short readIndex = readIndex(input);
            arr.setOperation(readIndex < (short) 0 ? null : arrayUpdateOperations[readIndex]);
            arr.setRemoveKey(readObject(input, null));
        }
    }

    /**
     * Reads the vApp config block that writeTo writes from spec.getVAppConfig(). count and i are
     * reused across the five arrays, each of which is set to null first and replaced only for a
     * positive count.
     */
    private VmConfigSpec readVmConfigSpec(DataInput input) {
        short count;
        int i;
        VmConfigSpec vAppConfig = null;
        if (readNonNull(input)) {
            vAppConfig = new VmConfigSpec();
            vAppConfig.setProduct(null);
            count = readCount(input);
            if (count > (short) 0) {
                VAppProductSpec[] productSpecs = new VAppProductSpec[count];
                for (i = 0; i < count; i++) {
                    VAppProductSpec productSpec = null;
                    if (readNonNull(input)) {
                        productSpec = new VAppProductSpec();
                        VAppProductInfo productInfo = null;
                        if (readNonNull(input)) {
                            productInfo = new VAppProductInfo();
                            productInfo.setVendor(readString(input, null));
                            productInfo.setClassId(readString(input, null));
                            productInfo.setInstanceId(readString(input, null));
                            productInfo.setFullVersion(readString(input, null));
                            productInfo.setVendorUrl(readString(input, null));
                            productInfo.setProductUrl(readString(input, null));
                            productInfo.setAppUrl(readString(input, null));
                            productInfo.setName(readString(input, null));
                            productInfo.setKey(readInt(input, 0));
                            productInfo.setVersion(readString(input, null));
                        }
                        productSpec.setInfo(productInfo);
                        // The ArrayUpdateSpec fields follow the info block for each product,
                        // matching writeArrayUpdateSpec's position on the write side.
                        readArrayUpdateSpec(input, productSpec);
                    }
                    productSpecs[i] = productSpec;
                }
                vAppConfig.setProduct(productSpecs);
            }
            // IP assignment sits between products and EULAs and is read by readIpAssignmentInfo,
            // which reads its own marker.
            vAppConfig.setIpAssignment(readIpAssignmentInfo(input));
            vAppConfig.setEula(null);
            count = readCount(input);
            if (count > (short) 0) {
                String[] eulas = new String[count];
                for (i = 0; i < count; i++) {
                    eulas[i] = readString(input, null);
                }
                vAppConfig.setEula(eulas);
            }
            vAppConfig.setOvfSection(null);
            count = readCount(input);
            if (count > (short) 0) {
                VAppOvfSectionSpec[] ovfSectionSpecs = new VAppOvfSectionSpec[count];
                for (i = 0; i < count; i++) {
                    VAppOvfSectionSpec ovfSectionSpec = null;
                    if (readNonNull(input)) {
                        ovfSectionSpec = new VAppOvfSectionSpec();
                        VAppOvfSectionInfo ovfSectionInfo = null;
                        if (readNonNull(input)) {
                            ovfSectionInfo = new VAppOvfSectionInfo();
                            ovfSectionInfo.setNamespace(readString(input, null));
                            ovfSectionInfo.setAtEnvelopeLevel(readNullableBoolean(input, null));
                            ovfSectionInfo.setKey(readNullableInt(input, null));
                            ovfSectionInfo.setType(readString(input, null));
                            ovfSectionInfo.setContents(readString(input, null));
                        }
                        ovfSectionSpec.setInfo(ovfSectionInfo);
                        readArrayUpdateSpec(input, ovfSectionSpec);
                    }
                    ovfSectionSpecs[i] = ovfSectionSpec;
                }
                vAppConfig.setOvfSection(ovfSectionSpecs);
            }
            vAppConfig.setOvfEnvironmentTransport(null);
            count = readCount(input);
            if (count > (short) 0) {
                String[] transports = new String[count];
                for (i = 0; i < count; i++) {
                    transports[i] = readString(input, null);
                }
                vAppConfig.setOvfEnvironmentTransport(transports);
            }
            vAppConfig.setInstallBootRequired(readNullableBoolean(input, null));
            vAppConfig.setInstallBootStopDelay(readNullableInt(input, null));
            vAppConfig.setProperty(null);
            count = readCount(input);
            if (count > (short) 0) {
                VAppPropertySpec[] propertySpecs = new VAppPropertySpec[count];
                for (i = 0; i < count; i++) {
                    VAppPropertySpec propertySpec = null;
                    if (readNonNull(input)) {
                        propertySpec = new VAppPropertySpec();
                        VAppPropertyInfo propertyInfo = null;
                        if (readNonNull(input)) {
                            propertyInfo = new VAppPropertyInfo();
                            propertyInfo.setClassId(readString(input, null));
                            propertyInfo.setInstanceId(readString(input, null));
                            propertyInfo.setCategory(readString(input, null));
                            propertyInfo.setUserConfigurable(readNullableBoolean(input, null));
                            propertyInfo.setValue(readString(input, null));
                            propertyInfo.setKey(readInt(input, 0));
                            propertyInfo.setId(readString(input, null));
                            propertyInfo.setType(readString(input, null));
                            propertyInfo.setDefaultValue(readString(input, null));
                            propertyInfo.setLabel(readString(input, null));
                            propertyInfo.setDescription(readString(input, null));
                        }
                        propertySpec.setInfo(propertyInfo);
                        readArrayUpdateSpec(input, propertySpec);
                    }
                    propertySpecs[i] = propertySpec;
                }
                vAppConfig.setProperty(propertySpecs);
            }
        }
        return vAppConfig;
    }

    /**
     * Writes a marker, then the fault with its own marker, then the localized message. Inside the
     * fault come the cause (recursively), then the message count, and for each message a marker,
     * its args (marker, value, key each), its key and its text. Example: a fault whose cause has
     * no cause writes outer marker, fault marker, cause marker, cause's fault marker, absent-cause
     * marker, and so on.
     */
    private void writeLocalizedMethodFault(DataOutput output, LocalizedMethodFault val) {
        if (writeNonNull(output, val)) {
            MethodFault methodFault = val.getFault();
            if (writeNonNull(output, methodFault)) {
                // The recursion goes one level per cause and stops at the first null cause, which
                // writes only a marker. So the nesting depth equals the length of the cause chain.
                writeLocalizedMethodFault(output, methodFault.getFaultCause());
                LocalizableMessage[] faultMessages = methodFault.getFaultMessage();
                if (faultMessages == null) {
                    writeCount(output, 0);
                } else {
                    writeCount(output, faultMessages.length);
                    for (LocalizableMessage localizableMessage : faultMessages) {
                        if (writeNonNull(output, localizableMessage)) {
                            KeyAnyValue[] args = localizableMessage.getArg();
                            if (args == null) {
                                writeCount(output, 0);
                            } else {
                                writeCount(output, args.length);
                                for (KeyAnyValue keyAnyValue : args) {
                                    if (writeNonNull(output, keyAnyValue)) {
                                        writeObject(output, keyAnyValue.getValue());
                                        writeString(output, keyAnyValue.getKey());
                                    }
                                }
                            }
                            writeString(output, localizableMessage.getKey());
                            writeString(output, localizableMessage.getMessage());
                        }
                    }
                }
            }
            // The localized message is written even when the inner fault was absent, so
            // readLocalizedMethodFault always reads this string after the fault.
            writeString(output, val.getLocalizedMessage());
        }
    }

    /**
     * Reads the layout written by writeLocalizedMethodFault. The fault is rebuilt as a plain
     * MethodFault, because the record holds no subclass information.
     */
    private LocalizedMethodFault readLocalizedMethodFault(DataInput input) {
        LocalizedMethodFault localizedFault = null;
        if (readNonNull(input)) {
            localizedFault = new LocalizedMethodFault();
            localizedFault.setFault(readMethodFault(input));
            localizedFault.setLocalizedMessage(readString(input, null));
        }
        return localizedFault;
    }

    /**
     * Reads the cause first by calling back into readLocalizedMethodFault, which gives the same
     * recursion as the write side. It then reads the message array, which stays null unless the
     * count is positive.
     */
    private MethodFault readMethodFault(DataInput input) {
        MethodFault methodFault = null;
        if (readNonNull(input)) {
            methodFault = new MethodFault();
            methodFault.setFaultCause(readLocalizedMethodFault(input));
            methodFault.setFaultMessage(null);
            short readCount = readCount(input);
            if (readCount > (short) 0) {
                LocalizableMessage[] faultMessages = new LocalizableMessage[readCount];
                for (int i = 0; i < readCount; i++) {
                    faultMessages[i] = readLocalizableMessage(input);
                }
                methodFault.setFaultMessage(faultMessages);
            }
        }
        return methodFault;
    }

    /**
     * Reads the argument array, each entry with value before key, then the message key and text. A
     * slot whose marker reads absent stays null.
     */
    private LocalizableMessage readLocalizableMessage(DataInput input) {
        LocalizableMessage localizableMessage = null;
        if (readNonNull(input)) {
            localizableMessage = new LocalizableMessage();
            localizableMessage.setArg(null);
            short readCount = readCount(input);
            if (readCount > (short) 0) {
                KeyAnyValue[] args = new KeyAnyValue[readCount];
                for (int i = 0; i < readCount; i++) {
                    KeyAnyValue keyAnyValue = null;
                    if (readNonNull(input)) {
                        keyAnyValue = new KeyAnyValue();
                        keyAnyValue.setValue(readObject(input, null));
                        keyAnyValue.setKey(readString(input, null));
                    }
                    args[i] = keyAnyValue;
                }
                localizableMessage.setArg(args);
            }
            localizableMessage.setKey(readString(input, null));
            localizableMessage.setMessage(readString(input, null));
        }
        return localizableMessage;
    }

    /**
     * Picks one tag per backing class and then writes that class's body. The first match wins, so
     * the specific CD-ROM, disk, network, floppy, serial and USB classes are tested before the
     * generic device, file, pipe, remote and URI backings near the end. An unlisted class writes
     * only the Base tag.
     */
    private void writeBackingInfoBody(DataOutput output, VirtualDeviceBackingInfo backing) {
        if (backing == null) {
            writeEnum(output, DeviceBackingType.Null);
        } else if (backing instanceof VirtualCdromAtapiBackingInfo) {
            writeEnum(output, DeviceBackingType.CdromAtapi);
            VirtualCdromAtapiBackingInfo atapiBacking = (VirtualCdromAtapiBackingInfo) backing;
            if (writeNonNull(output, atapiBacking)) {
                // ATAPI CD-ROM, legacy network, floppy device, parallel device, SCSI passthrough,
                // serial device, sound and USB backings write only the device name and auto-detect
                // flag through writeDeviceDeviceBacking.
                writeDeviceDeviceBacking(output, atapiBacking);
            }
        } else if (backing instanceof VirtualCdromIsoBackingInfo) {
            writeEnum(output, DeviceBackingType.CdromIso);
            VirtualCdromIsoBackingInfo isoBacking = (VirtualCdromIsoBackingInfo) backing;
            if (writeNonNull(output, isoBacking)) {
                // ISO images, floppy images and parallel and serial file backings write the
                // datastore reference and then the file name through writeDeviceFileBacking.
                writeDeviceFileBacking(output, isoBacking);
            }
        } else if (backing instanceof VirtualCdromPassthroughBackingInfo) {
            writeEnum(output, DeviceBackingType.CdromPt);
            VirtualCdromPassthroughBackingInfo passthroughBacking = (VirtualCdromPassthroughBackingInfo) backing;
            if (writeNonNull(output, passthroughBacking)) {
                // The exclusive flag is a plain boolean written before the device fields. The
                // reader restores it with default false.
                writeBoolean(output, passthroughBacking.isExclusive());
                writeDeviceDeviceBacking(output, passthroughBacking);
            }
        } else if (backing instanceof VirtualCdromRemoteAtapiBackingInfo) {
            writeEnum(output, DeviceBackingType.CdromRA);
            VirtualCdromRemoteAtapiBackingInfo remoteAtapiBacking = (VirtualCdromRemoteAtapiBackingInfo) backing;
            if (writeNonNull(output, remoteAtapiBacking)) {
                writeRemoteDeviceBacking(output, remoteAtapiBacking);
            }
        } else if (backing instanceof VirtualCdromRemotePassthroughBackingInfo) {
            writeEnum(output, DeviceBackingType.CdromRPt);
            VirtualCdromRemotePassthroughBackingInfo remotePassthroughBacking = (VirtualCdromRemotePassthroughBackingInfo) backing;
            if (writeNonNull(output, remotePassthroughBacking)) {
                writeBoolean(output, remotePassthroughBacking.isExclusive());
                writeRemoteDeviceBacking(output, remotePassthroughBacking);
            }
        } else if (backing instanceof VirtualDiskFlatVer1BackingInfo) {
            writeEnum(output, DeviceBackingType.DiskFlatV1);
            // The flat, sparse and raw-disk-mapping v1 disk backings are handed to helpers that
            // write their own marker and recurse into the parent chain. The partitioned and
            // raw-disk v2 backings are written inline.
            writeFlatVer1Backing(output, (VirtualDiskFlatVer1BackingInfo) backing);
        } else if (backing instanceof VirtualDiskFlatVer2BackingInfo) {
            writeEnum(output, DeviceBackingType.DiskFlatV2);
            writeFlatVer2Backing(output, (VirtualDiskFlatVer2BackingInfo) backing);
        } else if (backing instanceof VirtualDiskPartitionedRawDiskVer2BackingInfo) {
            writeEnum(output, DeviceBackingType.DiskPartRDV2);
            VirtualDiskPartitionedRawDiskVer2BackingInfo partitionedBacking = (VirtualDiskPartitionedRawDiskVer2BackingInfo) backing;
            if (writeNonNull(output, partitionedBacking)) {
                // A partitioned raw disk writes its partition numbers first: a count, then ints,
                // with null and empty both giving count 0. Its raw-disk fields follow.
                int[] partitions = partitionedBacking.getPartition();
                if (partitions == null) {
                    writeCount(output, 0);
                } else {
                    writeCount(output, partitions.length);
                    for (int partition : partitions) {
                        writeInt(output, partition);
                    }
                }
                // partitionedBacking is non-null inside this branch, so the guarded block always
                // runs. It writes the same three strings and device fields as the DiskRDMapV2
                // branch, after the partition list.
                VirtualDiskRawDiskVer2BackingInfo rawDiskBacking = partitionedBacking;
                if (rawDiskBacking != null) {
                    writeString(output, rawDiskBacking.getUuid());
                    writeString(output, rawDiskBacking.getChangeId());
                    writeString(output, rawDiskBacking.getDescriptorFileName());
                    writeDeviceDeviceBacking(output, rawDiskBacking);
                }
            }
        } else if (backing instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
            writeEnum(output, DeviceBackingType.DiskRDMapV1);
            writeRawDiskMappingV1Backing(output, (VirtualDiskRawDiskMappingVer1BackingInfo) backing);
        } else if (backing instanceof VirtualDiskRawDiskVer2BackingInfo) {
            writeEnum(output, DeviceBackingType.DiskRDMapV2);
            VirtualDiskRawDiskVer2BackingInfo rawDiskBacking = (VirtualDiskRawDiskVer2BackingInfo) backing;
            if (writeNonNull(output, rawDiskBacking)) {
                writeString(output, rawDiskBacking.getUuid());
                writeString(output, rawDiskBacking.getChangeId());
                writeString(output, rawDiskBacking.getDescriptorFileName());
                writeDeviceDeviceBacking(output, rawDiskBacking);
            }
        } else if (backing instanceof VirtualDiskSparseVer1BackingInfo) {
            writeEnum(output, DeviceBackingType.DiskSparseV1);
            writeSparseVer1Backing(output, (VirtualDiskSparseVer1BackingInfo) backing);
        } else if (backing instanceof VirtualDiskSparseVer2BackingInfo) {
            writeEnum(output, DeviceBackingType.DiskSparseV2);
            writeSparseVer2Backing(output, (VirtualDiskSparseVer2BackingInfo) backing);
        } else if (backing instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            writeEnum(output, DeviceBackingType.EthCDVP);
            VirtualEthernetCardDistributedVirtualPortBackingInfo portBacking = (VirtualEthernetCardDistributedVirtualPortBackingInfo) backing;
            if (writeNonNull(output, portBacking)) {
                // A distributed-port backing holds an optional port connection with its own
                // marker. The connection writes switch UUID, portgroup key, port key and a
                // nullable connection cookie.
                DistributedVirtualSwitchPortConnection portConnection = portBacking.getPort();
                if (writeNonNull(output, portConnection)) {
                    writeString(output, portConnection.getSwitchUuid());
                    writeString(output, portConnection.getPortgroupKey());
                    writeString(output, portConnection.getPortKey());
                    writeNullableInt(output, portConnection.getConnectionCookie());
                }
            }
        } else if (backing instanceof VirtualEthernetCardLegacyNetworkBackingInfo) {
            writeEnum(output, DeviceBackingType.EthCLN);
            VirtualEthernetCardLegacyNetworkBackingInfo legacyBacking = (VirtualEthernetCardLegacyNetworkBackingInfo) backing;
            if (writeNonNull(output, legacyBacking)) {
                writeDeviceDeviceBacking(output, legacyBacking);
            }
        } else if (backing instanceof VirtualEthernetCardNetworkBackingInfo) {
            writeEnum(output, DeviceBackingType.EthCN);
            VirtualEthernetCardNetworkBackingInfo networkBacking = (VirtualEthernetCardNetworkBackingInfo) backing;
            if (writeNonNull(output, networkBacking)) {
                // A network backing writes the passthrough-mode flag, the network through
                // writeReference, and then the device name and auto-detect flag.
                writeNullableBoolean(output, networkBacking.getInPassthroughMode());
                writeReference(output, networkBacking.getNetwork());
                writeDeviceDeviceBacking(output, networkBacking);
            }
        } else if (backing instanceof VirtualFloppyDeviceBackingInfo) {
            writeEnum(output, DeviceBackingType.FpyDev);
            VirtualFloppyDeviceBackingInfo floppyDeviceBacking = (VirtualFloppyDeviceBackingInfo) backing;
            if (writeNonNull(output, floppyDeviceBacking)) {
                writeDeviceDeviceBacking(output, floppyDeviceBacking);
            }
        } else if (backing instanceof VirtualFloppyImageBackingInfo) {
            writeEnum(output, DeviceBackingType.FpyImg);
            VirtualFloppyImageBackingInfo floppyImageBacking = (VirtualFloppyImageBackingInfo) backing;
            if (writeNonNull(output, floppyImageBacking)) {
                writeDeviceFileBacking(output, floppyImageBacking);
            }
        } else if (backing instanceof VirtualFloppyRemoteDeviceBackingInfo) {
            writeEnum(output, DeviceBackingType.FpyRD);
            VirtualFloppyRemoteDeviceBackingInfo floppyRemoteBacking = (VirtualFloppyRemoteDeviceBackingInfo) backing;
            if (writeNonNull(output, floppyRemoteBacking)) {
                writeRemoteDeviceBacking(output, floppyRemoteBacking);
            }
        } else if (backing instanceof VirtualPCIPassthroughDeviceBackingInfo) {
            writeEnum(output, DeviceBackingType.PciPTD);
            VirtualPCIPassthroughDeviceBackingInfo pciBacking = (VirtualPCIPassthroughDeviceBackingInfo) backing;
            if (writeNonNull(output, pciBacking)) {
                // vendorId is written as a plain short between the device id and id strings. The
                // reader restores it with default 0, and the system id and device fields follow.
                writeString(output, pciBacking.getDeviceId());
                writeShort(output, pciBacking.getVendorId());
                writeString(output, pciBacking.getId());
                writeString(output, pciBacking.getSystemId());
                writeDeviceDeviceBacking(output, pciBacking);
            }
        } else if (backing instanceof VirtualParallelPortDeviceBackingInfo) {
            writeEnum(output, DeviceBackingType.PllPDev);
            VirtualParallelPortDeviceBackingInfo parallelDeviceBacking = (VirtualParallelPortDeviceBackingInfo) backing;
            if (writeNonNull(output, parallelDeviceBacking)) {
                writeDeviceDeviceBacking(output, parallelDeviceBacking);
            }
        } else if (backing instanceof VirtualParallelPortFileBackingInfo) {
            writeEnum(output, DeviceBackingType.PllPFile);
            VirtualParallelPortFileBackingInfo parallelFileBacking = (VirtualParallelPortFileBackingInfo) backing;
            if (writeNonNull(output, parallelFileBacking)) {
                writeDeviceFileBacking(output, parallelFileBacking);
            }
        } else if (backing instanceof VirtualPointingDeviceDeviceBackingInfo) {
            writeEnum(output, DeviceBackingType.PtDDev);
            VirtualPointingDeviceDeviceBackingInfo pointingBacking = (VirtualPointingDeviceDeviceBackingInfo) backing;
            if (writeNonNull(output, pointingBacking)) {
                // A pointing-device backing writes the host pointing device string before the
                // device fields.
                writeString(output, pointingBacking.getHostPointingDevice());
                writeDeviceDeviceBacking(output, pointingBacking);
            }
        } else if (backing instanceof VirtualSCSIPassthroughDeviceBackingInfo) {
            writeEnum(output, DeviceBackingType.ScsiPTDev);
            VirtualSCSIPassthroughDeviceBackingInfo scsiBacking = (VirtualSCSIPassthroughDeviceBackingInfo) backing;
            if (writeNonNull(output, scsiBacking)) {
                writeDeviceDeviceBacking(output, scsiBacking);
            }
        } else if (backing instanceof VirtualSerialPortDeviceBackingInfo) {
            writeEnum(output, DeviceBackingType.SerPDev);
            VirtualSerialPortDeviceBackingInfo serialDeviceBacking = (VirtualSerialPortDeviceBackingInfo) backing;
            if (writeNonNull(output, serialDeviceBacking)) {
                writeDeviceDeviceBacking(output, serialDeviceBacking);
            }
        } else if (backing instanceof VirtualSerialPortFileBackingInfo) {
            writeEnum(output, DeviceBackingType.SerPFile);
            VirtualSerialPortFileBackingInfo serialFileBacking = (VirtualSerialPortFileBackingInfo) backing;
            if (writeNonNull(output, serialFileBacking)) {
                writeDeviceFileBacking(output, serialFileBacking);
            }
        } else if (backing instanceof VirtualSerialPortPipeBackingInfo) {
            writeEnum(output, DeviceBackingType.SerPPipe);
            VirtualSerialPortPipeBackingInfo serialPipeBacking = (VirtualSerialPortPipeBackingInfo) backing;
            if (writeNonNull(output, serialPipeBacking)) {
                // A serial pipe backing writes endpoint, the nullable no-rx-loss flag, and then
                // the pipe name inherited from the pipe backing. The null check is always true
                // here because serialPipeBacking was just checked as present.
                writeString(output, serialPipeBacking.getEndpoint());
                writeNullableBoolean(output, serialPipeBacking.getNoRxLoss());
                VirtualDevicePipeBackingInfo pipeBacking = serialPipeBacking;
                if (pipeBacking != null) {
                    writeString(output, pipeBacking.getPipeName());
                }
            }
        } else if (backing instanceof VirtualSerialPortURIBackingInfo) {
            writeEnum(output, DeviceBackingType.SerPURI);
            VirtualSerialPortURIBackingInfo serialUriBacking = (VirtualSerialPortURIBackingInfo) backing;
            if (writeNonNull(output, serialUriBacking)) {
                // A serial URI backing writes the three URI backing strings, service URI, proxy
                // URI and direction, in that order and through the supertype view.
                VirtualDeviceURIBackingInfo uriBacking = serialUriBacking;
                if (uriBacking != null) {
                    writeString(output, uriBacking.getServiceURI());
                    writeString(output, uriBacking.getProxyURI());
                    writeString(output, uriBacking.getDirection());
                }
            }
        } else if (backing instanceof VirtualSoundCardDeviceBackingInfo) {
            writeEnum(output, DeviceBackingType.SndCDev);
            VirtualSoundCardDeviceBackingInfo soundBacking = (VirtualSoundCardDeviceBackingInfo) backing;
            if (writeNonNull(output, soundBacking)) {
                writeDeviceDeviceBacking(output, soundBacking);
            }
        } else if (backing instanceof VirtualUSBRemoteClientBackingInfo) {
            writeEnum(output, DeviceBackingType.UsbRCli);
            VirtualUSBRemoteClientBackingInfo usbClientBacking = (VirtualUSBRemoteClientBackingInfo) backing;
            if (writeNonNull(output, usbClientBacking)) {
                // The USB remote-client and remote-host backings both write the hostname first.
                // They then write the same two fields, device name and auto-detect, through the
                // remote-device and device-device helpers respectively.
                writeString(output, usbClientBacking.getHostname());
                writeRemoteDeviceBacking(output, usbClientBacking);
            }
        } else if (backing instanceof VirtualUSBRemoteHostBackingInfo) {
            writeEnum(output, DeviceBackingType.UsbRHost);
            VirtualUSBRemoteHostBackingInfo usbHostBacking = (VirtualUSBRemoteHostBackingInfo) backing;
            if (writeNonNull(output, usbHostBacking)) {
                writeString(output, usbHostBacking.getHostname());
                writeDeviceDeviceBacking(output, usbHostBacking);
            }
        } else if (backing instanceof VirtualUSBUSBBackingInfo) {
            writeEnum(output, DeviceBackingType.UsbUsb);
            VirtualUSBUSBBackingInfo usbBacking = (VirtualUSBUSBBackingInfo) backing;
            if (writeNonNull(output, usbBacking)) {
                writeDeviceDeviceBacking(output, usbBacking);
            }
        } else if (backing instanceof VirtualDeviceDeviceBackingInfo) {
            // The generic device, remote and URI backings here write the same fields inline as
            // their helpers. They are reached only when no more specific class matched above.
            writeEnum(output, DeviceBackingType.DeviceDev);
            VirtualDeviceDeviceBackingInfo deviceBacking = (VirtualDeviceDeviceBackingInfo) backing;
            if (writeNonNull(output, deviceBacking)) {
                writeString(output, deviceBacking.getDeviceName());
                writeNullableBoolean(output, deviceBacking.getUseAutoDetect());
            }
        } else if (backing instanceof VirtualDeviceFileBackingInfo) {
            writeEnum(output, DeviceBackingType.DeviceFile);
            VirtualDeviceFileBackingInfo fileBacking = (VirtualDeviceFileBackingInfo) backing;
            if (writeNonNull(output, fileBacking)) {
                writeReference(output, fileBacking.getDatastore());
                writeString(output, fileBacking.getFileName());
            }
        } else if (backing instanceof VirtualDevicePipeBackingInfo) {
            writeEnum(output, DeviceBackingType.DevicePipe);
            VirtualDevicePipeBackingInfo pipeBacking = (VirtualDevicePipeBackingInfo) backing;
            if (writeNonNull(output, pipeBacking)) {
                writeString(output, pipeBacking.getPipeName());
            }
        } else if (backing instanceof VirtualDeviceRemoteDeviceBackingInfo) {
            writeEnum(output, DeviceBackingType.DeviceRDev);
            VirtualDeviceRemoteDeviceBackingInfo remoteBacking = (VirtualDeviceRemoteDeviceBackingInfo) backing;
            if (writeNonNull(output, remoteBacking)) {
                writeString(output, remoteBacking.getDeviceName());
                writeNullableBoolean(output, remoteBacking.getUseAutoDetect());
            }
        } else if (backing instanceof VirtualDeviceURIBackingInfo) {
            writeEnum(output, DeviceBackingType.DeviceURI);
            VirtualDeviceURIBackingInfo uriBacking = (VirtualDeviceURIBackingInfo) backing;
            if (writeNonNull(output, uriBacking)) {
                writeString(output, uriBacking.getServiceURI());
                writeString(output, uriBacking.getProxyURI());
                writeString(output, uriBacking.getDirection());
            }
        } else {
            // The Base tag is written with no marker and no body. readBackingInfoBody answers it
            // with a new empty VirtualDeviceBackingInfo.
            writeEnum(output, DeviceBackingType.Base);
        }
    }

    /**
     * Reads a tag and then returns directly from the matching branch. An absent marker after the
     * tag gives null. The outer catch rethrows any Throwable, including the VmException for an
     * unhandled tag, unchanged.
     */
    private VirtualDeviceBackingInfo readBackingInfoBody(DataInput input) {
        try {
            // The tag read here chooses the branch, so the branches below must cover each tag that
            // writeBackingInfoBody emits.
            DeviceBackingType backingType = DeviceBackingType.fromCode(readIndex(input));
            VirtualDeviceBackingInfo backing = null;
            if (backingType == DeviceBackingType.Null) {
                return null;
            } else if (backingType == DeviceBackingType.CdromAtapi) {
                if (readNonNull(input)) {
                    VirtualCdromAtapiBackingInfo atapiBacking = new VirtualCdromAtapiBackingInfo();
                    readDeviceDeviceBacking(input, atapiBacking);
                    backing = atapiBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.CdromIso) {
                if (readNonNull(input)) {
                    VirtualCdromIsoBackingInfo isoBacking = new VirtualCdromIsoBackingInfo();
                    readDeviceFileBacking(input, isoBacking);
                    backing = isoBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.CdromPt) {
                if (readNonNull(input)) {
                    VirtualCdromPassthroughBackingInfo passthroughBacking = new VirtualCdromPassthroughBackingInfo();
                    passthroughBacking.setExclusive(readBoolean(input, false));
                    readDeviceDeviceBacking(input, passthroughBacking);
                    backing = passthroughBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.CdromRA) {
                if (readNonNull(input)) {
                    VirtualCdromRemoteAtapiBackingInfo remoteAtapiBacking = new VirtualCdromRemoteAtapiBackingInfo();
                    readRemoteDeviceBacking(input, remoteAtapiBacking);
                    backing = remoteAtapiBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.CdromRPt) {
                if (readNonNull(input)) {
                    VirtualCdromRemotePassthroughBackingInfo remotePassthroughBacking = new VirtualCdromRemotePassthroughBackingInfo();
                    remotePassthroughBacking.setExclusive(readBoolean(input, false));
                    readRemoteDeviceBacking(input, remotePassthroughBacking);
                    backing = remotePassthroughBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.DeviceDev) {
                if (readNonNull(input)) {
                    VirtualDeviceDeviceBackingInfo deviceBacking = new VirtualDeviceDeviceBackingInfo();
                    deviceBacking.setDeviceName(readString(input, null));
                    deviceBacking.setUseAutoDetect(readNullableBoolean(input, null));
                    backing = deviceBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.DeviceFile) {
                if (readNonNull(input)) {
                    VirtualDeviceFileBackingInfo fileBacking = new VirtualDeviceFileBackingInfo();
                    fileBacking.setDatastore(readReference(input));
                    fileBacking.setFileName(readString(input, null));
                    backing = fileBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.DevicePipe) {
                if (readNonNull(input)) {
                    VirtualDevicePipeBackingInfo pipeBacking = new VirtualDevicePipeBackingInfo();
                    pipeBacking.setPipeName(readString(input, null));
                    backing = pipeBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.DeviceRDev) {
                if (readNonNull(input)) {
                    VirtualDeviceRemoteDeviceBackingInfo remoteBacking = new VirtualDeviceRemoteDeviceBackingInfo();
                    remoteBacking.setDeviceName(readString(input, null));
                    remoteBacking.setUseAutoDetect(readNullableBoolean(input, null));
                    backing = remoteBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.DeviceURI) {
                if (readNonNull(input)) {
                    VirtualDeviceURIBackingInfo uriBacking = new VirtualDeviceURIBackingInfo();
                    uriBacking.setServiceURI(readString(input, null));
                    uriBacking.setProxyURI(readString(input, null));
                    uriBacking.setDirection(readString(input, null));
                    backing = uriBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.DiskFlatV1) {
                // The disk backing readers each consume their own marker and recurse through the
                // parent chain in the same order as their writers.
                return readFlatVer1Backing(input);
            } else if (backingType == DeviceBackingType.DiskFlatV2) {
                return readFlatVer2Backing(input);
            } else if (backingType == DeviceBackingType.DiskPartRDV2) {
                return readPartitionedRawDiskBacking(input);
            } else if (backingType == DeviceBackingType.DiskRDMapV1) {
                return readRawDiskMappingV1Backing(input);
            } else if (backingType == DeviceBackingType.DiskRDMapV2) {
                if (readNonNull(input)) {
                    VirtualDiskRawDiskVer2BackingInfo rawDiskBacking = new VirtualDiskRawDiskVer2BackingInfo();
                    rawDiskBacking.setUuid(readString(input, null));
                    rawDiskBacking.setChangeId(readString(input, null));
                    rawDiskBacking.setDescriptorFileName(readString(input, null));
                    readDeviceDeviceBacking(input, rawDiskBacking);
                    backing = rawDiskBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.DiskSparseV1) {
                return readSparseVer1Backing(input);
            } else if (backingType == DeviceBackingType.DiskSparseV2) {
                return readSparseVer2Backing(input);
            } else if (backingType == DeviceBackingType.EthCDVP) {
                if (readNonNull(input)) {
                    VirtualEthernetCardDistributedVirtualPortBackingInfo portBacking = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                    DistributedVirtualSwitchPortConnection portConnection = null;
                    if (readNonNull(input)) {
                        portConnection = new DistributedVirtualSwitchPortConnection();
                        portConnection.setSwitchUuid(readString(input, null));
                        portConnection.setPortgroupKey(readString(input, null));
                        portConnection.setPortKey(readString(input, null));
                        portConnection.setConnectionCookie(readNullableInt(input, null));
                    }
                    // The port connection is stored even when its marker read absent, which leaves
                    // the port null.
                    portBacking.setPort(portConnection);
                    backing = portBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.EthCLN) {
                if (readNonNull(input)) {
                    VirtualEthernetCardLegacyNetworkBackingInfo legacyBacking = new VirtualEthernetCardLegacyNetworkBackingInfo();
                    readDeviceDeviceBacking(input, legacyBacking);
                    backing = legacyBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.EthCN) {
                if (readNonNull(input)) {
                    VirtualEthernetCardNetworkBackingInfo networkBacking = new VirtualEthernetCardNetworkBackingInfo();
                    networkBacking.setInPassthroughMode(readNullableBoolean(input, null));
                    networkBacking.setNetwork(readReference(input));
                    readDeviceDeviceBacking(input, networkBacking);
                    backing = networkBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.FpyDev) {
                if (readNonNull(input)) {
                    VirtualFloppyDeviceBackingInfo floppyDeviceBacking = new VirtualFloppyDeviceBackingInfo();
                    readDeviceDeviceBacking(input, floppyDeviceBacking);
                    backing = floppyDeviceBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.FpyImg) {
                if (readNonNull(input)) {
                    VirtualFloppyImageBackingInfo floppyImageBacking = new VirtualFloppyImageBackingInfo();
                    readDeviceFileBacking(input, floppyImageBacking);
                    backing = floppyImageBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.FpyRD) {
                if (readNonNull(input)) {
                    VirtualFloppyRemoteDeviceBackingInfo floppyRemoteBacking = new VirtualFloppyRemoteDeviceBackingInfo();
                    readRemoteDeviceBacking(input, floppyRemoteBacking);
                    backing = floppyRemoteBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.PciPTD) {
                if (readNonNull(input)) {
                    VirtualPCIPassthroughDeviceBackingInfo pciBacking = new VirtualPCIPassthroughDeviceBackingInfo();
                    pciBacking.setDeviceId(readString(input, null));
                    pciBacking.setVendorId(readShort(input, (short) 0));
                    pciBacking.setId(readString(input, null));
                    pciBacking.setSystemId(readString(input, null));
                    readDeviceDeviceBacking(input, pciBacking);
                    backing = pciBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.PllPDev) {
                if (readNonNull(input)) {
                    VirtualParallelPortDeviceBackingInfo parallelDeviceBacking = new VirtualParallelPortDeviceBackingInfo();
                    readDeviceDeviceBacking(input, parallelDeviceBacking);
                    backing = parallelDeviceBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.PllPFile) {
                if (readNonNull(input)) {
                    VirtualParallelPortFileBackingInfo parallelFileBacking = new VirtualParallelPortFileBackingInfo();
                    readDeviceFileBacking(input, parallelFileBacking);
                    backing = parallelFileBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.PtDDev) {
                if (readNonNull(input)) {
                    VirtualPointingDeviceDeviceBackingInfo pointingBacking = new VirtualPointingDeviceDeviceBackingInfo();
                    pointingBacking.setHostPointingDevice(readString(input, null));
                    readDeviceDeviceBacking(input, pointingBacking);
                    backing = pointingBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.ScsiPTDev) {
                if (readNonNull(input)) {
                    VirtualSCSIPassthroughDeviceBackingInfo scsiBacking = new VirtualSCSIPassthroughDeviceBackingInfo();
                    readDeviceDeviceBacking(input, scsiBacking);
                    backing = scsiBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.SerPDev) {
                if (readNonNull(input)) {
                    VirtualSerialPortDeviceBackingInfo serialDeviceBacking = new VirtualSerialPortDeviceBackingInfo();
                    readDeviceDeviceBacking(input, serialDeviceBacking);
                    backing = serialDeviceBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.SerPFile) {
                if (readNonNull(input)) {
                    VirtualSerialPortFileBackingInfo serialFileBacking = new VirtualSerialPortFileBackingInfo();
                    readDeviceFileBacking(input, serialFileBacking);
                    backing = serialFileBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.SerPPipe) {
                if (readNonNull(input)) {
                    VirtualSerialPortPipeBackingInfo serialPipeBacking = new VirtualSerialPortPipeBackingInfo();
                    serialPipeBacking.setEndpoint(readString(input, null));
                    serialPipeBacking.setNoRxLoss(readNullableBoolean(input, null));
                    VirtualDevicePipeBackingInfo pipeBacking = serialPipeBacking;
                    if (pipeBacking != null) {
                        pipeBacking.setPipeName(readString(input, null));
                    }
                    backing = serialPipeBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.SerPURI) {
                if (readNonNull(input)) {
                    VirtualSerialPortURIBackingInfo serialUriBacking = new VirtualSerialPortURIBackingInfo();
                    VirtualDeviceURIBackingInfo uriBacking = serialUriBacking;
                    if (uriBacking != null) {
                        uriBacking.setServiceURI(readString(input, null));
                        uriBacking.setProxyURI(readString(input, null));
                        uriBacking.setDirection(readString(input, null));
                    }
                    backing = serialUriBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.SndCDev) {
                if (readNonNull(input)) {
                    VirtualSoundCardDeviceBackingInfo soundBacking = new VirtualSoundCardDeviceBackingInfo();
                    readDeviceDeviceBacking(input, soundBacking);
                    backing = soundBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.UsbRCli) {
                if (readNonNull(input)) {
                    VirtualUSBRemoteClientBackingInfo usbClientBacking = new VirtualUSBRemoteClientBackingInfo();
                    usbClientBacking.setHostname(readString(input, null));
                    readRemoteDeviceBacking(input, usbClientBacking);
                    backing = usbClientBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.UsbRHost) {
                if (readNonNull(input)) {
                    VirtualUSBRemoteHostBackingInfo usbHostBacking = new VirtualUSBRemoteHostBackingInfo();
                    usbHostBacking.setHostname(readString(input, null));
                    readDeviceDeviceBacking(input, usbHostBacking);
                    backing = usbHostBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.UsbUsb) {
                if (readNonNull(input)) {
                    VirtualUSBUSBBackingInfo usbBacking = new VirtualUSBUSBBackingInfo();
                    readDeviceDeviceBacking(input, usbBacking);
                    backing = usbBacking;
                }
                return backing;
            } else if (backingType == DeviceBackingType.Base) {
                // Base has no marker or body on the stream, so only a fresh empty backing is
                // returned.
                return new VirtualDeviceBackingInfo();
            } else {
                // Thrown inside the try and caught below, so it reaches the caller unchanged
                // through rethrowUnchecked.
                throw new VmException("[" + getClass() + ".deserialize] Unknown VirtualDeviceBackingInfoType=" + backingType.toString());
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Writes a marker, then shares, reservation, expandable-reservation flag, limit and overhead
     * limit. The numbers are nullable longs, so unset limits stay unset.
     */
    private void writeResourceAllocationInfo(DataOutput output, ResourceAllocationInfo alloc) {
        if (writeNonNull(output, alloc)) {
            writeSharesInfo(output, alloc.getShares());
            writeNullableLong(output, alloc.getReservation());
            writeNullableBoolean(output, alloc.getExpandableReservation());
            writeNullableLong(output, alloc.getLimit());
            writeNullableLong(output, alloc.getOverheadLimit());
        }
    }

    /**
     * Mirrors writeResourceAllocationInfo field for field and returns null when the marker reads
     * absent.
     */
    private ResourceAllocationInfo readResourceAllocationInfo(DataInput input) {
        ResourceAllocationInfo allocationInfo = null;
        if (readNonNull(input)) {
            allocationInfo = new ResourceAllocationInfo();
            allocationInfo.setShares(readSharesInfo(input));
            allocationInfo.setReservation(readNullableLong(input, null));
            allocationInfo.setExpandableReservation(readNullableBoolean(input, null));
            allocationInfo.setLimit(readNullableLong(input, null));
            allocationInfo.setOverheadLimit(readNullableLong(input, null));
        }
        return allocationInfo;
    }

    /**
     * Writes a marker, the share count as a plain int, and the level enum, which the reader looks
     * up in sharesLevels.
     */
    private void writeSharesInfo(DataOutput output, SharesInfo shares) {
        if (writeNonNull(output, shares)) {
            writeInt(output, shares.getShares());
            writeEnum(output, shares.getLevel());
        }
    }

    private SharesInfo readSharesInfo(DataInput input) {
        SharesInfo sharesInfo = null;
        if (readNonNull(input)) {
            sharesInfo = new SharesInfo();
            sharesInfo.setShares(readInt(input, 0));
            short readIndex = readIndex(input);
            // A negative index gives a null level; otherwise, for example, index 2 gives
            // sharesLevels[2].
            sharesInfo.setLevel(readIndex < (short) 0 ? null : sharesLevels[readIndex]);
        }
        return sharesInfo;
    }

    /**
     * Writes a marker and then the affinity set as a count and ints. A null set writes count 0 and
     * returns early, and the reader turns count 0 back into a null set.
     */
    private void writeAffinityInfo(DataOutput output, VirtualMachineAffinityInfo val) {
        if (writeNonNull(output, val)) {
            int[] affinitySet = val.getAffinitySet();
            if (affinitySet == null) {
                writeCount(output, 0);
                return;
            }
            writeCount(output, affinitySet.length);
            for (int affinity : affinitySet) {
                writeInt(output, affinity);
            }
        }
    }

    /**
     * The affinity set is set to null first and replaced only for a positive count.
     */
    private VirtualMachineAffinityInfo readAffinityInfo(DataInput input) {
        VirtualMachineAffinityInfo affinityInfo = null;
        if (readNonNull(input)) {
            affinityInfo = new VirtualMachineAffinityInfo();
            affinityInfo.setAffinitySet(null);
            short readCount = readCount(input);
            if (readCount > (short) 0) {
                int[] affinitySet = new int[readCount];
                for (int i = 0; i < readCount; i++) {
                    affinitySet[i] = readInt(input, 0);
                }
                affinityInfo.setAffinitySet(affinitySet);
            }
        }
        return affinityInfo;
    }

    /**
     * Mirrors the boot-options block of writeTo. Boot-order entries that are Null, or whose marker
     * reads absent, stay null in their slot. A kind with no branch throws a VmException, which the
     * catch rethrows unchanged.
     */
    private VirtualMachineBootOptions readBootOptions(DataInput input) {
        try {
            VirtualMachineBootOptions bootOptions = null;
            if (readNonNull(input)) {
                bootOptions = new VirtualMachineBootOptions();
                bootOptions.setBootDelay(readNullableLong(input, null));
                bootOptions.setEnterBIOSSetup(readNullableBoolean(input, null));
                bootOptions.setBootRetryEnabled(readNullableBoolean(input, null));
                bootOptions.setBootRetryDelay(readNullableLong(input, null));
                bootOptions.setBootOrder(null);
                short deviceCount = readCount(input);
                if (deviceCount > (short) 0) {
                    VirtualMachineBootOptionsBootableDevice[] bootOrder = new VirtualMachineBootOptionsBootableDevice[deviceCount];
                    for (int i = 0; i < deviceCount; i++) {
                        // Each entry begins with its kind tag, read before any marker. Null and
                        // Base entries have no marker after the tag.
                        BootDeviceKind deviceKind = BootDeviceKind.fromCode(readIndex(input));
                        VirtualMachineBootOptionsBootableDevice bootDevice = null;
                        if (deviceKind == BootDeviceKind.Null) {
                            bootDevice = null;
                        } else if (deviceKind == BootDeviceKind.Cdrom) {
                            if (readNonNull(input)) {
                                bootDevice = new VirtualMachineBootOptionsBootableCdromDevice();
                            }
                        } else if (deviceKind == BootDeviceKind.Disk) {
                            if (readNonNull(input)) {
                                VirtualMachineBootOptionsBootableDiskDevice diskDevice = new VirtualMachineBootOptionsBootableDiskDevice();
                                diskDevice.setDeviceKey(readInt(input, 0));
                                bootDevice = diskDevice;
                            }
                        } else if (deviceKind == BootDeviceKind.Ethernet) {
                            if (readNonNull(input)) {
                                VirtualMachineBootOptionsBootableEthernetDevice ethernetDevice = new VirtualMachineBootOptionsBootableEthernetDevice();
                                ethernetDevice.setDeviceKey(readInt(input, 0));
                                bootDevice = ethernetDevice;
                            }
                        } else if (deviceKind == BootDeviceKind.Floppy) {
                            if (readNonNull(input)) {
                                bootDevice = new VirtualMachineBootOptionsBootableFloppyDevice();
                            }
                        } else if (deviceKind == BootDeviceKind.Base) {
                            // Base carries no marker or data, so a plain bootable device is
                            // created without reading anything.
                            bootDevice = new VirtualMachineBootOptionsBootableDevice();
                        } else {
                            throw new VmException("[" + getClass() + ".deserialize] Unknown VirtualMachineBootOptionsBootableDeviceType=" + deviceKind.toString());
                        }
                        bootOrder[i] = bootDevice;
                    }
                    bootOptions.setBootOrder(bootOrder);
                }
            }
            return bootOptions;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Reads the role, then the instance UUIDs, then the config paths. Each array stays null unless
     * its count is positive.
     */
    private FaultToleranceConfigInfo readFaultToleranceInfo(DataInput input) {
        short count;
        int i;
        FaultToleranceConfigInfo ftInfo = null;
        if (readNonNull(input)) {
            ftInfo = new FaultToleranceConfigInfo();
            ftInfo.setRole(readInt(input, 0));
            ftInfo.setInstanceUuids(null);
            count = readCount(input);
            if (count > (short) 0) {
                String[] instanceUuids = new String[count];
                for (i = 0; i < count; i++) {
                    instanceUuids[i] = readString(input, null);
                }
                ftInfo.setInstanceUuids(instanceUuids);
            }
            ftInfo.setConfigPaths(null);
            count = readCount(input);
            if (count > (short) 0) {
                String[] configPaths = new String[count];
                for (i = 0; i < count; i++) {
                    configPaths[i] = readString(input, null);
                }
                ftInfo.setConfigPaths(configPaths);
            }
        }
        return ftInfo;
    }

    /**
     * Reads the supported schemes, the allocation policy, the supported protocols and the
     * protocol, matching writeTo's IP-assignment order.
     */
    private VAppIPAssignmentInfo readIpAssignmentInfo(DataInput input) {
        short count;
        int i;
        VAppIPAssignmentInfo ipAssignment = null;
        if (readNonNull(input)) {
            ipAssignment = new VAppIPAssignmentInfo();
            ipAssignment.setSupportedAllocationScheme(null);
            count = readCount(input);
            if (count > (short) 0) {
                String[] allocationSchemes = new String[count];
                for (i = 0; i < count; i++) {
                    allocationSchemes[i] = readString(input, null);
                }
                ipAssignment.setSupportedAllocationScheme(allocationSchemes);
            }
            ipAssignment.setIpAllocationPolicy(readString(input, null));
            ipAssignment.setSupportedIpProtocol(null);
            count = readCount(input);
            if (count > (short) 0) {
                String[] ipProtocols = new String[count];
                for (i = 0; i < count; i++) {
                    ipProtocols[i] = readString(input, null);
                }
                ipAssignment.setSupportedIpProtocol(ipProtocols);
            }
            ipAssignment.setIpProtocol(readString(input, null));
        }
        return ipAssignment;
    }

    /**
     * Writes no marker, because the caller has already written one for the enclosing backing. A
     * null argument writes nothing.
     */
    private void writeDeviceDeviceBacking(DataOutput output, VirtualDeviceDeviceBackingInfo deviceBacking) {
        if (deviceBacking != null) {
            writeString(output, deviceBacking.getDeviceName());
            writeNullableBoolean(output, deviceBacking.getUseAutoDetect());
        }
    }

    /**
     * Fills an existing object. The caller must already have read the marker of the enclosing
     * backing.
     */
    private void readDeviceDeviceBacking(DataInput input, VirtualDeviceDeviceBackingInfo deviceBacking) {
        if (deviceBacking != null) {
            deviceBacking.setDeviceName(readString(input, null));
            deviceBacking.setUseAutoDetect(readNullableBoolean(input, null));
        }
    }

    /**
     * Writes the datastore reference and then the file name. It is the tail of the ISO,
     * floppy-image, parallel and serial file backings and of the flat, sparse and raw-disk-mapping
     * v1 disk backings.
     */
    private void writeDeviceFileBacking(DataOutput output, VirtualDeviceFileBackingInfo fileBacking) {
        if (fileBacking != null) {
            writeReference(output, fileBacking.getDatastore());
            writeString(output, fileBacking.getFileName());
        }
    }

    /**
     * Fills the datastore and file name of an existing object, in the order writeDeviceFileBacking
     * wrote them.
     */
    private void readDeviceFileBacking(DataInput input, VirtualDeviceFileBackingInfo fileBacking) {
        if (fileBacking != null) {
            fileBacking.setDatastore(readReference(input));
            fileBacking.setFileName(readString(input, null));
        }
    }

    /**
     * Writes the same two fields as writeDeviceDeviceBacking, device name and auto-detect flag,
     * for the remote-device backing type, also without a marker.
     */
    private void writeRemoteDeviceBacking(DataOutput output, VirtualDeviceRemoteDeviceBackingInfo deviceBacking) {
        if (deviceBacking != null) {
            writeString(output, deviceBacking.getDeviceName());
            writeNullableBoolean(output, deviceBacking.getUseAutoDetect());
        }
    }

    private void readRemoteDeviceBacking(DataInput input, VirtualDeviceRemoteDeviceBackingInfo deviceBacking) {
        if (deviceBacking != null) {
            deviceBacking.setDeviceName(readString(input, null));
            deviceBacking.setUseAutoDetect(readNullableBoolean(input, null));
        }
    }

    /**
     * Writes a marker, four own fields, the parent chain recursively, and then the file fields.
     * Example: a child with one parent writes child marker, child fields, parent marker, parent
     * fields, absent marker, parent file fields, child file fields. Each parent's file fields
     * therefore come before its child's.
     */
    private void writeFlatVer1Backing(DataOutput output, VirtualDiskFlatVer1BackingInfo flatBacking) {
        if (writeNonNull(output, flatBacking)) {
            writeString(output, flatBacking.getDiskMode());
            writeNullableBoolean(output, flatBacking.getSplit());
            writeNullableBoolean(output, flatBacking.getWriteThrough());
            writeString(output, flatBacking.getContentId());
            writeFlatVer1Backing(output, flatBacking.getParent());
            writeDeviceFileBacking(output, (VirtualDeviceFileBackingInfo) flatBacking);
        }
    }

    /**
     * Reads the same nesting: the parent is read completely, including its file fields, before the
     * child's own file fields.
     */
    private VirtualDiskFlatVer1BackingInfo readFlatVer1Backing(DataInput input) {
        VirtualDiskFlatVer1BackingInfo flatBacking = null;
        if (readNonNull(input)) {
            flatBacking = new VirtualDiskFlatVer1BackingInfo();
            flatBacking.setDiskMode(readString(input, null));
            flatBacking.setSplit(readNullableBoolean(input, null));
            flatBacking.setWriteThrough(readNullableBoolean(input, null));
            flatBacking.setContentId(readString(input, null));
            flatBacking.setParent(readFlatVer1Backing(input));
            readDeviceFileBacking(input, flatBacking);
        }
        return flatBacking;
    }

    /**
     * Writes the uuid and nine more fields, then the parent chain, then the file fields. It uses
     * the same nesting order as writeFlatVer1Backing.
     */
    private void writeFlatVer2Backing(DataOutput output, VirtualDiskFlatVer2BackingInfo flatBacking) {
        if (writeNonNull(output, flatBacking)) {
            writeString(output, flatBacking.getUuid());
            writeString(output, flatBacking.getDiskMode());
            writeNullableBoolean(output, flatBacking.getSplit());
            writeNullableBoolean(output, flatBacking.getWriteThrough());
            writeString(output, flatBacking.getContentId());
            writeNullableBoolean(output, flatBacking.getThinProvisioned());
            writeNullableBoolean(output, flatBacking.getEagerlyScrub());
            writeString(output, flatBacking.getChangeId());
            writeString(output, flatBacking.getDeltaDiskFormat());
            writeNullableBoolean(output, flatBacking.getDigestEnabled());
            writeFlatVer2Backing(output, flatBacking.getParent());
            writeDeviceFileBacking(output, (VirtualDeviceFileBackingInfo) flatBacking);
        }
    }

    /**
     * Mirrors writeFlatVer2Backing, recursing into readFlatVer2Backing for the parent before
     * reading the file fields.
     */
    private VirtualDiskFlatVer2BackingInfo readFlatVer2Backing(DataInput input) {
        VirtualDiskFlatVer2BackingInfo flatBacking = null;
        if (readNonNull(input)) {
            flatBacking = new VirtualDiskFlatVer2BackingInfo();
            flatBacking.setUuid(readString(input, null));
            flatBacking.setDiskMode(readString(input, null));
            flatBacking.setSplit(readNullableBoolean(input, null));
            flatBacking.setWriteThrough(readNullableBoolean(input, null));
            flatBacking.setContentId(readString(input, null));
            flatBacking.setThinProvisioned(readNullableBoolean(input, null));
            flatBacking.setEagerlyScrub(readNullableBoolean(input, null));
            flatBacking.setChangeId(readString(input, null));
            flatBacking.setDeltaDiskFormat(readString(input, null));
            flatBacking.setDigestEnabled(readNullableBoolean(input, null));
            flatBacking.setParent(readFlatVer2Backing(input));
            readDeviceFileBacking(input, flatBacking);
        }
        return flatBacking;
    }

    /**
     * Reads the partition list and then the raw-disk fields. partitionedBacking is non-null inside
     * the outer block, so the guarded block always runs.
     */
    private VirtualDiskPartitionedRawDiskVer2BackingInfo readPartitionedRawDiskBacking(DataInput input) {
        short readCount;
        VirtualDiskPartitionedRawDiskVer2BackingInfo partitionedBacking = null;
        if (readNonNull(input)) {
            partitionedBacking = new VirtualDiskPartitionedRawDiskVer2BackingInfo();
            partitionedBacking.setPartition(null);
            readCount = readCount(input);
            if (readCount > (short) 0) {
                int[] partitions = new int[readCount];
                for (int i = 0; i < readCount; i++) {
                    partitions[i] = readInt(input, 0);
                }
                partitionedBacking.setPartition(partitions);
            }
            VirtualDiskRawDiskVer2BackingInfo rawDiskBacking = partitionedBacking;
            if (rawDiskBacking != null) {
                rawDiskBacking.setUuid(readString(input, null));
                rawDiskBacking.setChangeId(readString(input, null));
                rawDiskBacking.setDescriptorFileName(readString(input, null));
                readDeviceDeviceBacking(input, rawDiskBacking);
            }
        }
        return partitionedBacking;
    }

    /**
     * Writes seven strings, then the parent chain recursively, then the file fields. It uses the
     * same nesting order as the flat backings.
     */
    private void writeRawDiskMappingV1Backing(DataOutput output, VirtualDiskRawDiskMappingVer1BackingInfo mappingBacking) {
        if (writeNonNull(output, mappingBacking)) {
            writeString(output, mappingBacking.getUuid());
            writeString(output, mappingBacking.getDeviceName());
            writeString(output, mappingBacking.getDiskMode());
            writeString(output, mappingBacking.getContentId());
            writeString(output, mappingBacking.getChangeId());
            writeString(output, mappingBacking.getLunUuid());
            writeString(output, mappingBacking.getCompatibilityMode());
            writeRawDiskMappingV1Backing(output, mappingBacking.getParent());
            writeDeviceFileBacking(output, (VirtualDeviceFileBackingInfo) mappingBacking);
        }
    }

    /**
     * Mirrors writeRawDiskMappingV1Backing, including the recursive parent before the file fields.
     */
    private VirtualDiskRawDiskMappingVer1BackingInfo readRawDiskMappingV1Backing(DataInput input) {
        VirtualDiskRawDiskMappingVer1BackingInfo mappingBacking = null;
        if (readNonNull(input)) {
            mappingBacking = new VirtualDiskRawDiskMappingVer1BackingInfo();
            mappingBacking.setUuid(readString(input, null));
            mappingBacking.setDeviceName(readString(input, null));
            mappingBacking.setDiskMode(readString(input, null));
            mappingBacking.setContentId(readString(input, null));
            mappingBacking.setChangeId(readString(input, null));
            mappingBacking.setLunUuid(readString(input, null));
            mappingBacking.setCompatibilityMode(readString(input, null));
            mappingBacking.setParent(readRawDiskMappingV1Backing(input));
            readDeviceFileBacking(input, mappingBacking);
        }
        return mappingBacking;
    }

    /**
     * Writes disk mode, split, write-through, content id and space used, then the parent chain,
     * then the file fields.
     */
    private void writeSparseVer1Backing(DataOutput output, VirtualDiskSparseVer1BackingInfo sparseBacking) {
        if (writeNonNull(output, sparseBacking)) {
            writeString(output, sparseBacking.getDiskMode());
            writeNullableBoolean(output, sparseBacking.getSplit());
            writeNullableBoolean(output, sparseBacking.getWriteThrough());
            writeString(output, sparseBacking.getContentId());
            writeNullableLong(output, sparseBacking.getSpaceUsedInKB());
            writeSparseVer1Backing(output, sparseBacking.getParent());
            writeDeviceFileBacking(output, (VirtualDeviceFileBackingInfo) sparseBacking);
        }
    }

    /**
     * Mirrors writeSparseVer1Backing, with the parent read before the file fields.
     */
    private VirtualDiskSparseVer1BackingInfo readSparseVer1Backing(DataInput input) {
        VirtualDiskSparseVer1BackingInfo sparseBacking = null;
        if (readNonNull(input)) {
            sparseBacking = new VirtualDiskSparseVer1BackingInfo();
            sparseBacking.setDiskMode(readString(input, null));
            sparseBacking.setSplit(readNullableBoolean(input, null));
            sparseBacking.setWriteThrough(readNullableBoolean(input, null));
            sparseBacking.setContentId(readString(input, null));
            sparseBacking.setSpaceUsedInKB(readNullableLong(input, null));
            sparseBacking.setParent(readSparseVer1Backing(input));
            readDeviceFileBacking(input, sparseBacking);
        }
        return sparseBacking;
    }

    /**
     * Writes the same fields as the v1 sparse writer plus a leading uuid and a change id, then the
     * parent chain, then the file fields.
     */
    private void writeSparseVer2Backing(DataOutput output, VirtualDiskSparseVer2BackingInfo sparseBacking) {
        if (writeNonNull(output, sparseBacking)) {
            writeString(output, sparseBacking.getUuid());
            writeString(output, sparseBacking.getDiskMode());
            writeNullableBoolean(output, sparseBacking.getSplit());
            writeNullableBoolean(output, sparseBacking.getWriteThrough());
            writeString(output, sparseBacking.getContentId());
            writeString(output, sparseBacking.getChangeId());
            writeNullableLong(output, sparseBacking.getSpaceUsedInKB());
            writeSparseVer2Backing(output, sparseBacking.getParent());
            writeDeviceFileBacking(output, (VirtualDeviceFileBackingInfo) sparseBacking);
        }
    }

    /**
     * Mirrors writeSparseVer2Backing field for field.
     */
    private VirtualDiskSparseVer2BackingInfo readSparseVer2Backing(DataInput input) {
        VirtualDiskSparseVer2BackingInfo sparseBacking = null;
        if (readNonNull(input)) {
            sparseBacking = new VirtualDiskSparseVer2BackingInfo();
            sparseBacking.setUuid(readString(input, null));
            sparseBacking.setDiskMode(readString(input, null));
            sparseBacking.setSplit(readNullableBoolean(input, null));
            sparseBacking.setWriteThrough(readNullableBoolean(input, null));
            sparseBacking.setContentId(readString(input, null));
            sparseBacking.setChangeId(readString(input, null));
            sparseBacking.setSpaceUsedInKB(readNullableLong(input, null));
            sparseBacking.setParent(readSparseVer2Backing(input));
            readDeviceFileBacking(input, sparseBacking);
        }
        return sparseBacking;
    }

    /**
     * Writes no marker, because the caller wrote one after the tag. The order is hot-add flag,
     * shared-bus enum, nullable unit number, then the controller fields.
     */
    private void writeScsiController(DataOutput output, VirtualSCSIController controller) {
        if (controller != null) {
            writeNullableBoolean(output, controller.getHotAddRemove());
            writeEnum(output, controller.getSharedBus());
            writeNullableInt(output, controller.getScsiCtlrUnitNumber());
            writeController(output, (VirtualController) controller);
        }
    }

    /**
     * The shared-bus index is looked up in virtualScsiSharings, and a negative index gives null.
     * The controller and device fields follow.
     */
    private void readScsiController(DataInput input, VirtualSCSIController controller) {
        if (controller != null) {
            controller.setHotAddRemove(readNullableBoolean(input, null));
            short readIndex = readIndex(input);
            controller.setSharedBus(readIndex < (short) 0 ? null : virtualScsiSharings[readIndex]);
            controller.setScsiCtlrUnitNumber(readNullableInt(input, null));
            readController(input, (VirtualController) controller);
        }
    }

    /**
     * Writes the bus number as a plain int, the child device keys as a count and ints, and then
     * the common device fields, with no marker of its own.
     */
    private void writeController(DataOutput output, VirtualController controller) {
        if (controller != null) {
            writeInt(output, controller.getBusNumber());
            int[] device = controller.getDevice();
            if (device == null) {
                writeCount(output, 0);
            } else {
                writeCount(output, device.length);
                for (int childKey : device) {
                    writeInt(output, childKey);
                }
            }
            writeDevice(output, (VirtualDevice) controller);
        }
    }

    /**
     * The child key array is set to null first and replaced only for a positive count, so an empty
     * list comes back as null.
     */
    private void readController(DataInput input, VirtualController controller) {
        if (controller != null) {
            controller.setBusNumber(readInt(input, 0));
            controller.setDevice(null);
            short readCount = readCount(input);
            if (readCount > (short) 0) {
                int[] childKeys = new int[readCount];
                for (int i = 0; i < readCount; i++) {
                    childKeys[i] = readInt(input, 0);
                }
                controller.setDevice(childKeys);
            }
            readDevice(input, (VirtualDevice) controller);
        }
    }

    /**
     * Writes the common tail of each device body. The order is optional description (summary,
     * label), backing tag and body, optional connect info (three plain booleans around a status
     * string), nullable controller key, nullable unit number, and the plain int key.
     */
    private void writeDevice(DataOutput output, VirtualDevice dev) {
        if (dev != null) {
            Description deviceInfo = dev.getDeviceInfo();
            if (writeNonNull(output, deviceInfo)) {
                writeString(output, deviceInfo.getSummary());
                writeString(output, deviceInfo.getLabel());
            }
            // The backing is embedded here with its own tag, so a device record contains a
            // complete nested backing record.
            writeBackingInfoBody(output, dev.getBacking());
            VirtualDeviceConnectInfo connectable = dev.getConnectable();
            if (writeNonNull(output, connectable)) {
                writeBoolean(output, connectable.isStartConnected());
                writeBoolean(output, connectable.isAllowGuestControl());
                writeString(output, connectable.getStatus());
                writeBoolean(output, connectable.isConnected());
            }
            writeNullableInt(output, dev.getControllerKey());
            writeNullableInt(output, dev.getUnitNumber());
            writeInt(output, dev.getKey());
        }
    }

    /**
     * Mirrors writeDevice. Each optional part is set to null when its marker reads absent, and the
     * key is read last as a plain int.
     */
    private void readDevice(DataInput input, VirtualDevice dev) {
        if (dev != null) {
            Description deviceInfo = null;
            if (readNonNull(input)) {
                deviceInfo = new Description();
                deviceInfo.setSummary(readString(input, null));
                deviceInfo.setLabel(readString(input, null));
            }
            dev.setDeviceInfo(deviceInfo);
            dev.setBacking(readBackingInfoBody(input));
            VirtualDeviceConnectInfo connectable = null;
            if (readNonNull(input)) {
                connectable = new VirtualDeviceConnectInfo();
                connectable.setStartConnected(readBoolean(input, false));
                connectable.setAllowGuestControl(readBoolean(input, false));
                connectable.setStatus(readString(input, null));
                connectable.setConnected(readBoolean(input, false));
            }
            dev.setConnectable(connectable);
            dev.setControllerKey(readNullableInt(input, null));
            dev.setUnitNumber(readNullableInt(input, null));
            dev.setKey(readInt(input, 0));
        }
    }

    /**
     * Reads its own marker and then the same fields as readController into a new plain
     * VirtualController. It returns null when the marker reads absent.
     */
    private VirtualController readVirtualController(DataInput input) {
        VirtualController controller = null;
        if (readNonNull(input)) {
            controller = new VirtualController();
            controller.setBusNumber(readInt(input, 0));
            controller.setDevice(null);
            short readCount = readCount(input);
            if (readCount > (short) 0) {
                int[] childKeys = new int[readCount];
                for (int i = 0; i < readCount; i++) {
                    childKeys[i] = readInt(input, 0);
                }
                controller.setDevice(childKeys);
            }
            readDevice(input, (VirtualDevice) controller);
        }
        return controller;
    }

    /**
     * Writes address type, MAC address, the nullable wake-on-LAN flag, and then the common device
     * fields, with no marker of its own.
     */
    private void writeEthernetCard(DataOutput output, VirtualEthernetCard nic) {
        if (nic != null) {
            writeString(output, nic.getAddressType());
            writeString(output, nic.getMacAddress());
            writeNullableBoolean(output, nic.getWakeOnLanEnabled());
            writeDevice(output, (VirtualDevice) nic);
        }
    }

    /**
     * Mirrors writeEthernetCard on an object the caller has already built.
     */
    private void readEthernetCard(DataInput input, VirtualEthernetCard nic) {
        if (nic != null) {
            nic.setAddressType(readString(input, null));
            nic.setMacAddress(readString(input, null));
            nic.setWakeOnLanEnabled(readNullableBoolean(input, null));
            readDevice(input, (VirtualDevice) nic);
        }
    }

    /**
     * Sound cards add nothing to the common device fields, so this writes only those fields.
     */
    private void writeSoundCard(DataOutput output, VirtualSoundCard card) {
        if (card != null) {
            writeDevice(output, (VirtualDevice) card);
        }
    }

    /**
     * Reads only the common device fields into the given card.
     */
    private void readSoundCard(DataInput input, VirtualSoundCard card) {
        if (card != null) {
            readDevice(input, (VirtualDevice) card);
        }
    }

    /**
     * Reads its own marker and then the layout written by writeTo's USB branch. The speed and
     * family arrays stay null unless their counts are positive.
     */
    private VirtualUSB readVirtualUsb(DataInput input) {
        VirtualUSB virtualUSB = null;
        if (readNonNull(input)) {
            virtualUSB = new VirtualUSB();
            virtualUSB.setVendor(readNullableInt(input, null));
            virtualUSB.setProduct(readNullableInt(input, null));
            virtualUSB.setSpeed(null);
            short readCount = readCount(input);
            if (readCount > (short) 0) {
                String[] speeds = new String[readCount];
                for (int i = 0; i < readCount; i++) {
                    speeds[i] = readString(input, null);
                }
                virtualUSB.setSpeed(speeds);
            }
            virtualUSB.setFamily(null);
            readCount = readCount(input);
            if (readCount > (short) 0) {
                String[] families = new String[readCount];
                for (int i = 0; i < readCount; i++) {
                    families[i] = readString(input, null);
                }
                virtualUSB.setFamily(families);
            }
            virtualUSB.setConnected(readBoolean(input, false));
            readDevice(input, virtualUSB);
        }
        return virtualUSB;
    }

    /**
     * Forwards to writeEthernetCard, so vmxnet records use the generic network-card layout.
     */
    private void writeVmxnet(DataOutput output, VirtualVmxnet nic) {
        if (nic != null) {
            writeEthernetCard(output, (VirtualEthernetCard) nic);
        }
    }

    /**
     * Forwards to readEthernetCard, so vmxnet records read back with the generic network-card
     * layout.
     */
    private void readVmxnet(DataInput input, VirtualVmxnet nic) {
        if (nic != null) {
            readEthernetCard(input, (VirtualEthernetCard) nic);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and has no effect at run time, so the original throwable
        // propagates as is, without the compiler requiring the checked exception to be declared.
        // The RuntimeException return type is never produced; it only lets callers write throw in
        // front of the call.
        throw (T) thrown;
    }
}
