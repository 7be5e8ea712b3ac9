/*
 * Five affinity rule kinds; fromIndex returns the constant at that ordinal and throws for indexes
 * outside 0 to 4.
 */
package com.alrero.backup;

public enum AffinityRuleType 
{
    Null,
    Affinity,
    AntiAffinity,
    VmHost,
    DiskAntiAffinity;

    private static final AffinityRuleType[] VALUES = values();
    
    public static AffinityRuleType fromIndex(short index)
    {
        return VALUES[index];
    }

}
