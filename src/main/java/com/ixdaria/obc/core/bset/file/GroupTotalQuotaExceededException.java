/*
 * QuotaException subclass whose only public constructor sets the fixed message
 * "GroupTotalQuotaExceededExpt".
 */
package com.ixdaria.obc.core.bset.file;

public final class GroupTotalQuotaExceededException extends QuotaException
{
    public GroupTotalQuotaExceededException()
    {
        this( "GroupTotalQuotaExceededExpt" );
    }

    private GroupTotalQuotaExceededException( String s )
    {
        super( s );
    }
}
