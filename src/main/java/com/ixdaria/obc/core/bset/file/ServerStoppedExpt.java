/*
 * A QuotaException whose message is always its class name, ServerStoppedExpt.
 */
package com.ixdaria.obc.core.bset.file;

public final class ServerStoppedExpt
        extends QuotaException
{
    public ServerStoppedExpt()
    {
        this("ServerStoppedExpt");
    }

    private ServerStoppedExpt(String s)
    {
        super(s);
    }
}
