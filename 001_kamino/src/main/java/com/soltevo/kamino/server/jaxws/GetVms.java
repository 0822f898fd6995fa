/*
 * Carries the two getVms arguments, a string followed by a RequestSpec, in the order propOrder
 * sets. JAXB binds the fields directly, so the accessor pairs and their Javadoc serve Java code
 * only.
 */
package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.server.spec.RequestSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getVms", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVms", namespace = "http://server.kamino.soltevo.com/", propOrder = {
    "arg0",
    "arg1"
})
public class GetVms {

    // propOrder lists Java property names, not element names; here they match, so renaming a field
    // without updating propOrder makes JAXB reject the class when the context is built.
    @XmlElement(name = "arg0", namespace = "")
    private java.lang.String arg0;
    @XmlElement(name = "arg1", namespace = "")
    private RequestSpec arg1;

    /**
     * 
     * @return
     *     returns String
     */
    public java.lang.String getArg0() {
        return this.arg0;
    }

    /**
     * 
     * @param arg0
     *     the value for the arg0 property
     */
    public void setArg0(java.lang.String arg0) {
        this.arg0 = arg0;
    }

    /**
     * 
     * @return
     *     returns RequestSpec
     */
    public RequestSpec getArg1() {
        return this.arg1;
    }

    /**
     * 
     * @param arg1
     *     the value for the arg1 property
     */
    public void setArg1(RequestSpec arg1) {
        this.arg1 = arg1;
    }

}
