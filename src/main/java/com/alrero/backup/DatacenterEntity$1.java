/*
 * Orders IpPool objects by name; non-pools, or any exception such as a null name, make the pair
 * compare equal (0).
 */
package com.alrero.backup;

import com.vmware.vim25.IpPool;

import java.util.Comparator;

final class DatacenterEntity$1
    implements Comparator
{
    DatacenterEntity$1(DatacenterEntity owner) {}

    public final int compare(Object index, Object target)
    {
        try
        {
            if (index instanceof IpPool
                && target instanceof IpPool)
            {
                String ra = ((IpPool)index).getName();
                String rb = ((IpPool)target).getName();

                return ra.compareTo(rb);
            }
        }
        catch (Exception f)
        {
        }

        return 0;
    }
}
