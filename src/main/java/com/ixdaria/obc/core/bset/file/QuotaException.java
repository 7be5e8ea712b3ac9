/*
 * Checked base for quota failures, extending FileException with no added behaviour.
 */
package com.ixdaria.obc.core.bset.file;

public class QuotaException extends FileException
{
    public QuotaException( String message, Throwable throwable )
    {
        super( message, throwable );
    }

    public QuotaException( String message )
    {
        super( message );
    }
}
