/*
 * A QuotaException whose message is always its class name, InterruptedExpt.
 */
package com.ixdaria.obc.core.bset.file;

public final class InterruptedExpt
        extends QuotaException
{
    public InterruptedExpt()
    {
        this("InterruptedExpt");
    }

    private InterruptedExpt(String s)
    {
        super(s);
    }
}
