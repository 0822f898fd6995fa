package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for createDatastoreResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createDatastoreResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlRootElement(name = "createDatastoreResponse", namespace = "http://server.kamino.soltevo.com/")
public class CreateDatastoreResponse {

    /**
     * The field is named _return because "return" is a Java keyword; the XML element is still
     * "return".
     */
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
        // Returns null when the response carried no return element.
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
