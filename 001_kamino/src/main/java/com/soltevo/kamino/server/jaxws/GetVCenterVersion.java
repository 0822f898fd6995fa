/*
 * Wraps the single RequestSpec argument of getVCenterVersion in a namespaced root element. With
 * one field no propOrder is needed; a second field would need one added, as the two-argument
 * wrappers have, to fix child order.
 */
package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.server.spec.RequestSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getVCenterVersion", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVCenterVersion", namespace = "http://server.kamino.soltevo.com/")

public class GetVCenterVersion {

    @XmlElement(name = "arg0", namespace = "")
    private RequestSpec arg0;

    public RequestSpec getArg0() {
        return this.arg0;
    }

    public void setArg0(RequestSpec arg0) {
        this.arg0 = arg0;
    }
    
}
