package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.data.spec.VmFileSpec;
import com.soltevo.kamino.server.spec.RequestSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for fileCopyOffload complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileCopyOffload", namespace = "http://server.kamino.soltevo.com/", propOrder = {
    "arg0",
    "arg1",
    "arg2"
})
@XmlRootElement(name = "fileCopyOffload", namespace = "http://server.kamino.soltevo.com/")
public class FileCopyOffload {

    // propOrder fixes the wire order arg0, arg1, arg2; the two VmFileSpec fields are told apart
    // only by position.
    @XmlElement(name = "arg0", namespace = "")
    private VmFileSpec arg0;
    @XmlElement(name = "arg1", namespace = "")
    private VmFileSpec arg1;
    // The request spec travels last, after both file specs.
    @XmlElement(name = "arg2", namespace = "")
    private RequestSpec arg2;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link VmFileSpec }
     *     
     */
    public VmFileSpec getArg0() {
        // Returns null when the request carried no arg0 element.
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link VmFileSpec }
     *     
     */
    public void setArg0(VmFileSpec value) {
        this.arg0 = value;
    }

    /**
     * Gets the value of the arg1 property.
     * 
     * @return
     *     possible object is
     *     {@link VmFileSpec }
     *     
     */
    public VmFileSpec getArg1() {
        // Returns null when the request carried no arg1 element.
        return arg1;
    }

    /**
     * Sets the value of the arg1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link VmFileSpec }
     *     
     */
    public void setArg1(VmFileSpec value) {
        this.arg1 = value;
    }

    /**
     * Gets the value of the arg2 property.
     * 
     * @return
     *     possible object is
     *     {@link RequestSpec }
     *     
     */
    public RequestSpec getArg2() {
        return arg2;
    }

    /**
     * Sets the value of the arg2 property.
     * 
     * @param value
     *     allowed object is
     *     {@link RequestSpec }
     *     
     */
    public void setArg2(RequestSpec value) {
        this.arg2 = value;
    }

}
