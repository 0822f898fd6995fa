/*
 * Holds the settings for one connection broker: its type, host, domain, login and connection name.
 * Equality and hashing each pick one identifying field by type: host for all five VMWARE_VIEW
 * versions, domain for XEN_DESKTOP_4_0 and connection name for XEN_DESKTOP_5_0. Two brokers of
 * different VMWARE_VIEW versions on the same host therefore count as the same broker. toString
 * lists only the fields that are set and masks the password.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

public class ConnectionBroker implements Serializable {
    private static final long serialVersionUID = -631841494608268102L;

    private ConnectionBrokerType type;

    private String host;
    private String domain;

    private String username;
    private String password;
    
    private String connectionName;

    public ConnectionBrokerType getType() {
        return type;
    }

    public void setType(ConnectionBrokerType type) {
        this.type = type;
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
    
    @Override
    public int hashCode() {
        int result = 17;
        // Switching on a null type throws NullPointerException, so type must be set before
        // hashing; NONE falls to default and hashes to 17.
        switch (type) {
            case VMWARE_VIEW_4_5:
            case VMWARE_VIEW_4_6:
            case VMWARE_VIEW_5_0:
            case VMWARE_VIEW_5_1:
            case VMWARE_VIEW_5_2:
                // All VMWARE_VIEW versions share this branch so that brokers which equals treats
                // as equal across versions also get the same hash; a null host leaves 17.
                result += 23 * (host != null ? host.hashCode() : 0);
                break;
            case XEN_DESKTOP_4_0:
                result += 23 * (domain != null ? domain.hashCode() : 0);
                break;
            case XEN_DESKTOP_5_0:
                result += 23 * (connectionName != null ? connectionName.hashCode() : 0);
                break;
            default:
                break;
        }

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean eq = false;

        if (obj instanceof ConnectionBroker) {
            ConnectionBroker o = (ConnectionBroker) obj;

            switch (type) {
                case VMWARE_VIEW_4_5:
                case VMWARE_VIEW_4_6:
                case VMWARE_VIEW_5_0:
                case VMWARE_VIEW_5_1:
                case VMWARE_VIEW_5_2:
                    // Any VMWARE_VIEW version on the other side is accepted, so a 4.5 broker
                    // equals a 5.2 broker with the same host.
                    eq = ConnectionBrokerType.VMWARE_VIEW_4_5.equals(o.getType())
                            || ConnectionBrokerType.VMWARE_VIEW_4_6.equals(o.getType())
                            || ConnectionBrokerType.VMWARE_VIEW_5_0.equals(o.getType())
                            || ConnectionBrokerType.VMWARE_VIEW_5_1.equals(o.getType())
                            || ConnectionBrokerType.VMWARE_VIEW_5_2.equals(o.getType());
                    // A null host on this side makes the result false whatever the other broker
                    // holds.
                    eq = eq && host != null && host.equals(o.getHost());
                    break;
                case XEN_DESKTOP_4_0:
                    eq = ConnectionBrokerType.XEN_DESKTOP_4_0.equals(o.getType());
                    eq = eq && domain != null && domain.equals(o.getDomain());
                    break;
                case XEN_DESKTOP_5_0:
                    eq = ConnectionBrokerType.XEN_DESKTOP_5_0.equals(o.getType());
                    eq = eq && connectionName != null && connectionName.equals(o.getConnectionName());
                    break;
                // For NONE the result stays false for every argument, and a null type throws
                // before this switch can choose a case.
                default:
                    break;
            }
        }

        return eq;
    }

    @Override
    public String toString() {
        // The password text never appears; only a fixed mask shows that one is set.
        return "ConnectionBroker [" + (type != null ? "type=" + type + ", " : "")
                + (connectionName != null ? "connectionName=" + connectionName + ", " : "")
                + (domain != null ? "domain=" + domain + ", " : "") + (host != null ? "host=" + host + ", " : "")
                + (username != null ? "username=" + username + ", " : "")
                + (password != null ? "password=********, " : "") + "]";
    }

}
