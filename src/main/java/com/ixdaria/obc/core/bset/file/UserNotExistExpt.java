/*
 * A QuotaException whose message is always its class name, UserNotExistExpt.
 */
package com.ixdaria.obc.core.bset.file;

/**
 * User not exist.
 */
public final class UserNotExistExpt
        extends QuotaException
{
    public UserNotExistExpt()
    {
        this("UserNotExistExpt");
    }

    private UserNotExistExpt(String s)
    {
        super(s);
    }
}
