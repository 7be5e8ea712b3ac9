/*
 * ReUploadExpt subclass whose only public constructor sets the fixed message
 * "ChecksumIncorrectExpt".
 */
package com.ixdaria.obc.core.bset.file;

public final class ChecksumIncorrectException extends ReUploadExpt
{
    public ChecksumIncorrectException()
    {
        this( "ChecksumIncorrectExpt" );
    }

    private ChecksumIncorrectException( String s )
    {
        super( s );
    }
}
