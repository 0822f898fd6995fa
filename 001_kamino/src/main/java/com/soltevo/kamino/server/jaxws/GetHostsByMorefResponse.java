/*
 * Carries the result of getHostsByMoref, a list of BasicHost values, as a root element whose
 * children are all named return. The field is called _return because return is a Java keyword; the
 * XML name comes from the annotation, not the field.
 */
package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getHostsByMorefResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getHostsByMorefResponse", namespace = "http://server.kamino.soltevo.com/")

public class GetHostsByMorefResponse {

    @XmlElement(name = "return", namespace = "")
    private java.util.List<com.soltevo.kamino.data.BasicHost> _return;

    public java.util.List<com.soltevo.kamino.data.BasicHost> getReturn() {
        return this._return;
    }

    public void setReturn(java.util.List<com.soltevo.kamino.data.BasicHost> _return) {
        this._return = _return;
    }
    
}
