/*
 * Gathers the connection settings of one storage controller in a mutable serializable bean, filled
 * by the four-argument constructor or field by field through setters. The four-argument
 * constructor leaves controllerId and passthroughContext null, port 0 and actuallyOpsMgr false.
 * Equality and hashing cover every field, password included, while toString omits the password.
 */
package com.soltevo.kamino.data.spec;

import java.io.Serializable;
import java.util.Objects;

/**
 * The storage controller a request works on: how to reach it (IP address, port, credentials, SSL),
 * an optional known controller id, the name of a vFiler/vserver to work through
 * (passthroughContext), and whether the address is really an operations manager server.
 * A port of 0 means the protocol's default port.
 */
public class ControllerSpec implements Serializable {

    private static final long serialVersionUID = -6043329467781129958L;

    /**
     * May stay null when the controller's id is not known yet; it takes part in equality, so the
     * same controller with and without an id gives two unequal specs.
     */
    private String controllerId;
    private String ipAddress;
    private int port;
    private String username;
    private String password;
    private boolean ssl;
    private String passthroughContext;
    private boolean actuallyOpsMgr;

    public ControllerSpec() {
    }

    public ControllerSpec(String ipAddress, String username, String password, boolean ssl) {
        this.ipAddress = ipAddress;
        this.username = username;
        this.password = password;
        this.ssl = ssl;
    }

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String controllerId) {
        this.controllerId = controllerId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    /**
     * Changing any field after the spec is put in a hash set or used as a map key changes its
     * hash, so that entry can no longer be found.
     */
    public void setPort(int port) {
        this.port = port;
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

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public String getPassthroughContext() {
        return passthroughContext;
    }

    public void setPassthroughContext(String passthroughContext) {
        this.passthroughContext = passthroughContext;
    }

    public boolean isActuallyOpsMgr() {
        return actuallyOpsMgr;
    }

    public void setActuallyOpsMgr(boolean actuallyOpsMgr) {
        this.actuallyOpsMgr = actuallyOpsMgr;
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the int and booleans and accepts null strings; it hashes the same
        // eight fields that equals compares, so equal specs share a hash.
        return Objects.hash(controllerId, ipAddress, port, username, password, ssl, passthroughContext, actuallyOpsMgr);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ControllerSpec))
            return false;
        ControllerSpec other = (ControllerSpec) obj;
        // Compares the primitive fields first, then the strings with Objects.equals so two nulls
        // match; two specs differing only in password or passthroughContext are unequal.
        return port == other.port && ssl == other.ssl && actuallyOpsMgr == other.actuallyOpsMgr
                && Objects.equals(controllerId, other.controllerId) && Objects.equals(ipAddress, other.ipAddress)
                && Objects.equals(username, other.username) && Objects.equals(password, other.password)
                && Objects.equals(passthroughContext, other.passthroughContext);
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        return "ControllerSpec [controllerId=" + controllerId + ", ipAddress=" + ipAddress + ", port=" + port
                + ", username=" + username + ", ssl=" + ssl + ", passthroughContext=" + passthroughContext
                + ", actuallyOpsMgr=" + actuallyOpsMgr + "]";
    }
}
