package com.ixdaria.afc.io.lfs;

/**
 * A region whose bytes are held in a frozen block rather than in the original file.
 */
final class TmpRegion extends Region
{
    FrozenBlock tmpFile;

    /**
     *
     * @param fs FrozenInputStream
     * @param frozenAddr long
     * @param size long
     * @param fb FrozenBlock
     */
    TmpRegion(FrozenInputStream fs, long frozenAddr, long size, FrozenBlock fb)
    {
        super(fs, frozenAddr, size);
        this.tmpFile = fb;
    }

    /**
     * @see Region.describe()
     * @return String
     */
    final String describe()
    {
        String s = "";

        s += "Fz" +
             "\tfrom:" + from +
             "\ttill:" + till + "\t";

        return s;
    }
}
