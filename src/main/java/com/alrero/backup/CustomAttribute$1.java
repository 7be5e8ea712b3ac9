/*
 * Orders CustomFieldDef objects by name; non-definitions, or any exception such as a null name
 * reaching compareTo, make the pair compare equal (0).
 */
package com.alrero.backup;

import com.vmware.vim25.CustomFieldDef;

import java.util.Comparator;

final class CustomAttribute$1
    implements Comparator
{
    CustomAttribute$1(CustomAttribute owner) {}

    public final int compare(Object index, Object target)
    {
        try
        {
            if (index instanceof CustomFieldDef
                && target instanceof CustomFieldDef)
            {
                String ra = ((CustomFieldDef)index).getName();
                String rb = ((CustomFieldDef)target).getName();

                return ra.compareTo(rb);
            }
        }
        catch (Exception f)
        {
        }

        return 0;
    }
}
