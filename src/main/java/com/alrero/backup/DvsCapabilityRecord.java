/*
 * Serializes a vSphere distributed switch capability to a DataOutput and rebuilds it from a
 * DataInput, using the presence, boolean, count and string helpers inherited from SpecBase.
 * writeTo emits a presence marker, three nullable operation flags, then a count and each
 * compatible host product spec as a presence marker, product line id and version. read consumes
 * the same sequence in the same order. The capability is the only state: the constructor or read
 * sets it, and checksum returns it.
 */
package com.alrero.backup;

import com.vmware.vim25.DVSCapability;
import com.vmware.vim25.DistributedVirtualSwitchHostProductSpec;

import java.io.DataInput;
import java.io.DataOutput;

public final class DvsCapabilityRecord extends SpecBase implements VimEnumValues {

    /**
     * Null when constructed with null or when read finds no capability present.
     */
    private DVSCapability capability;

    public DvsCapabilityRecord(VmInventoryHelper context, DVSCapability capability) {
        super(context);
        this.capability = capability;
    }

    public final DVSCapability checksum() {
        return this.capability;
    }

    @Override
    public final void writeTo(DataOutput out) {
        DVSCapability capability = this.capability;
        DataOutput output = out;
        DvsCapabilityRecord record = this;
        // Nothing else is written when writeNonNull returns false, so read must stop after its own
        // presence check in that case.
        if (record.writeNonNull(output, capability)) {
            record.writeNullableBoolean(output, capability.getDvsOperationSupported());
            record.writeNullableBoolean(output, capability.getDvPortGroupOperationSupported());
            record.writeNullableBoolean(output, capability.getDvPortOperationSupported());
            DistributedVirtualSwitchHostProductSpec[] compatibleHostComponentProductInfo = capability
                    .getCompatibleHostComponentProductInfo();
            // A missing array is written as count zero, the same as an empty one; read turns both
            // back into null.
            if (compatibleHostComponentProductInfo == null) {
                record.writeCount(output, 0);
                return;
            } else {
                record.writeCount(output, compatibleHostComponentProductInfo.length);
                DistributedVirtualSwitchHostProductSpec[] specs = compatibleHostComponentProductInfo;
                int length;
                int i = 0;
                for (length = compatibleHostComponentProductInfo.length; i < length; ++i) {
                    DistributedVirtualSwitchHostProductSpec spec = specs[i];
                    DataOutput itemOutput = output;
                    DvsCapabilityRecord itemRecord = record;
                    // Each spec gets its own presence marker, so null entries in the array come
                    // back as null entries.
                    if (itemRecord.writeNonNull(itemOutput, spec)) {
                        itemRecord.writeString(itemOutput, spec.getProductLineId());
                        itemRecord.writeString(itemOutput, spec.getVersion());
                    }
                }
            }
        }
    }

    public final void read(DataInput input) {
        DVSCapability capability;
        DataInput in = input;
        DvsCapabilityRecord record = this;
        // Field reads must follow the exact order used by writeTo; a mismatch shifts every later
        // value.
        if (!record.readNonNull(in)) {
            capability = null;
        } else {
            DVSCapability capability1 = new DVSCapability();
            capability1.setDvsOperationSupported(record.readNullableBoolean(in, (Boolean) null));
            capability1.setDvPortGroupOperationSupported(record.readNullableBoolean(in, (Boolean) null));
            capability1.setDvPortOperationSupported(record.readNullableBoolean(in, (Boolean) null));
            // Starts with no array so a count of zero leaves it null, e.g. a written empty array
            // reads back as null.
            capability1.setCompatibleHostComponentProductInfo((DistributedVirtualSwitchHostProductSpec[]) null);
            short count;
            if ((count = record.readCount(in)) > 0) {
                DistributedVirtualSwitchHostProductSpec[] specs = new DistributedVirtualSwitchHostProductSpec[count];

                for (int i = 0; i < count; ++i) {
                    int index = i;
                    DataInput itemInput = in;
                    DvsCapabilityRecord itemRecord = record;
                    DistributedVirtualSwitchHostProductSpec spec;

                    if (!itemRecord.readNonNull(itemInput)) {
                        spec = null;
                    } else {
                        DistributedVirtualSwitchHostProductSpec spec1 = new DistributedVirtualSwitchHostProductSpec();
                        spec1.setProductLineId(itemRecord.readString(itemInput, (String) null));
                        spec1.setVersion(itemRecord.readString(itemInput, (String) null));
                        spec = spec1;
                    }

                    specs[index] = spec;
                }

                capability1.setCompatibleHostComponentProductInfo(specs);
            }
            capability = capability1;
        }
        // Replaces the held capability, discarding the previous one, with null when none was
        // present.
        this.capability = capability;
    }
}
