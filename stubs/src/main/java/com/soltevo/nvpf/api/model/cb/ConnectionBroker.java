// Stand-in for the hosting framework's API model bean: called members only.
package com.soltevo.nvpf.api.model.cb;

import java.io.Serializable;

public class ConnectionBroker implements Serializable {
    private static final long serialVersionUID = 1L;

    private String connectionBrokerType;
    private String host;
    private String domain;
    private String username;
    private String password;
    private String connectionName;

    public String getConnectionBrokerType() {
        return connectionBrokerType;
    }

    public void setConnectionBrokerType(String connectionBrokerType) {
        this.connectionBrokerType = connectionBrokerType;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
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

    public String getConnectionName() {
        return connectionName;
    }

    public void setConnectionName(String connectionName) {
        this.connectionName = connectionName;
    }
}
