package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for fileCopyOffloadResponse complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileCopyOffloadResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlRootElement(name = "fileCopyOffloadResponse", namespace = "http://server.kamino.soltevo.com/")
public class FileCopyOffloadResponse {

    /**
     * A primitive int, so a response without a return element reads as 0.
     */
    @XmlElement(name = "return", namespace = "")
    private int _return;

    /**
     * Gets the value of the return property.
     * 
     */
    public int getReturn() {
        // Cannot tell an absent value from a real 0.
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     */
    public void setReturn(int value) {
        this._return = value;
    }

}
