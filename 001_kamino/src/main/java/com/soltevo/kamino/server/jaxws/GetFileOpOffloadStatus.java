package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getFileOpOffloadStatus complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getFileOpOffloadStatus", namespace = "http://server.kamino.soltevo.com/")
@XmlRootElement(name = "getFileOpOffloadStatus", namespace = "http://server.kamino.soltevo.com/")
public class GetFileOpOffloadStatus {

    /**
     * A primitive int, so a request without arg0 unmarshals as 0 rather than null.
     */
    @XmlElement(name = "arg0", namespace = "")
    private int arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     */
    public int getArg0() {
        // Cannot tell an absent value from a real 0.
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     */
    public void setArg0(int value) {
        this.arg0 = value;
    }

}
