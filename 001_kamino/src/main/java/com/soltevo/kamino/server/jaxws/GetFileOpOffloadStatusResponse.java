package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.data.StatusMessage;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getFileOpOffloadStatusResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFileOpOffloadStatusResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlRootElement(name = "getFileOpOffloadStatusResponse", namespace = "http://server.kamino.soltevo.com/")
public class GetFileOpOffloadStatusResponse {

    /**
     * The field is named _return because "return" is a Java keyword; the XML element is still
     * "return".
     */
    @XmlElement(name = "return", namespace = "")
    private StatusMessage _return;

    /**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link StatusMessage }
     *     
     */
    public StatusMessage getReturn() {
        // Returns null when the response carried no return element, so callers must check before
        // reading the status.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link StatusMessage }
     *     
     */
    public void setReturn(StatusMessage value) {
        this._return = value;
    }

}
