/*
 * Orders CustomFieldDef objects by managed object type, treating a null type as "" so that global
 * definitions sort first. For example, null against "VirtualMachine" compares "" with
 * "VirtualMachine" and gives a negative result.
 */
package com.alrero.backup;

import com.vmware.vim25.CustomFieldDef;

import java.util.Comparator;

final class CustomAttribute$2
    implements Comparator
{
    CustomAttribute$2(CustomAttribute owner) {}

    public final int compare(Object index, Object target)
    {
        try
        {
            if (index instanceof CustomFieldDef
                && target instanceof CustomFieldDef)
            {
                String ra = ((CustomFieldDef)index).getManagedObjectType();
                String rb = ((CustomFieldDef)target).getManagedObjectType();

                ra = ((ra != null) ? ra : "");
                rb = ((rb != null) ? rb : "");

                return ra.compareTo(rb);
            }
        }
        catch (Exception f)
        {
        }

        // Non-definitions, or an exception, make the pair compare equal, so a stable sort leaves
        // them in their original order.
        return 0;
    }
}
