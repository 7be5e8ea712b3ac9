/*
 * Thrown by FileHeader.readHeader when the main header file starts with the 5B id.
 */
package com.alrero.backup;

public final class FileHeader5BException
    extends FileHeaderException
{
    public FileHeader5BException()
    {
        super("Unspecified [FileHeader.Expt]");
    }

    public FileHeader5BException(String errMessage)
    {
        super(errMessage);
    }
}
