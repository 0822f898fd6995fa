/*
 * Returns a list of HostToInititatorMapping values from prepareStorageForMounting as repeated
 * unqualified return elements inside a namespaced root.
 */
package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "prepareStorageForMountingResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "prepareStorageForMountingResponse", namespace = "http://server.kamino.soltevo.com/")

public class PrepareStorageForMountingResponse {
   /**
    * The field is _return only because return is a Java keyword; the XML name comes from the
    * annotation, and a null list and an empty list both leave no return elements.
    */
   @XmlElement(name = "return", namespace = "")
    private java.util.List<com.soltevo.kamino.data.HostToInititatorMapping> _return;

    /**
     * 
     * @return
     *     returns List<HostToInititatorMapping>
     */
    public java.util.List<com.soltevo.kamino.data.HostToInititatorMapping> getReturn() {
        return this._return;
    }

    /**
     * 
     * @param _return
     *     the value for the _return property
     */
    public void setReturn(java.util.List<com.soltevo.kamino.data.HostToInititatorMapping> _return) {
        this._return = _return;
    }

}
