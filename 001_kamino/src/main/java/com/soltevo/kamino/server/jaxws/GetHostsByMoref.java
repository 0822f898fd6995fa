/*
 * Holds the two arguments of the getHostsByMoref call as a JAXB root element in the service
 * namespace, with arg0 and then arg1 as unqualified children in the order propOrder fixes. Field
 * access means JAXB reads and writes the fields directly, so the accessors serve Java callers
 * only.
 */
package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.server.spec.RequestSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getHostsByMoref", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHostsByMoref", namespace = "http://server.kamino.soltevo.com/", propOrder = {"arg0", "arg1"})

public class GetHostsByMoref {

    @XmlElement(name = "arg0", namespace = "")
    private RequestSpec arg0;
    // Each string becomes its own repeated arg1 element; a null list and an empty list both
    // marshal to no elements, so the receiver cannot tell them apart.
    @XmlElement(name = "arg1", namespace = "")
    private java.util.List<java.lang.String> arg1;

    public RequestSpec getArg0() {
        return this.arg0;
    }

    public void setArg0(RequestSpec arg0) {
        this.arg0 = arg0;
    }

    public java.util.List<java.lang.String> getArg1() {
        return this.arg1;
    }

    public void setArg1(java.util.List<java.lang.String> arg1) {
        this.arg1 = arg1;
    }

}
