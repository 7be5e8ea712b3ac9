/*
 * Keeps ABlock objects in memory by offset and records, in both directions, which sequence ids
 * refer to which offsets. insert updates three maps together: sequenceIndex lists offsets per
 * sequence, sequencesByOffset lists sequence ids per offset, and blockMap, shared with
 * sequenceIndex, holds the block. A later insert at the same offset replaces the earlier block.
 * Every public method is synchronized on the instance, and that lock guards all three maps.
 */
package com.alrero.backup;

import com.ixdaria.afc.db.bdb2.ABlock;
import com.ixdaria.afc.db.bdb2.IBptreeConstants;

import java.util.ArrayList;
import java.util.TreeMap;

public final class JournalMemory
    implements IBptreeConstants
{
    /**
     * Read once when the class loads, so setting the property later does not turn the debug output
     * on.
     */
    private static final String JOURNAL_MEMORY_PROPERTY = System.getProperty("com.ixdaria.afc.adt.JournalMemory");

    private static final boolean JOURNAL_MEMORY_ENABLED = "true".equalsIgnoreCase(JOURNAL_MEMORY_PROPERTY);


    private BlockMap blockMap = new BlockMap();


    private SequenceIndex sequenceIndex = new SequenceIndex();


    private TreeMap sequencesByOffset;


    public JournalMemory()
    {
        sequenceIndex.setBlockMap(blockMap);
        sequencesByOffset = new TreeMap();
    }


    public final synchronized void insert(long sequenceID, long offset, ABlock block)
    {
        if (JOURNAL_MEMORY_ENABLED)
        {
            System.out.println("[JournalMemory.insert] Seq: " + sequenceID + ", " + "lBdbOffset: 0x" + Long.toHexString(offset) + ", " + "blk: " + block);
        }
        sequenceIndex.add(sequenceID, offset);


        ArrayList array = (ArrayList) sequencesByOffset.get(offset);
        if (array == null)
        {
            array = new ArrayList();
            sequencesByOffset.put(offset, array);
        }
        array.add(sequenceID);


        blockMap.put(offset, block);
    }


    public final synchronized ABlock getBlock(long offset)
    {
        return (ABlock) blockMap.get(offset);
    }


    public final synchronized ArrayList getBlocks(long sequenceID)
    {
        return sequenceIndex.getBlocks(sequenceID);
    }


    /**
     * A sequence id added twice for one offset needs two calls, because each call removes only one
     * occurrence from each list.
     */
    public final synchronized void remove(long offset, long sequenceID, boolean complete)
    {
        ArrayList array = (ArrayList) sequencesByOffset.get(offset);
        if (array != null)
        {
            sequenceIndex.remove(sequenceID, offset);
            array.remove(sequenceID);
            if (array.size() == 0)
            {
                sequencesByOffset.remove(offset);
            }
        }


        // Drop the block once no remaining reference from this sequence needs it
        ABlock block = blockMap.get(offset);
        long nextseq = block.getSiblingOffset();
        // Example: a sibling offset of 5 with sequenceID 7 passes this test, and the block is
        // dropped if sequence 7 no longer lists this offset; with sequenceID 3 the block stays.
        if ((nextseq <= sequenceID))
        {
            array = sequenceIndex.getSequenceIds(sequenceID);
            if ((array == null) || (array.indexOf(offset) < 0))
            {
                blockMap.remove(offset);
            }
        }
    }
}
