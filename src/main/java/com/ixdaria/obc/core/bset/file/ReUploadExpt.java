/*
 * A FileException taking a message, or a message and a cause; ReUploadBlockExpt and
 * ReUploadFileExpt extend it.
 */
package com.ixdaria.obc.core.bset.file;

public class ReUploadExpt
        extends FileException
{
    public ReUploadExpt(String s)
    {
        super(s);
    }

    public ReUploadExpt(String s, Throwable throwable)
    {
        super(s, throwable);
    }
}
