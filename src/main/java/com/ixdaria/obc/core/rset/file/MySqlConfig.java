/*
 * Holds the MySQL connection settings of a backup set (host, port, user, password and mysqldump
 * path) as fixed strings, with copy and equality by field.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.StringUtil;

public final class MySqlConfig
{
    private String host, port, username, password, mysqldumpPath;

    public MySqlConfig(String host, String port, String username, String password, String mysqldumpPath)
    {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.mysqldumpPath = mysqldumpPath;
    }

    public final String getHost()
    {
        return host;
    }

    public final String getPort()
    {
        return port;
    }

    public final String getUsername()
    {
        return username;
    }

    public final String getPassword()
    {
        return password;
    }

    public final String getMysqldumpPath()
    {
        return mysqldumpPath;
    }

    /**
     * Builds a new instance with the same field values. It does not call Object.clone, so no
     * Cloneable check takes place.
     */
    public final Object clone()
    {
        return new MySqlConfig(host, port, username, password, mysqldumpPath);
    }

    /**
     * Two configs are equal only when all five fields match by StringUtil.isEqual. The argument is
     * cast straight to MySqlConfig.
     */
    public final boolean equals(Object o)
    {
        MySqlConfig config = (MySqlConfig) o;
        return StringUtil.isEqual(host, config.host) && StringUtil.isEqual(port, config.port) && StringUtil.isEqual(username, config.username) && StringUtil.isEqual(password, config.password) && StringUtil.isEqual(mysqldumpPath, config.mysqldumpPath);
    }
}
