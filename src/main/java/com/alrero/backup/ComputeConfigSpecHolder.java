/*
 * Holds the SPBM flag and VM swap placement copied from a ComputeResourceConfigInfo as a
 * ComputeResourceConfigSpec, and serializes it. writeTo emits a null marker, then the swap
 * placement string, then the nullable SPBM flag; readState reads the same sequence back.
 */
package com.alrero.backup;

import com.vmware.vim25.ComputeResourceConfigInfo;
import com.vmware.vim25.ComputeResourceConfigSpec;

import java.io.DataInput;
import java.io.DataOutput;

public final class ComputeConfigSpecHolder
    extends SpecBase
    implements VimEnumValues
{
    /**
     * Null when the source info was null or the stream held a null marker.
     */
    private ComputeResourceConfigSpec spec;

    public ComputeConfigSpecHolder(VmInventoryHelper helper, ComputeResourceConfigInfo target)
    {
        super(helper);

        ComputeResourceConfigSpec result;

        if (target == null)
            result = null;
        else
        {
            result = new ComputeResourceConfigSpec();
            result.setSpbmEnabled(target.getSpbmEnabled());
            result.setVmSwapPlacement(target.getVmSwapPlacement());
        }

        spec = result;
    }

    public final ComputeResourceConfigSpec checksum()
    {
        return spec;
    }

    @Override
    public final void writeTo(DataOutput output)
    {
        ComputeResourceConfigSpec source = spec;

        // writeNonNull records whether the spec exists; the field values follow only when it does.
        if (writeNonNull(output, source))
        {
            writeString(output, source.getVmSwapPlacement());
            writeNullableBoolean(output, source.getSpbmEnabled());
        }
    }

    public final void readState(DataInput input)
    {
        ComputeResourceConfigSpec result;

        if (!readNonNull(input))
            result = null;
        else
        {
            result = new ComputeResourceConfigSpec();
            // Reads happen in the same order as writeTo writes, swap placement first and SPBM
            // second.
            result.setVmSwapPlacement(readString(input, (String)null));
            result.setSpbmEnabled(readNullableBoolean(input, (Boolean)null));
        }

        spec = result;
    }
}
