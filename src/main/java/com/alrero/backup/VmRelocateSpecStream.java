/*
 * Writes a VirtualMachineRelocateSpec to a DataOutput and rebuilds one from a DataInput through
 * SpecBase's field helpers. writeTo and readFrom must keep the same field order: null marker,
 * datastore, disk move type, locator count with each locator, host, pool, then transform. Each
 * locator's backing info goes through its own VmConfigSpecSerializer, and on read those
 * serializers are added to children. The held spec is returned by checksum() and is replaced by
 * each readFrom.
 */
package com.alrero.backup;

import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineRelocateSpecDiskLocator;

import java.io.DataInput;
import java.io.DataOutput;

public final class VmRelocateSpecStream extends SpecBase implements VimEnumValues
{
    /**
     * Holds the spec given to the constructor or the last one read, which may be null.
     */
    private VirtualMachineRelocateSpec spec;
    
    public VmRelocateSpecStream(final VmInventoryHelper vmInventoryHelper, final VirtualMachineRelocateSpec virtualMachineRelocateSpec) {
        super(vmInventoryHelper);
        this.spec = virtualMachineRelocateSpec;
    }
    
    public final VirtualMachineRelocateSpec checksum() {
        return this.spec;
    }
    
    @Override
    public final void writeTo(final DataOutput dataOutput) {
        final VirtualMachineRelocateSpec spec = this.spec;
        // When the spec is null, nothing past the marker is written, which matches the readNonNull
        // branch in readFrom.
        if (this.writeNonNull(dataOutput, spec)) {
            this.writeReference(dataOutput, spec.getDatastore());
            this.writeString(dataOutput, spec.getDiskMoveType());
            final VirtualMachineRelocateSpecDiskLocator[] disk = spec.getDisk();
            // A null disk array is written as count 0. Reading back then leaves disk null, so an
            // empty array and a null array both come back as null.
            if (disk == null) {
                this.writeCount(dataOutput, 0);
            }
            else {
                this.writeCount(dataOutput, disk.length);
                for (final VirtualMachineRelocateSpecDiskLocator virtualMachineRelocateSpecDiskLocator : disk) {
                    // Each locator has its own null marker, so a null entry is restored as a null
                    // slot at the same index.
                    if (this.writeNonNull(dataOutput, virtualMachineRelocateSpecDiskLocator)) {
                        this.writeReference(dataOutput, virtualMachineRelocateSpecDiskLocator.getDatastore());
                        this.writeString(dataOutput, virtualMachineRelocateSpecDiskLocator.getDiskMoveType());
                        this.writeInt(dataOutput, virtualMachineRelocateSpecDiskLocator.getDiskId());
                        // A new serializer per locator writes the backing info in the format
                        // readBackingInfo expects.
                        new VmConfigSpecSerializer(this.getContext(), null).writeBackingInfo(dataOutput, virtualMachineRelocateSpecDiskLocator.getDiskBackingInfo());
                    }
                }
            }
            this.writeReference(dataOutput, spec.getHost());
            this.writeReference(dataOutput, spec.getPool());
            // Read back as an index into virtualMachineRelocateTransformations, so the order of
            // that table must match the written values.
            this.writeEnum(dataOutput, spec.getTransform());
        }
    }
    
    public final void readFrom(final DataInput dataInput) {
        VirtualMachineRelocateSpec spec;
        if (!this.readNonNull(dataInput)) {
            spec = null;
        }
        else {
            final VirtualMachineRelocateSpec virtualMachineRelocateSpec = new VirtualMachineRelocateSpec();
            virtualMachineRelocateSpec.setDatastore(this.readReference(dataInput));
            virtualMachineRelocateSpec.setDiskMoveType(this.readString(dataInput, null));
            // Disk stays null unless a positive count follows.
            virtualMachineRelocateSpec.setDisk(null);
            final short count;
            // The count is a short, and zero or a negative value skips building the array.
            if ((count = this.readCount(dataInput)) > 0) {
                final VirtualMachineRelocateSpecDiskLocator[] disk = new VirtualMachineRelocateSpecDiskLocator[count];
                for (int i = 0; i < count; ++i) {
                    VirtualMachineRelocateSpecDiskLocator virtualMachineRelocateSpecDiskLocator;
                    if (!this.readNonNull(dataInput)) {
                        virtualMachineRelocateSpecDiskLocator = null;
                    }
                    else {
                        virtualMachineRelocateSpecDiskLocator = new VirtualMachineRelocateSpecDiskLocator();
                        virtualMachineRelocateSpecDiskLocator.setDatastore(this.readReference(dataInput));
                        virtualMachineRelocateSpecDiskLocator.setDiskMoveType(this.readString(dataInput, null));
                        virtualMachineRelocateSpecDiskLocator.setDiskId(this.readInt(dataInput, 0));
                        final VmConfigSpecSerializer vmConfigSpecSerializer;
                        final VirtualDeviceBackingInfo backingInfo = (vmConfigSpecSerializer = new VmConfigSpecSerializer(this.getContext(), null)).readBackingInfo(dataInput);
                        // The serializer is kept in children after its backing info is read.
                        this.children.add(vmConfigSpecSerializer);
                        virtualMachineRelocateSpecDiskLocator.setDiskBackingInfo(backingInfo);
                    }
                    disk[i] = virtualMachineRelocateSpecDiskLocator;
                }
                virtualMachineRelocateSpec.setDisk(disk);
            }
            virtualMachineRelocateSpec.setHost(this.readReference(dataInput));
            virtualMachineRelocateSpec.setPool(this.readReference(dataInput));
            final short index;
            // A negative index stands for an absent transform and leaves it null.
            virtualMachineRelocateSpec.setTransform(((index = this.readIndex(dataInput)) < 0) ? null : VimEnumValues.virtualMachineRelocateTransformations[index]);
            spec = virtualMachineRelocateSpec;
        }
        this.spec = spec;
    }
}
