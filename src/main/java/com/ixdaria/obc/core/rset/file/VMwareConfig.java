package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.StringUtil;

/**
 * Holds a VMware backup set's host, port, SSH port, user name and password as fixed strings, with
 * copy and equality by field.
 */
public final class VMwareConfig
{
    private String host, port, sshPort, username, password;

    public VMwareConfig(String host, String port, String sshPort, String username, String password)
    {
        this.host = host;
        this.port = port;
        this.sshPort = sshPort;
        this.username = username;
        this.password = password;
    }

    public final String getHost()
    {
        return host;
    }

    public final String getPort()
    {
        return port;
    }

    public final String getSshPort()
    {
        return sshPort;
    }

    public final String getUsername()
    {
        return username;
    }

    public final String getPassword()
    {
        return password;
    }

    /**
     * Gives a new instance with the same five values. It is built by the constructor, so no
     * Cloneable check or CloneNotSupportedException comes into play.
     */
    public final Object clone()
    {
        return new VMwareConfig(host, port, sshPort, username, password);
    }

    /**
     * Equal only when all five fields match by StringUtil.isEqual, SSH port included. The argument
     * is cast to VMwareConfig.
     */
    public final boolean equals(Object o)
    {
        VMwareConfig config = (VMwareConfig) o;
        return StringUtil.isEqual(host, config.host) && StringUtil.isEqual(port, config.port) && StringUtil.isEqual(sshPort, config.sshPort) && StringUtil.isEqual(username, config.username) && StringUtil.isEqual(password, config.password);
    }
}
