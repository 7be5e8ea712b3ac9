/*
 * Ways a backup job can be started, each sent to the server as a one-letter code.
 */
package com.ixdaria.obc.core.bset.rpc;

public enum BackupBlock$BackupJobMode
{
    MANUAL("M"),
    SCHEDULE("S"),
    SERVERINIT("R");

    private String code;

    private BackupBlock$BackupJobMode( String code )
    {
        this.code = code;
    }

    public final String getCode()
    {
        return code;
    }
}
