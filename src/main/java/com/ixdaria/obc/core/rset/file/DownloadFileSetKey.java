/*
 * Integer key for DownloadFileSet values in the B+tree: each new key takes the next value from one
 * static counter shared by all instances, and each key is stored as a 4-byte int that parseBytes
 * reads back.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.db.bdb.DebugSettings;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.SequenceCounter;

public class DownloadFileSetKey implements IBptree.IKey,
                                    DebugSettings
{
    /**
     * Built with the private constructor, so it never consumes a counter value.
     */
    public static final DownloadFileSetKey INVALID = new DownloadFileSetKey(-1);

    private static final SequenceCounter idGenerator = new SequenceCounter(0);

    private int keyValue;

    /**
     * Creates a key with the next value of the sequence.
     */
    public DownloadFileSetKey()
    {
        this(idGenerator.next());
    }

    private DownloadFileSetKey(int iNewKeyValue)
    {
        keyValue = iNewKeyValue;
    }

    public BlockWriter getBytes()
    {
        byte[] aNewBuffer = NumberUtil.toBytes(keyValue, true);
        BlockWriter bfNewBytes = new BlockWriter(aNewBuffer, 0, aNewBuffer.length);
        bfNewBytes.setLength(aNewBuffer.length);
        return bfNewBytes;
    }

    /**
     * Always consumes 4 bytes and ignores iLength.
     */
    public int parseBytes(byte[] aBytes, int iOffset, int iLength)
    {
        keyValue = NumberUtil.readInt(aBytes, iOffset, true);
        return iOffset + 4;
    }

    /**
     * Non-key arguments, including null, compare as -1, so equals is false for them; hashCode
     * returning keyValue stays consistent with equals.
     */
    public int compareTo(Object obj)
    {
        if (!(obj instanceof DownloadFileSetKey))                    
            return -1;
        DownloadFileSetKey typeKey = (DownloadFileSetKey)obj;
        if (keyValue < typeKey.keyValue)
            return -1;
        else if (keyValue > typeKey.keyValue)
            return 1;
        else
            return 0;
    }

    public DownloadFileSetKey copy()
    {
        return new DownloadFileSetKey(keyValue);
    }

    public int hashCode()
    {
        return keyValue;
    }

    public boolean equals(Object obj)
    {
        if (compareTo(obj) == 0)
            return true;
        else
            return false;
    }

    /**
     * Example: 255 prints as 0xff and INVALID as 0xffffffff.
     */
    public String toString()
    {
        return new StringBuffer("0x")
                            .append(Integer.toHexString(keyValue))
                            .toString();
    }
}
