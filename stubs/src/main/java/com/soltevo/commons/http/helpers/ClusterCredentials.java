// Stand-in for the maker's common HTTP helpers library: called members only.
package com.soltevo.commons.http.helpers;

/**
 * User name and password of a storage cluster, used for HTTP basic authentication.
 */
public class ClusterCredentials {

    private final String userName;

    private final String password;

    public ClusterCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
