/*
 * Immutable connection details for one MongoDB database. A null username makes DbUtils connect
 * without credentials; otherwise the user logs in against this same database.
 */
package com.e2e.stingray.installer.base.model;

public class DbConnectionData {
    private final String host;
    private final String database;
    private final String username;
    /**
     * Read only when the username is set.
     */
    private final String password;

    /**
     * The host is "host:port".
     */
    public DbConnectionData(String host, String database, String username, String password) {
        this.host = host;
        this.database = database;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public String getDatabase() {
        return database;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
