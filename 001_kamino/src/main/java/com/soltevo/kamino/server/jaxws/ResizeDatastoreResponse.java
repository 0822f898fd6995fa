/*
 * Holds the string returned by resizeDatastore, marshalled as a single unqualified return element
 * under a root element in the service namespace, with the element left out when the value is null.
 */
package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resizeDatastoreResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resizeDatastoreResponse", namespace = "http://server.kamino.soltevo.com/")

public class ResizeDatastoreResponse {

    @XmlElement(name = "return", namespace = "")
    private java.lang.String _return;

    public java.lang.String getReturn() {
        return this._return;
    }

    public void setReturn(java.lang.String _return) {
        this._return = _return;
    }
    
}
