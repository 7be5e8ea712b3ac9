package com.ixdaria.obc.core.bset.file;

/**
 * Default exception
 */
public final class DefaultExpt extends QuotaException
{
    /**
     * The message is the class name, as for the other quota exceptions.
     */
    public DefaultExpt()
    {
        super("DefaultExpt");
    }
}
