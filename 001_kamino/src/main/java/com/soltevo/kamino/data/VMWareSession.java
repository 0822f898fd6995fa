package com.soltevo.kamino.data;

import java.io.Serializable;

/**
 * Simple container for VMWare Service URL and Session ID.  This is most definitely not a proper session
 * object -- just provides an intermediary 
 * 
 */
public class VMWareSession implements Serializable {

    /**
     * The password field is serialized with the rest of the object.
     */
    private static final long serialVersionUID = -4324894789397531123L;

    private String moref;
    private String serviceURL;
    private String host;
    private String sessionID;
    private String username;
    private String password;
    private boolean hostedMode;

    /**
     * Default Constructor
     */
    public VMWareSession() {
    }

    /**
     * Create a simple virtual center session instance.
     * 
     * @param moref      the moref
     * @param serviceURL the URL
     * @param sessionID  the ID
     */
    public VMWareSession(String moref, String serviceURL, String sessionID) {
        this.moref = moref;
        this.serviceURL = serviceURL;
        this.sessionID = sessionID;
        if (serviceURL != null) {
            // If "://" is absent, indexOf returns -1, so the cut starts at index 2 and drops the
            // first two characters.
            this.host = serviceURL.substring(serviceURL.indexOf("://") + "://".length());
            // A colon is checked before a slash, so a port is cut off before any path is
            // considered.
            if (host.contains(":")) {
                this.host = this.host.substring(0, host.indexOf(":"));
            } else if (host.contains("/")) {
                this.host = this.host.substring(0, host.indexOf("/"));
            }
        }
    }

    /**
     * Setter
     * @param moref
     */
    public void setMoref(String moref) {
        this.moref = moref;
    }

    /**
     * Getter
     * @return moref
     */
    public String getMoref() {
        return moref;
    }

    /**
     * Getter
     * @return sessionID
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * Getter
     * @return serviceURL
     */
    public String getServiceURL() {
        // Builds the URL lazily from host and caches it in the field when none was given.
        if (this.serviceURL == null && host != null) {
            this.serviceURL = "https://" + host + "/sdk";
        }
        return serviceURL;
    }

    /**
     * Setter
     * @param username the username to set
     */
    public void setVCUser(String username) {
        this.username = username;
    }

    /**
     * Getter
     * @return the username
     */
    public String getVCUser() {
        return username;
    }

    /**
     * Setter
     * @param password the password to set
     */
    public void setVCPass(String password) {
        this.password = password;
    }

    /**
     * Getter
     * @return the password
     */
    public String getVCPass() {
        return password;
    }

    /**
     * Setter
     * @param hostedMode the hostedMode to set
     */
    public void setHostedMode(boolean hostedMode) {
        this.hostedMode = hostedMode;
    }

    /**
     * true if hosted mode.
     * @return the hostedMode
     */
    public boolean isHostedMode() {
        return hostedMode;
    }

    /**
     * Getter
     * @return host
     */
    public String getHost() {
        return host;
    }

    /**
     * Setter
     * @param host the host to set
     */
    public void setHost(String host) {
        // Does not update an existing serviceURL, so the two can disagree.
        this.host = host;
    }

}
