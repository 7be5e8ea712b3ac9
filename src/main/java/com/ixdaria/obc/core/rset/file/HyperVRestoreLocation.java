/*
 * Component file map that also carries a host name, which starts as an empty string rather than
 * null.
 */
package com.ixdaria.obc.core.rset.file;

public final class HyperVRestoreLocation extends ComponentFileMap
{
    private String hostName = "";

    public final void setHostName(String s) {
        this.hostName = s;
    }

    public final String getHostName() {
        return this.hostName;
    }
}
