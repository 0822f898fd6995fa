package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.server.spec.RequestSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for destroyDatastore complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "destroyDatastore", namespace = "http://server.kamino.soltevo.com/", propOrder = {
    "arg0",
    "arg1"
})
@XmlRootElement(name = "destroyDatastore", namespace = "http://server.kamino.soltevo.com/")
public class DestroyDatastore {

    // propOrder fixes arg0 before arg1 on the wire; both elements use an empty namespace and keep
    // their positional names.
    @XmlElement(name = "arg0", namespace = "")
    private DatastoreSpec arg0;
    // The request spec travels second, after the datastore spec.
    @XmlElement(name = "arg1", namespace = "")
    private RequestSpec arg1;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link DatastoreSpec }
     *     
     */
    public DatastoreSpec getArg0() {
        // Returns null when the request carried no arg0 element.
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link DatastoreSpec }
     *     
     */
    public void setArg0(DatastoreSpec value) {
        this.arg0 = value;
    }

    /**
     * Gets the value of the arg1 property.
     * 
     * @return
     *     possible object is
     *     {@link RequestSpec }
     *     
     */
    public RequestSpec getArg1() {
        // Returns null when the request carried no arg1 element.
        return arg1;
    }

    /**
     * Sets the value of the arg1 property.
     * 
     * @param value
     *     allowed object is
     *     {@link RequestSpec }
     *     
     */
    public void setArg1(RequestSpec value) {
        this.arg1 = value;
    }

}
