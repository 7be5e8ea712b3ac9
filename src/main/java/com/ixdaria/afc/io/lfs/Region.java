package com.ixdaria.afc.io.lfs;

/**
 * A span of the original file, from..till inclusive.
 */
abstract class Region
{
    // from/till are always referring to the OriginalFile
    long from;
    long till;

    /**
     *
     * @param fs FrozenInputStream
     * @param from long
     * @param size long
     */
    Region(FrozenInputStream fs, long from, long size)
    {
        this.from = from;
        // Inclusive end; e.g. from 10 and size 5 give till 14.
        till = from + size - 1;
    }

    abstract String describe();
}
