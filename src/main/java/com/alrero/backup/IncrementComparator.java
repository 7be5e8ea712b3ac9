/*
 * Orders volume file paths by the rank that ShadowProtectVolumeSet.getIncrementNumber assigns.
 */
package com.alrero.backup;

import java.util.Comparator;

public final class IncrementComparator implements Comparator
{
    private final ShadowProtectVolumeSet owner;

    public IncrementComparator(ShadowProtectVolumeSet s)
    {
        super();

        owner = s;
    }

    public final int compare(Object o1, Object o2)
    {
        String f1 = (String) o1;
        String f2 = (String) o2;

        // Ranks run from -1 to 1001, so subtracting them cannot overflow.
        return owner.incrementOf(owner, f1) - owner.incrementOf(owner, f2);
    }
}
