/*
 * Keeps ABlock objects in a TreeMap keyed by offset; JournalMemory creates one instance and shares
 * it with its SequenceIndex, and get returns null for an unknown offset.
 */
package com.alrero.backup;

import com.ixdaria.afc.db.bdb2.ABlock;

import java.util.TreeMap;

final class BlockMap
{

    private TreeMap map;


    public BlockMap()
    {
        map = new TreeMap();
    }

    public final void put(long offset, ABlock block)
    {
        map.put(offset, block);
    }

    public final ABlock get(long offset)
    {

        ABlock ans = (ABlock) map.get(offset);
        return ans;
    }

    public final void remove(long offset)
    {
        map.remove(offset);
    }
}
