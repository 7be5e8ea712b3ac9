/*
 * Holds a byte count and a byte array and converts them to and from the text "cb: <count> lpb:
 * <Base64>".
 */
package com.ixdaria.afc.microsoft;

import com.alrero.backup.LineCommandUtil;

public class PT_BINARY
{
    private int cbSize;
    private byte[] lpbData;
    
    /**
     * A null array becomes an empty one. cb is stored as given and is not checked against the
     * array length.
     */
    public PT_BINARY(int cb, byte[] lpbData)
    {
        this.cbSize = cb;
        if (lpbData != null) this.lpbData = lpbData;
        else this.lpbData = new byte[0];
    }

    public PT_BINARY(String value)
    {
        // An empty string gives count 0 and null data, which toString turns back into "".
        if ("".equals(value))
        {
            this.cbSize = 0;
            this.lpbData = null;
        }
        else
        {
            int pos = value.indexOf(" lpb: ");
            // Index 4 skips "cb: " and pos+6 skips " lpb: ". Without " lpb: ", pos is -1 and
            // substring throws StringIndexOutOfBoundsException; the count comes from the text, not
            // from the decoded length.
            int cb = Integer.parseInt(value.substring(4, pos));
            String base64 = value.substring(pos+6);
            lpbData = LineCommandUtil.decodeBase64(base64);
            this.cbSize = cb;
        }
    }

    public int getCB()
    {
        return this.cbSize;
    }

    public byte[] getLPB()
    {
        return this.lpbData;
    }
    
    public String getBase64LPB()
    {
        return LineCommandUtil.encodeBase64(this.lpbData);
    }

    @Override
    public String toString()
    {
        if (lpbData == null)
            return "";
        else
            return new StringBuilder("cb: ").append(getCB()).append(" lpb: ").append(getBase64LPB()).toString();
    }
}
