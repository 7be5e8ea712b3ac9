/*
 * Holds database connection settings for a restore: host, port, user, password and database name.
 * Every field starts as an empty string, so the getters return non-null values until something
 * sets null.
 */
package com.ixdaria.obc.core.rset.file;

public final class MySqlRestoreLocation extends RestoreLocation
{
    private String host;
    private String port;
    private String user;
    private String password;
    private String database;

    public MySqlRestoreLocation()
    {
        this.user = "";
        this.password = "";
        this.database = "";
        this.host = "";
        this.port = "";
    }

    /**
     * Replaces all five settings in one call. This is the only way to change the database name,
     * because it has no separate setter.
     */
    public final void configure(String host, String port, String user, String password, String database) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.database = database;
    }

    public final String getUser() {
        return this.user;
    }

    public final void setUser(String user) {
        this.user = user;
    }

    public final String getPassword() {
        return this.password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final String getHost() {
        return this.host;
    }

    public final void setHost(String host) {
        this.host = host;
    }

    public final String getPort() {
        return this.port;
    }

    public final void setPort(String port) {
        this.port = port;
    }

    public final String getDatabase() {
        return this.database;
    }
}
