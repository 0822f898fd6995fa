/*
 * Wraps the VmSpec list returned by getVms as repeated unqualified return elements under a root in
 * the service namespace.
 */
package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getVmsResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVmsResponse", namespace = "http://server.kamino.soltevo.com/")

public class GetVmsResponse {

    /**
     * Named _return because return is reserved in Java; the annotation supplies the XML name, and
     * with no wrapper element, null and empty lists both marshal to nothing.
     */
    @XmlElement(name = "return", namespace = "")
    private java.util.List<com.soltevo.kamino.data.spec.VmSpec> _return;


    /**
     * 
     * @return
     *     returns List<VmSpec>
     */
    public java.util.List<com.soltevo.kamino.data.spec.VmSpec> getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(java.util.List<com.soltevo.kamino.data.spec.VmSpec> _return) {
        this._return = _return;
    }

}
