/*
 * A ReUploadExpt whose message is always its class name, ReUploadBlockExpt.
 */
package com.ixdaria.obc.core.bset.file;

public final class ReUploadBlockExpt
        extends ReUploadExpt
{
    public ReUploadBlockExpt()
    {
        this("ReUploadBlockExpt");
    }

    private ReUploadBlockExpt(String s)
    {
        super(s);
    }
}
