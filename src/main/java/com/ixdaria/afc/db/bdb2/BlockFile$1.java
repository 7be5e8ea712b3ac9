/*
 * Orders ABlock objects by block start offset, ascending, so blocks sort by their address in the
 * block file. An argument that is not an ABlock raises RuntimeException instead of a
 * ClassCastException.
 */
package com.ixdaria.afc.db.bdb2;

import java.util.Comparator;

final class BlockFile$1
    implements Comparator
{
    BlockFile$1()
    {
    }

    public final int compare( Object o1, Object o2 )
    {
        if ( ! ( o1 instanceof ABlock ) )
        {
            throw new RuntimeException( "[BlockFile.ABLOCK_CMP.compare] o1 is not an instance of ABlock" );
        }
        else if ( ! ( o2 instanceof ABlock ) )
        {
            throw new RuntimeException( "[BlockFile.ABLOCK_CMP.compare] o2 is not an instance of ABlock" );
        }
        else if ( o1 == null )
        {
            throw new RuntimeException( "[BlockFile.ABLOCK_CMP.compare] o1 cannot be null" );
        }
        else if ( o2 == null )
        {
            throw new RuntimeException( "[BlockFile.ABLOCK_CMP.compare] o2 cannot be null" );
        }
        else
        {
            ABlock ablk1 = (ABlock)o1;
            ABlock ablk2 = (ABlock)o2;

            long lBlockStart1 = ablk1.getBlockStart();
            long lBlockStart2 = ablk2.getBlockStart();

            // Branches instead of subtracting, since the difference of two long offsets cast to
            // int could overflow or lose its sign; e.g. 0x1_0000_0000 against 0 returns 1.
            if ( lBlockStart1 == lBlockStart2 )
            {
                return 0;
            }
            else if ( lBlockStart1 < lBlockStart2 )
            {
                return -1;
            }
            else
            {
                return 1;
            }
        }
    }
}
