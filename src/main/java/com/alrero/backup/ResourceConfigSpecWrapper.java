/*
 * Serializes a resource pool's CPU and memory allocation settings and rebuilds a
 * ResourceConfigSpec from them. writeTo and readFrom share one layout: a presence flag, a
 * change-version slot, then the CPU and the memory allocation, in that order. Each allocation is
 * written by writeAllocation and read back by readAllocation.
 */
package com.alrero.backup;

import com.vmware.vim25.ResourceAllocationInfo;
import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.SharesInfo;

import java.io.DataInput;
import java.io.DataOutput;

public final class ResourceConfigSpecWrapper extends SpecBase implements VimEnumValues {
    private ResourceConfigSpec spec;

    public ResourceConfigSpecWrapper(VmInventoryHelper context, ResourceConfigSpec spec) {
        super(context);

        this.spec = spec;
    }

    /**
     * Returns the wrapped spec itself, not a copy; ResourcePoolSpec modifies it in place.
     */
    public final ResourceConfigSpec checksum() {
        return spec;
    }

    @Override
    public final void writeTo(DataOutput out) {
        if (writeNonNull(out, spec)) {
            // A null is always written in the change-version slot, so the live change version
            // never enters the stream or its checksum. readFrom reads that slot back into
            // setChangeVersion.
            writeString(out, null);

            writeAllocation(out, spec.getCpuAllocation());
            writeAllocation(out, spec.getMemoryAllocation());
        }
    }

    public final void readFrom(DataInput in) {
        spec = readNonNull(in) ? new ResourceConfigSpec() : null;

        if (spec != null) {
            spec.setChangeVersion(readString(in, null));

            spec.setCpuAllocation(readAllocation(in));
            spec.setMemoryAllocation(readAllocation(in));
        }
    }

    private void writeAllocation(DataOutput out, ResourceAllocationInfo rai) {
        if (writeNonNull(out, rai)) {
            writeNullableLong(out, rai.getReservation());
            writeNullableBoolean(out, rai.getExpandableReservation());
            writeNullableLong(out, rai.getLimit());

            SharesInfo si = rai.getShares();

            // Shares are optional: a presence flag, then the share count and the level written as
            // an enum.
            if (writeNonNull(out, si)) {
                writeInt(out, si.getShares());
                writeEnum(out, si.getLevel());
            }
        }
    }

    private ResourceAllocationInfo readAllocation(DataInput in) {
        if (!readNonNull(in)) {
            return null;
        }

        ResourceAllocationInfo rai = new ResourceAllocationInfo();

        rai.setReservation(readNullableLong(in, null));
        rai.setExpandableReservation(readNullableBoolean(in, null));
        rai.setLimit(readNullableLong(in, null));

        SharesInfo si = null;

        if (readNonNull(in)) {
            si = new SharesInfo();
            si.setShares(readInt(in, 0));

            short level = readIndex(in);

            // A negative index leaves the level null; any other index selects an entry of
            // sharesLevels.
            si.setLevel(level < 0 ? null : sharesLevels[level]);
        }

        rai.setShares(si);

        return rai;
    }
}
