/*
 * Carries the arguments of redeployVMs, a RequestSpec in arg0 followed by a list of ControllerSpec
 * in arg1, under a root element in the service namespace.
 */
package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.data.spec.ControllerSpec;
import com.soltevo.kamino.server.spec.RequestSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "redeployVMs", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "redeployVMs", namespace = "http://server.kamino.soltevo.com/", propOrder = {"arg0", "arg1"})

public class RedeployVMs {
    @XmlElement(name = "arg0", namespace = "")
    private RequestSpec arg0;
    // Each ControllerSpec is written as its own arg1 element after arg0, as propOrder requires;
    // null and empty lists both produce no arg1 elements.
    @XmlElement(name = "arg1", namespace = "")
    private java.util.List<ControllerSpec> arg1;

    public RequestSpec getArg0() {
        return this.arg0;
    }

    public void setArg0(RequestSpec arg0) {
        this.arg0 = arg0;
    }

    public java.util.List<ControllerSpec> getArg1() {
        return this.arg1;
    }

    public void setArg1(java.util.List<ControllerSpec> arg1) {
        this.arg1 = arg1;
    }
}
