package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.server.spec.RequestSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for createClones complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createClones", namespace = "http://server.kamino.soltevo.com/")
@XmlRootElement(name = "createClones", namespace = "http://server.kamino.soltevo.com/")
public class CreateClones {

    /**
     * The element name "arg0" with an empty namespace is the wire name; renaming it breaks clients
     * that send the positional argument.
     */
    @XmlElement(name = "arg0", namespace = "")
    private RequestSpec arg0;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link RequestSpec }
     *     
     */
    public RequestSpec getArg0() {
        // Returns null when the request carried no arg0 element.
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link RequestSpec }
     *     
     */
    public void setArg0(RequestSpec value) {
        this.arg0 = value;
    }

}
