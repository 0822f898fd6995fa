package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.server.spec.RequestSpec;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for createFlexVolForStorageContainer complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createFlexVolForStorageContainer", namespace = "http://server.kamino.soltevo.com/", propOrder = {
    "arg0",
    "arg1"
})
@XmlRootElement(name = "createFlexVolForStorageContainer", namespace = "http://server.kamino.soltevo.com/")
public class CreateFlexVolForStorageContainer {

    // Each list entry is written as its own repeated arg0 element; propOrder puts all of them
    // before arg1.
    @XmlElement(name = "arg0", namespace = "")
    private List<DatastoreSpec> arg0;
    @XmlElement(name = "arg1", namespace = "")
    private RequestSpec arg1;

    /**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<DatastoreSpec> getArg0() {
        // Returns the list held by this object, not a copy, so changes made through it show in the
        // message.
        return arg0;
    }
    
    // Stores the given list itself; later changes to it by the caller are marshalled too.
    public void setArg0(List<DatastoreSpec> arg0) {
        this.arg0 = arg0;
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
