/*
 * Holds an Oracle backup set's login, password, SID, host and port as fixed strings, with copy and
 * equality by field.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.StringUtil;

public final class OracleConfig
{
    private String loginId, password, sid, host, port;

    public OracleConfig(String loginId, String password, String sid, String host, String port)
    {
        this.loginId = loginId;
        this.password = password;
        this.sid = sid;
        this.host = host;
        this.port = port;
    }

    public final String getLoginId()
    {
        return loginId;
    }

    public final String getPassword()
    {
        return password;
    }

    public final String getSid()
    {
        return sid;
    }

    public final String getHost()
    {
        return host;
    }

    public final String getPort()
    {
        return port;
    }

    /**
     * Gives a new instance with the same values, built by the constructor rather than
     * Object.clone.
     */
    public final Object clone()
    {
        return new OracleConfig(loginId, password, sid, host, port);
    }

    /**
     * Equal only when login, password, SID, host and port all match by StringUtil.isEqual. The
     * argument is cast to OracleConfig without a type check.
     */
    public final boolean equals(Object o)
    {
        OracleConfig config = (OracleConfig) o;
        return StringUtil.isEqual(loginId, config.loginId) && StringUtil.isEqual(password, config.password) && StringUtil.isEqual(sid, config.sid) && StringUtil.isEqual(host, config.host) && StringUtil.isEqual(port, config.port);
    }
}
