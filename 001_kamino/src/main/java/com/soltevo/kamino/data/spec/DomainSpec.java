package com.soltevo.kamino.data.spec;

import java.io.Serializable;

/**
 * The Windows domain a new VM joins on first boot, with the account used to join it.
 */
public class DomainSpec implements Serializable {

    /**
     * There is no equals or hashCode, so instances compare by identity.
     */
    private static final long serialVersionUID = 5527094185732315208L;

    private String name;
    private String username;
    private String password;

    /**
     * All fields stay null until set.
     */
    public DomainSpec() {
    }

    /**
     * Values are stored as given, with no check for null or empty.
     */
    public DomainSpec(String name, String username, String password) {
        this.name = name;
        this.username = username;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        return "DomainSpec [name=" + name + ", username=" + username + "]";
    }
}
