package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for destroyDatastoreResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "destroyDatastoreResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlRootElement(name = "destroyDatastoreResponse", namespace = "http://server.kamino.soltevo.com/")
public class DestroyDatastoreResponse {

    @XmlElement(name = "return", namespace = "")
    private String _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setReturn(String value) {
        this._return = value;
    }

}
