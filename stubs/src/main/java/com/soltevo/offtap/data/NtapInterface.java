// Stand-in for the controller library's network interface bean: called members only.
package com.soltevo.offtap.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/** One network interface (LIF) of a controller. */
public class NtapInterface implements Serializable {
    private static final long serialVersionUID = 1L;

    private String interfaceName;
    private String ipAddress;
    private String network;
    private String addressFamily;
    private String role;
    private String homeNodeName;
    private Boolean up;
    private Set<String> protocols = new HashSet<String>();

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    /** Same as the interface name. */
    public String getName() {
        return interfaceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    /** Network address (address masked with the netmask), in the address's own notation. */
    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    /** "ipv4" or "ipv6". */
    public String getAddressFamily() {
        return addressFamily;
    }

    public void setAddressFamily(String addressFamily) {
        this.addressFamily = addressFamily;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getHomeNodeName() {
        return homeNodeName;
    }

    public void setHomeNodeName(String homeNodeName) {
        this.homeNodeName = homeNodeName;
    }

    /** Null when the controller did not say. */
    public Boolean isUp() {
        return up;
    }

    public void setUp(Boolean up) {
        this.up = up;
    }

    /** Lower-case protocol names: nfs, cifs, iscsi, fcp. */
    public Set<String> getProtocols() {
        return protocols;
    }

    public boolean isIscsiEnabled() {
        return protocols.contains("iscsi");
    }

    @Override
    public String toString() {
        return "NtapInterface [" + interfaceName + ", " + ipAddress + ", network=" + network + ", " + protocols + "]";
    }
}
