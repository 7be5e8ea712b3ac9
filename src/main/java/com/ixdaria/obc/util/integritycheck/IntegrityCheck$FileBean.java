/*
 * Holds one entry found at a cloud destination (its name, size, directory flag and the position of
 * that destination in the cloud set) as a value stored in a B+tree table. write and parseBytes use
 * the same field order: the name as a string, the size as 8 bytes, the directory flag as one byte
 * (1 for a directory, 0 otherwise), then the position as 4 bytes. Changing the order on one side
 * alone makes stored entries unreadable.
 */
package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;

public class IntegrityCheck$FileBean extends IBptree$SimpleValue
{
    /**
     * Position of the destination in the cloud set; IntegrityCheck passes it to getCldMgr when it
     * deletes this entry remotely.
     */
    private int dest2CloudIdx;
    private String name;
    private long size;
    private boolean dir;

    /**
     * Leaves every field unset; parseBytes fills them when an entry is read back from a table.
     */
    public IntegrityCheck$FileBean()
    {
    }

    public IntegrityCheck$FileBean(String aName, long aSize, boolean aDir, int aDest2CloudIdx)
    {
        name = aName;
        size = aSize;
        dir = aDir;
        dest2CloudIdx = aDest2CloudIdx;
    }

    public String getName()
    {
        return (name);
    }

    public long getSize()
    {
        return (size);
    }

    public boolean isDir()
    {
        return (dir);
    }

    public int getDest2CloudIdx()
    {
        return (dest2CloudIdx);
    }

    public int write(BlockWriter aBlockWriter)
    {
        aBlockWriter.write(getName());
        aBlockWriter.write(getSize());
        aBlockWriter.write(dir ? (byte) 1 : (byte) 0);
        aBlockWriter.write(dest2CloudIdx);
        // Returns the writer's total length, which also counts anything written to it before this
        // call.
        return (aBlockWriter.getLength());
    }

    public int parseBytes(byte[] aBuf, int aOffset, int aLength) throws BdbException
    {
        StringBuffer sbTmp = new StringBuffer(1024);
        int iIdx = aOffset;
        try
        {
            iIdx = StringUtil.readString(aBuf, iIdx, true, "UTF8", sbTmp);
            name = sbTmp.toString();
            size = NumberUtil.readLong(aBuf, iIdx, true);
            iIdx += 8;
            // Only the byte value 1 means directory; any other byte reads as a file.
            dir = (aBuf[iIdx++] == (byte) 1);
            dest2CloudIdx = NumberUtil.readInt(aBuf, iIdx, true);
            iIdx += 4;
        }
        catch (Exception e)
        {
            throw new BdbException("[FileBean.parse] Error='" + e.getMessage() + "'", e);
        }
        // The bound is checked only after all fields are read, so an entry that runs past aLength
        // is rejected here rather than cut short.
        if (iIdx > aLength + aOffset)
        {
            throw new BdbException("[FileBean.parse] iIdx=" + iIdx + " > iLength+iOffset=" + (aLength + aOffset));
        }
        return (iIdx);
    }

    static boolean isDirEntry(IntegrityCheck$FileBean aFileBean)
    {
        return aFileBean.dir;
    }

    public Object copy()
    {
        return (new IntegrityCheck$FileBean(name, size, dir, dest2CloudIdx));
    }

}
