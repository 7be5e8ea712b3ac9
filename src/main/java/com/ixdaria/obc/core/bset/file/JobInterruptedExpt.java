/*
 * A QuotaException whose message is always its class name, JobInterruptedExpt.
 */
package com.ixdaria.obc.core.bset.file;

public final class JobInterruptedExpt
        extends QuotaException
{
    public JobInterruptedExpt()
    {
        this("JobInterruptedExpt");
    }

    private JobInterruptedExpt(String s)
    {
        super(s);
    }
}
