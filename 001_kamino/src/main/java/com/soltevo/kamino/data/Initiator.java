package com.soltevo.kamino.data;

import java.io.Serializable;

/**
 * A host bus adapter initiator (iSCSI name or FC WWPN) found on an ESX host, with its protocol and
 * whether the host supports ALUA with it. Equal by name and protocol, so a set holds each once.
 */
public class Initiator implements Serializable {

    private static final long serialVersionUID = -2284195716455407319L;

    private String name;
    private DatastoreProtocol protocol;
    private boolean alua;

    public Initiator() {
    }

    public Initiator(String name, DatastoreProtocol protocol, boolean alua) {
        this.name = name;
        this.protocol = protocol;
        this.alua = alua;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DatastoreProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(DatastoreProtocol protocol) {
        this.protocol = protocol;
    }

    public boolean isAlua() {
        return alua;
    }

    public void setAlua(boolean alua) {
        this.alua = alua;
    }

    /**
     * Hashes only name and protocol, to match equals. alua is left out, so entries that differ
     * only in alua collapse into one in a set.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((protocol == null) ? 0 : protocol.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Initiator))
            return false;
        Initiator other = (Initiator) obj;
        // Protocols are compared with ==, so they must be the same instance. A null name equals
        // only another null name.
        return (name == null ? other.name == null : name.equals(other.name)) && protocol == other.protocol;
    }

    @Override
    public String toString() {
        return "Initiator [name=" + name + ", protocol=" + protocol + ", alua=" + alua + "]";
    }
}
