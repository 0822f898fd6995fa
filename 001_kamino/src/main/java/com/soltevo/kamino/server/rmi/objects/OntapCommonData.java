/*
 * Jackson binding for an object reference in storage REST responses. Unknown JSON fields are
 * skipped, so extra fields in a response don't make parsing fail. The nested Ip class gets the
 * same treatment. Both classes are Serializable, so whole references can be written with Java
 * serialization.
 */
package com.soltevo.kamino.server.rmi.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The common shape of an object reference in a storage REST response: name, uuid, an optional ip
 * block ({"address": ...}) and the "_links" element.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OntapCommonData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String uuid;
    private Ip ip;

    /**
     * The annotation binds the JSON key "_links" explicitly. The accessors get_links and set_links
     * keep bean naming in step with the field.
     */
    @JsonProperty("_links")
    private OntapCommonDataLink _links;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Ip getIp() {
        return ip;
    }

    public void setIp(Ip ip) {
        this.ip = ip;
    }

    public OntapCommonDataLink get_links() {
        return _links;
    }

    public void set_links(OntapCommonDataLink _links) {
        this._links = _links;
    }

    @Override
    public String toString() {
        // _links is left out. ip prints through Ip.toString as the bare address, or as "null" when
        // there is no ip block.
        return "OntapCommonData [name=" + name + ", uuid=" + uuid + ", ip=" + ip + "]";
    }

    /**
     * The "ip" element: an address.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Ip implements Serializable {

        private static final long serialVersionUID = 1L;

        private String address;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        @Override
        public String toString() {
            // The result can be null when the block had no address. The outer toString's
            // concatenation then prints "null".
            return address;
        }
    }
}
