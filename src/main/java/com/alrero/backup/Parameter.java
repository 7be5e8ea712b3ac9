/*
 * Represents one named value as name and value byte slices, each an array with an offset and a
 * length, and converts it to and from the marker-delimited layout in the class comment. Strings
 * are stored as UTF-8, and a null name or value becomes NULL_BYTES. When no copy is asked for, a
 * slice shares the caller's array, so later changes to that array show through. parse decodes from
 * a byte array and read from a stream, both copying the bytes out; toBytes, encodeInto and writeTo
 * produce the same layout, and writeWithValues writes it straight from a name and several value
 * arrays.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.NumberUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * A named parameter, encoded as: 0x50, 4-byte name length, name, 4-byte value length, value, 0x50.
 */
public final class Parameter
    implements DataBlock
{

    /**
     * Bytes of the string null in the platform charset, stored whenever a name or value is null or
     * its slice bounds are invalid; a single array shared by all instances.
     */
    public static final byte[] NULL_BYTES = "null".getBytes();

    /**
     * name holds nameLength bytes starting at nameOffset; the array may be longer than the slice
     * or shared with a caller.
     */
    private byte[] name;
    private int nameOffset;
    private int nameLength;
    /**
     * value holds valueLength bytes starting at valueOffset, under the same sharing rule as name.
     */
    private byte[] value;
    private int valueOffset;
    private int valueLength;

    /**
     * The value string is freshly encoded, so it is stored without a second copy; the default
     * charset is used only if UTF8 is unsupported.
     */
    public Parameter(String lName, String lValue)
    {
        setName(lName);
        if (lValue == null)
        {
            setValueBytes(NULL_BYTES, 0, NULL_BYTES.length, false);
            return;
        }
        byte[] bytes;
        try
        {
            bytes = lValue.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = lValue.getBytes();
        }
        setValueBytes(bytes, 0, bytes.length, false);
    }

    /**
     * The value array is always copied, so the caller may reuse it afterwards.
     */
    public Parameter(String lName, byte[] lValue)
    {
        setName(lName);
        setValue(lValue);
    }

    /**
     * With copy false, the caller's array and offset are kept. An out-of-range offset or a
     * negative length stores NULL_BYTES, and a length running past the end is clipped, so offset 4
     * and length 20 on a 10-byte array give a 6-byte value.
     */
    public Parameter(String lName, byte[] lValue, int lValueOffset, int lValueLength, boolean copy)
    {
        setName(lName);
        setValueBytes(lValue, lValueOffset, lValueLength, copy);
    }

    /**
     * Takes both arrays whole and never copies, whatever copy says; parse and read pass arrays
     * they have just filled.
     */
    private Parameter(byte[] lName, byte[] lValue, boolean copy)
    {
        name = lName;
        nameLength = name.length;
        nameOffset = 0;
        value = lValue;
        valueLength = value.length;
        valueOffset = 0;
    }

    /**
     * Two marker bytes, two 4-byte lengths, the name and the value, so a 2-byte name and a 3-byte
     * value take 15 bytes.
     */
    public final int getLength()
    {
        return 1 + 4 + nameLength + 4 + valueLength + 1;
    }

    private void setName(String lName)
    {
        if (lName == null)
        {
            setNameBytes(NULL_BYTES, 0, NULL_BYTES.length, false);
            return;
        }
        byte[] bytes;
        try
        {
            bytes = lName.getBytes("UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            bytes = lName.getBytes();
        }
        setNameBytes(bytes, 0, bytes.length, false);
    }

    // The offset argument is not used; the name always starts at index 0.
    private void setNameBytes(byte[] byArray, int lLen, int nLen, boolean bool)
    {
        // A null array or a negative length stores NULL_BYTES, and a length beyond the array is
        // clipped to the array length; bool true copies the bytes.
        if ((byArray != null) && (0 + 0 <= byArray.length) && (nLen + 0 >= 0))
        {
            int n = byArray.length - 0;
            nameLength = ((nLen + 0 > n) ? n : nLen);
            if (bool)
            {
                name = new byte[nameLength];
                nameOffset = 0;
                System.arraycopy(byArray, 0, name, nameOffset, nameLength);
            }
            else
            {
                name = byArray;
                nameOffset = 0;
            }
        }
        else
        {
            name = NULL_BYTES;
            nameOffset = 0;
            nameLength = NULL_BYTES.length;
        }
    }

    /**
     * Decodes the name slice as UTF-8, so a name set from a String comes back unchanged.
     */
    public final String getName()
    {
        try
        {
            return new String(name, nameOffset, nameLength, "UTF8");
        }
        catch (UnsupportedEncodingException e)
        {
            return new String(name, nameOffset, nameLength);
        }
    }

    /**
     * A null array becomes NULL_BYTES, and the bytes are always copied.
     */
    public final void setValue(byte[] byArray)
    {
        if (byArray == null)
        {
            byArray = NULL_BYTES;
        }
        setValueBytes(byArray, 0, byArray.length, true);
    }

    private void setValueBytes(byte[] byArray, int lValueOffset, int lValueLength, boolean bool)
    {
        if ((byArray != null) && (lValueOffset <= byArray.length) && (lValueOffset >= 0) && (lValueLength >= 0))
        {
            int n = byArray.length - lValueOffset;
            valueLength = ((lValueLength > n) ? n : lValueLength);
            if (bool)
            {
                value = new byte[valueLength];
                valueOffset = 0;
                System.arraycopy(byArray, lValueOffset, value, valueOffset, valueLength);
            }
            else
            {
                value = byArray;
                valueOffset = lValueOffset;
            }
        }
        else
        {
            value = NULL_BYTES;
            valueOffset = 0;
            valueLength = NULL_BYTES.length;
        }
    }

    /**
     * Returns the backing array itself when the slice covers all of it, and a copy of the slice
     * otherwise, so callers may share storage with this Parameter.
     */
    public final byte[] getBytes2()
    {
        if (value == null)
        {
            return NULL_BYTES;
        }
        if ((valueOffset == 0) && (value.length == valueLength))
        {
            return value;
        }
        byte[] bytes = new byte[valueLength];
        System.arraycopy(value, valueOffset, bytes, 0, valueLength);
        return bytes;
    }

    /**
     * Builds the class-comment layout in a new array of getLength() bytes; lIndex advances by 4
     * for each length, matching the 4-byte fields that parse reads.
     */
    public final byte[] toBytes()
    {
        byte[] bytes = new byte[getLength()];
        int lIndex = 0;

        bytes[lIndex] = 0x50;
        lIndex++;

        byte[] bytes2 = NumberUtil.intToBytes(nameLength);
        System.arraycopy(bytes2, 0, bytes, lIndex, bytes2.length);
        lIndex += 4;

        System.arraycopy(name, nameOffset, bytes, lIndex, nameLength);
        lIndex += nameLength;

        bytes2 = NumberUtil.intToBytes(valueLength);
        System.arraycopy(bytes2, 0, bytes, lIndex, bytes2.length);
        lIndex += 4;

        System.arraycopy(value, valueOffset, bytes, lIndex, valueLength);
        lIndex += valueLength;

        bytes[lIndex] = 0x50;

        return bytes;
    }

    /**
     * Decodes one parameter at lOffset, checking each field against the array end before copying
     * it. It throws DataException on a missing marker, a negative length or short data. Lengths
     * are added as long, so a huge length from corrupt data cannot overflow into a passing check.
     * Example: at offset 0 with a name length of 2 and a value length of 3, the end marker sits at
     * index 14, so the array needs at least 15 bytes.
     */
    public static DataBlock parse(byte[] byArray, int lOffset)
        throws DataException
    {
        if (byArray.length <= lOffset)
        {
            throw new DataException("[error] [ParameterList40.parse]: Start offset > data length");
        }
        if (byArray[lOffset] != 0x50)
        {
            throw new DataException("[error] [ParameterList40.parse]: Begin parameter ID is missing");
        }
        int lLength;
        byte[] buf = new byte[4];
        if (byArray.length <= (lOffset + 0 + 1 + 4))
        {
            throw new DataException("[error] [ParameterList40.parse]: Parameter name length field is larger than data size");
        }
        System.arraycopy(byArray, lOffset + 0 + 1, buf, 0, 4);
        lLength = NumberUtil.readInt(buf);
        if ((lLength < 0) || (byArray.length <= ((long) lOffset + 0 + 1 + 4 + lLength)))
        {
            throw new DataException("[error] [ParameterList40.parse]: Parameter name content field is larger than data size");
        }
        byte[] bytes = new byte[lLength];
        System.arraycopy(byArray, lOffset + 0 + 1 + 4, bytes, 0, lLength);
        if (byArray.length <= (lOffset + 0 + 1 + 4 + lLength + 4))
        {
            throw new DataException("[error] [ParameterList40.parse]: Parameter value length field is larger than data size");
        }
        System.arraycopy(byArray, lOffset + 0 + 1 + 4 + lLength, buf, 0, 4);
        int lValueLength = NumberUtil.readInt(buf);
        if ((lValueLength < 0) || (byArray.length <= ((long) lOffset + 0 + 1 + 4 + lLength + 4 + lValueLength)))
        {
            throw new DataException("[error] [ParameterList40.parse]: Parameter value content field is larger than data size");
        }
        byte[] bytes2 = new byte[lValueLength];
        System.arraycopy(byArray, lOffset + 0 + 1 + 4 + lLength + 4, bytes2, 0, lValueLength);
        if (byArray[lOffset + 0 + 1 + 4 + lLength + 4 + lValueLength] != 0x50)
        {
            throw new DataException("[error] [ParameterList40.parse]: End parameter ID is missing");
        }

        // Name and value were copied into new arrays, so the caller's buffer can be reused
        // afterwards.
        Parameter parameter = new Parameter(bytes, bytes2, false);

        return parameter;
    }

    /**
     * Stream form of toBytes; returns the number of bytes written, which equals getLength().
     */
    public final int writeTo(OutputStream aOutputStream)
        throws IOException
    {
        int i = 0;

        aOutputStream.write((byte) 0x50);

        aOutputStream.write(NumberUtil.intToBytes(nameLength));
        aOutputStream.write(name, nameOffset, nameLength);

        aOutputStream.write(NumberUtil.intToBytes(valueLength));
        aOutputStream.write(value, valueOffset, valueLength);

        aOutputStream.write((byte) 0x50);

        i = 1 + 4 + nameLength + 4 + valueLength + 1;

        return i;
    }

    /**
     * Writes one parameter whose value is all the arrays in values joined in iteration order,
     * without joining them in memory. The collection is walked twice, first to total the value
     * length for the header, so it must hold only byte[] and yield the same arrays both times.
     * Example: name ID with arrays of 3 and 5 bytes writes a value length of 8 and returns
     * 1+4+2+4+8+1 = 20.
     */
    public static int writeWithValues(OutputStream out, String name, Collection values)
        throws IOException
    {
        int nameLength = 0;

        out.write((byte) 0x50);
        byte[] nameBytes = name.getBytes("UTF8");
        nameLength = nameBytes.length;
        out.write(NumberUtil.intToBytes(nameLength));
        out.write(nameBytes);

        int nbytes2 = 0;
        for (Iterator i = values.iterator(); i.hasNext(); )
        {
            byte[] byArray = (byte[]) i.next();
            nbytes2 += byArray.length;
        }

        out.write(NumberUtil.intToBytes(nbytes2));
        for (Iterator i = values.iterator(); i.hasNext(); )
        {
            byte[] byArray = (byte[]) i.next();
            out.write(byArray);
        }

        out.write((byte) 0x50);

        return 1 + 4 + nameLength + 4 + nbytes2 + 1;
    }

    /**
     * Writes only the value bytes, with no markers or lengths, and returns their count.
     */
    public final int writeValue(OutputStream aOutputStream)
        throws IOException
    {
        int i = 0;

        aOutputStream.write(value, valueOffset, valueLength);
        i = valueLength;

        return i;
    }

    /**
     * b must have getLength() bytes free from lOffset, or arraycopy or the last store throws; the
     * return value is that size, so callers can step to the next entry.
     */
    public final int encodeInto(byte[] b, int lOffset)
    {
        int lOffset1 = 0;

        b[lOffset + 0] = (byte) 0x50;

        lOffset1 = lOffset;
        lOffset1 += 1;
        byte[] bytes = NumberUtil.intToBytes(nameLength);
        System.arraycopy(bytes, 0, b, lOffset1, 4);
        lOffset1 += 4;
        System.arraycopy(name, nameOffset, b, lOffset1, nameLength);
        lOffset1 += nameLength;
        bytes = NumberUtil.intToBytes(valueLength);
        System.arraycopy(bytes, 0, b, lOffset1, 4);
        lOffset1 += 4;
        System.arraycopy(value, valueOffset, b, lOffset1, valueLength);
        lOffset1 += valueLength;
        b[lOffset1] = (byte) 0x50;

        return 1 + 4 + nameLength + 4 + valueLength + 1;
    }

    /**
     * After the start marker, reads both lengths and their bytes. End of stream inside a
     * parameter, a negative length or a missing end marker throws DataException.
     */
    public static Parameter read(InputStream aInputStream)
        throws IOException
    {
        int lRead;
        lRead = aInputStream.read();
        // End of stream and a 0xFF padding byte both end the parameter list
        byte b = (byte) lRead;
        if (b == -1) { return null; }
        if (b != 0x50)
        {
            throw new DataException("[error] [ParameterList40.parse]: Begin parameter ID is missing");
        }
        byte[] buf = new byte[4];
        readFully(aInputStream, buf);
        int nameLength = NumberUtil.readInt(buf);
        byte[] name = readBytes(aInputStream, nameLength);
        readFully(aInputStream, buf);
        int valueLength = NumberUtil.readInt(buf);
        byte[] value = readBytes(aInputStream, valueLength);
        // End of stream gives -1 here, which fails the marker check and throws.
        lRead = aInputStream.read();
        b = (byte) lRead;
        if (b != 0x50)
        {
            throw new DataException("[error] [ParameterList40.parse]: End parameter ID is missing");
        }

        return new Parameter(name, value, false);
    }

    /**
     * Up to 8192 bytes are read straight into one exact-size array. Longer values are gathered
     * chunk by chunk, so memory grows only as data arrives, and a bogus huge length fails at end
     * of stream instead of being allocated first. A zero length returns an empty array.
     */
    private static byte[] readBytes(InputStream input, int length)
        throws IOException
    {
        if (length < 0)
        {
            throw new DataException("Block Corruption");
        }
        byte[] chunk = new byte[Math.min(length, 8192)];
        if (chunk.length == length)
        {
            readFully(input, chunk);
            return chunk;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while (remaining > 0)
        {
            int readCnt = input.read(chunk, 0, Math.min(chunk.length, remaining));
            if (readCnt == -1)
            {
                throw new DataException("Block Corruption");
            }
            out.write(chunk, 0, readCnt);
            remaining -= readCnt;
        }
        return out.toByteArray();
    }

    /**
     * Loops because read may return fewer bytes than asked; end of stream before the buffer fills
     * throws DataException.
     */
    private static void readFully(InputStream input, byte[] buffer)
        throws IOException
    {
        int readCnt;
        int offset = 0;
        do
        {
            readCnt = input.read(buffer, offset, buffer.length - offset);
            if (readCnt == -1)
            {
                throw new DataException("Block Corruption");
            }
            offset += readCnt;
        }
        while (offset != buffer.length);
    }

    /**
     * Two Parameters are equal when their decoded names match and their value slices hold the same
     * bytes; offsets and array sharing do not matter.
     */
    @Override
    public final boolean equals(Object object)
    {
        if (object == null)
        {
            return false;
        }
        if (!(object instanceof Parameter))
        {
            return false;
        }
        Parameter p = (Parameter) object;
        if ((p.getName() == null) || (!p.getName().equals(getName())))
        {
            return false;
        }
        if (!(Arrays.equals(p.getBytes2(), getBytes2())))
        {
            return false;
        }
        return true;
    }
}
