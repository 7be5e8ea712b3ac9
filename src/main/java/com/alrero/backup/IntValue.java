/*
 * Holds one int and stores it as four bytes at a caller-given offset through NumberUtil, for code
 * that handles values through the ByteRecord interface. readFrom and writeTo pass the same true
 * flag to NumberUtil, so a value written and then read back at the same offset comes out
 * unchanged.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.NumberUtil;

/**
 * Integer value implementation of ByteRecord. This value will be serialized to 4 bytes.
 */
public class IntValue
    implements ByteRecord<IntValue>
{

    private int value;

    public IntValue()
    {
        this(0);
    }

    public IntValue(int value)
    {
        this.value = value;
    }

    public final void readFrom(byte[] data, int offset)
    {
        value = NumberUtil.readInt(data, offset, true);
    }

    public final void writeTo(byte[] data, int offset)
    {
        NumberUtil.writeInt(value, data, offset, true);
    }

    public final int size()
    {
        return 4;
    }

    public final int getValue()
    {
        return value;
    }

    public final void setValue(int value)
    {
        this.value = value;
    }

    public final IntValue copy()
    {
        return new IntValue();
    }
}
