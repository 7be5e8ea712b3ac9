/*
 * Pairs a count with a boolean flag. The flag can change later through setFlag while the count is
 * only read, and the flag is false when built with the one-argument constructor.
 */
package com.ixdaria.afc.bfs;

public final class FlaggedCount
{
    private boolean isFlag;
    int count;

    public FlaggedCount(int count)
    {
        this(false, count);
    }

    public FlaggedCount(boolean isFlag, int count)
    {
        this.isFlag = isFlag;
        this.count = count;
    }

    public final boolean isFlag()
    {
        return this.isFlag;
    }

    public final void setFlag(boolean isFlag)
    {
        this.isFlag = isFlag;
    }

    public final int getCount()
    {
        return this.count;
    }
}
