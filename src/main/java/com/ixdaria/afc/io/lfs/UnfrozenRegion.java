package com.ixdaria.afc.io.lfs;

/**
 * A region still read straight from the original file at its own position.
 */
final class UnfrozenRegion extends Region
{
    /**
     *
     * @param fs FrozenInputStream
     * @param origIdx long
     * @param size long
     */
    UnfrozenRegion(FrozenInputStream fs, long origIdx, long size)
    {
        super(fs, origIdx, size);
    }

    /**
     * @see Region.describe()
     * @return String
     */
    final String describe()
    {
        String s = "";

        s += "NF" +
             "\tfrom:" + from +
             "\ttill:" + till + "\t";

        return s;
    }
}
