/*
 * QuotaException subclass whose only public constructor sets the fixed message
 * "GroupQuotaExceededExpt".
 */
package com.ixdaria.obc.core.bset.file;

public final class GroupQuotaExceededException extends QuotaException
{
    public GroupQuotaExceededException()
    {
        this( "GroupQuotaExceededExpt" );
    }

    private GroupQuotaExceededException( String s )
    {
        super( s );
    }
}
