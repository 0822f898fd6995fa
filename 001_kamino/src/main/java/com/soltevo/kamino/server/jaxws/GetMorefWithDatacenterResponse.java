/*
 * Carries the string returned by getMorefWithDatacenter as one return element under a namespaced
 * root. Since access is by field, renaming _return does not change the XML, but changing the
 * annotation's name does.
 */
package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getMorefWithDatacenterResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getMorefWithDatacenterResponse", namespace = "http://server.kamino.soltevo.com/")

public class GetMorefWithDatacenterResponse {

    @XmlElement(name = "return", namespace = "")
    private java.lang.String _return;

    public java.lang.String getReturn() {
        return this._return;
    }

    public void setReturn(java.lang.String _return) {
        this._return = _return;
    }
  
}
