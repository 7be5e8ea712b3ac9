/*
 * Holds one CDP log entry: a type byte plus key and value strings, fixed at construction.
 */
package com.ixdaria.obc.core.bset.file;

public final class CdpRecord
{
    private byte type;
    private String key;
    private String value;

    public CdpRecord(byte type, String key, String value)
    {
        this.type = type;
        // A null key or value is stored as "", so the getters never return null.
        if (key == null)
            this.key = "";
        else
            this.key = key;
        if (value == null)
            this.value = "";
        else
            this.value = value;
    }

    public final byte getType()
    {
        return type;
    }

    public final String getKey()
    {
        return key;
    }

    public final String getValue()
    {
        return value;
    }
}
