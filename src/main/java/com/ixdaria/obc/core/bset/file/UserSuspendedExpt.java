/*
 * A QuotaException whose message is always its class name, UserSuspendedExpt.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * User is suspended.
 */
public final class UserSuspendedExpt
        extends QuotaException
{
    public UserSuspendedExpt()
    {
        this("UserSuspendedExpt");
    }

    private UserSuspendedExpt(String s)
    {
        super(s);
    }
}
