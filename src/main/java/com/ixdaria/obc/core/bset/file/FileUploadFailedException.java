/*
 * ReUploadExpt subclass with a default message "FileUploadFailedExpt" or a caller-supplied one.
 */
package com.ixdaria.obc.core.bset.file;

public final class FileUploadFailedException extends ReUploadExpt
{
    public FileUploadFailedException()
    {
        this( "FileUploadFailedExpt" );
    }

    public FileUploadFailedException( String message )
    {
        super( message );
    }
}
