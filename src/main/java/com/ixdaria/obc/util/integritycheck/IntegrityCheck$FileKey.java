/*
 * Key for the table of remote listings, made of a destination ID and a file name. getBytes writes
 * the ID as 8 bytes and then the name's UTF-8 bytes, and parseBytes reads the same two fields back
 * in that order. compareTo orders by name first and by ID second, so all entries for one name
 * across every destination sit next to each other. IntegrityCheck relies on this when it lists the
 * range from Long.MIN_VALUE to Long.MAX_VALUE for a single name.
 */
package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;

import java.io.UnsupportedEncodingException;

public class IntegrityCheck$FileKey extends IBptree$SimpleKey<IntegrityCheck$FileKey>
{
    private long destId;
    private String fileName;

    public IntegrityCheck$FileKey()
    {
    }

    public IntegrityCheck$FileKey(long aDestID, String aFileName)
    {
        destId = aDestID;
        fileName = aFileName;
    }

    @Override
    public BlockWriter getBytes()
    {
        try
        {
            BlockWriter bw = new BlockWriter();
            bw.write(destId);
            bw.write(fileName.getBytes("UTF8"));
            return (bw);
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform must support UTF-8, so this branch only turns the checked
            // exception into an unchecked one.
            throw new RuntimeException("[IntegrityCheck.FileKey.getBytes] UnsupportedEncodingException=" + e.getMessage());
        }
    }

    public int parseBytes(byte[] aBuf, int aOffset, int aLength)
    {
        int iIdx = aOffset;
        try
        {
            destId = NumberUtil.readLong(aBuf, iIdx, true);
            iIdx += 8;
            StringBuffer sbTmp = new StringBuffer(1024);
            iIdx = StringUtil.readString(aBuf, iIdx, true, "UTF8", sbTmp);
            fileName = sbTmp.toString();
        }
        catch (Exception e)
        {
            throw new RuntimeException("[IntegrityCheck.FileKey.parseBytes] Error='" + e.getMessage() + "'", e);
        }
        // Like FileBean, the bound is checked after parsing, so a key that ran past aLength is
        // reported rather than truncated.
        if (iIdx > aLength + aOffset)
        {
            String sErrMsg = "[IntegrityCheck.FileKey.parseBytes] iIdx=" + iIdx + " > iLength+iOffset=" + (aLength + aOffset);
            throw new RuntimeException(sErrMsg);
        }
        return (iIdx);
    }

    public boolean equals(Object aOther)
    {
        return (super.equals(aOther));
    }

    public int compareTo(IntegrityCheck$FileKey aOther)
    {
        // The name decides first. For example (5, "a") sorts before (2, "b") even though its ID is
        // larger, and the ID is compared only when the names are equal.
        int res = fileName.compareTo(aOther.fileName);
        if (res != 0) return (res); //means that file name is not equal, return the result
        else
        {//Equal
            // IDs are compared explicitly rather than subtracted, so Long.MIN_VALUE and
            // Long.MAX_VALUE used as range bounds cannot overflow into the wrong sign.
            if (destId < aOther.destId) return (-1);
            else if (destId > aOther.destId) return (1);
            else
                return (0);
        }
    }

    public IntegrityCheck$FileKey copy()
    {
        return (new IntegrityCheck$FileKey(destId, fileName));
    }

    public int hashCode()
    {
        // The cast keeps only the low 32 bits of the ID before they are XORed with the name's
        // hash.
        return (fileName.hashCode() ^ (int) destId);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();

        sb.append("FileKey").append("{");
        sb.append("lDestID=").append(destId);
        sb.append(", ");
        sb.append("sFileName=").append("'").append(fileName).append('\'');
        sb.append('}');
        return (sb.toString());
    }

}
