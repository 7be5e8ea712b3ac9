/*
 * A QuotaException whose no-argument form uses its class name as the message; the public
 * two-argument form also carries a cause.
 */
package com.ixdaria.obc.core.bset.file;

public final class UnexpectedExpt
        extends QuotaException
{
    public UnexpectedExpt()
    {
        this("UnexpectedExpt");
    }

    private UnexpectedExpt(String s)
    {
        super(s);
    }

    public UnexpectedExpt(String s, Throwable throwable)
    {
        super(s, throwable);
    }
}
