package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.data.spec.VmFileSpec;
import com.soltevo.kamino.server.spec.RequestSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for fileCloneOffload complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileCloneOffload", namespace = "http://server.kamino.soltevo.com/", propOrder = {
    "arg0",
    "arg1",
    "arg2",
    "arg3"
})
@XmlRootElement(name = "fileCloneOffload", namespace = "http://server.kamino.soltevo.com/")
public class FileCloneOffload {

    // propOrder fixes the wire order arg0, arg1, arg2, arg3; swapping the two VmFileSpec fields
    // would swap their meaning for the service.
    @XmlElement(name = "arg0", namespace = "")
    private VmFileSpec arg0;
    // Same type as arg0, so only its position tells the two file specs apart.
    @XmlElement(name = "arg1", namespace = "")
    private VmFileSpec arg1;
    @XmlElement(name = "arg2", namespace = "")
    private RequestSpec arg2;
    // A Boolean, not boolean, so an absent arg3 element reads as null rather than false.
    @XmlElement(name = "arg3", namespace = "")
    private Boolean arg3;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link VmFileSpec }
     *     
     */
    public VmFileSpec getArg0() {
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

    /**
     * Gets the value of the arg3 property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean getArg3() {
        // May return null; unboxing it straight into a boolean would throw.
        return arg3;
    }

    /**
     * Sets the value of the arg3 property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setArg3(Boolean value) {
        this.arg3 = value;
    }

}
