package com.ixdaria.obc.core.bset.file;

/**
 * There is a lack of free space on the backup server.
 */
public final class QuotaExceededExpt extends QuotaException
{
    /**
     * The message is always the class name, since the string constructor is private.
     */
    public QuotaExceededExpt()
    {
        this("QuotaExceededExpt");
    }

    private QuotaExceededExpt(String s)
    {
        super(s);
    }
}
