/*
 * Holds the database connection settings the backups use (host, port, database name, user and
 * password), each read and written only through its getter and setter. There are no defaults or
 * checks, so every field, the Integer port included, stays null until it is set.
 */
package com.alsalor.core.config;

/**
 * Database connection data used by the backups, file "database".
 */
public class DataBaseConfig {

    private String host;
    private Integer port;
    private String name;
    private String user;
    private String pass;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }
}
