/*
 * A QuotaException whose message is always its class name, UserLockedExpt.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * User is locked.
 */
public final class UserLockedExpt
        extends QuotaException
{
    public UserLockedExpt()
    {
        this("UserLockedExpt");
    }

    private UserLockedExpt(String s)
    {
        super(s);
    }
}
