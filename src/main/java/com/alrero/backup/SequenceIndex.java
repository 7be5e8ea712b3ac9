/*
 * Maps each sequence id to the offsets added for it, in insertion order and with duplicates kept.
 * It resolves those offsets to blocks through the BlockMap handed over by setBlockMap, which must
 * be called before getBlocks.
 */
package com.alrero.backup;

import com.ixdaria.afc.db.bdb2.ABlock;

import java.util.ArrayList;
import java.util.TreeMap;

final class SequenceIndex
{

    private TreeMap map;


    private BlockMap blockMap;


    public SequenceIndex()
    {
        map = new TreeMap();
        blockMap = null;
    }



    public final void setBlockMap(BlockMap map)
    {
        blockMap = map;
    }


    public final void add(long sequenceID, long offset)
    {
        ArrayList array = (ArrayList) map.get(sequenceID);
        if (array == null)
        {
            array = new ArrayList();
            map.put(sequenceID, array);
        }
        array.add(offset);
    }


    /**
     * Returns a new list in which an offset with no block in the BlockMap yields a null entry.
     */
    public final ArrayList getBlocks(long sequenceID)
    {
        ArrayList ans = new ArrayList();
        ArrayList array = (ArrayList) map.get(sequenceID);
        if (array != null)
        {
            for (int i = 0; i < array.size(); i++)
            {
                long offset = ((Long) array.get(i)).longValue();
                ABlock block = blockMap.get(offset);
                ans.add(block);
            }
        }
        return ans;
    }


    /**
     * Returns the live offset list for the sequence, or null once none remain, since remove drops
     * emptied lists.
     */
    public final ArrayList getSequenceIds(long sequenceID)
    {
        return (ArrayList) map.get(sequenceID);
    }


    /**
     * Removes one occurrence of offset; the long is boxed, so the Object overload of
     * ArrayList.remove runs rather than removal by index.
     */
    public final void remove(long sequenceID, long offset)
    {
        ArrayList array = (ArrayList) map.get(sequenceID);
        if (array != null)
        {
            array.remove(offset);
            if (array.size() <= 0)
            {
                map.remove(sequenceID);
            }
        }
    }
}
