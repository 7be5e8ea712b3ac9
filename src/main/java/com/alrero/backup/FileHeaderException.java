/*
 * Thrown by FileHeader when a header block's id is missing or not recognised.
 */
package com.alrero.backup;

public class FileHeaderException
    extends DataException
{
    public FileHeaderException()
    {
        super("Unspecified [FileHeader.Expt]");
    }

    public FileHeaderException(String errMessage)
    {
        super(errMessage);
    }
}
