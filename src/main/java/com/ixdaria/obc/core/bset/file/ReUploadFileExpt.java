/*
 * A ReUploadExpt whose default message is its class name; the second constructor accepts any
 * message.
 */
package com.ixdaria.obc.core.bset.file;

public final class ReUploadFileExpt
        extends ReUploadExpt
{
    public ReUploadFileExpt()
    {
        this("ReUploadFileExpt");
    }

    public ReUploadFileExpt(String s)
    {
        super(s);
    }
}
