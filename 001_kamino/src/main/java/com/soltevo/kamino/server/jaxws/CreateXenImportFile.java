package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;
import com.soltevo.kamino.server.spec.RequestSpec;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for createXenImportFile complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "createXenImportFile", namespace = "http://server.kamino.soltevo.com/", propOrder = {
    "requestSpec",
    "connectionBrokerSpec",
    "vmsForImport"
})
@XmlRootElement(name = "createXenImportFile", namespace = "http://server.kamino.soltevo.com/")
public class CreateXenImportFile {

    // Unlike the argN messages, these elements keep named parameters; propOrder sends requestSpec,
    // then connectionBrokerSpec, then vmsForImport.
    @XmlElement(name = "requestSpec", namespace = "")
    private RequestSpec requestSpec;
    // Sent second on the wire, between the request spec and the VM list.
    @XmlElement(name = "connectionBrokerSpec", namespace = "")
    private ConnectionBrokerSpec connectionBrokerSpec;
    // Each VM name is written as its own repeated vmsForImport element, all after the two spec
    // elements.
    @XmlElement(name = "vmsForImport", namespace = "")
    private List<String> vmsForImport;

    /**
     * Gets the value of the requestSpec property.
     * 
     * @return
     *     possible object is
     *     {@link RequestSpec }
     *     
     */
    public RequestSpec getRequestSpec() {
        return requestSpec;
    }

    /**
     * Sets the value of the requestSpec property.
     * 
     * @param value
     *     allowed object is
     *     {@link RequestSpec }
     *     
     */
    public void setRequestSpec(RequestSpec value) {
        this.requestSpec = value;
    }

    /**
     * Gets the value of the connectionBrokerSpec property.
     * 
     * @return
     *     possible object is
     *     {@link ConnectionBrokerSpec }
     *     
     */
    public ConnectionBrokerSpec getConnectionBrokerSpec() {
        return connectionBrokerSpec;
    }

    /**
     * Sets the value of the connectionBrokerSpec property.
     * 
     * @param value
     *     allowed object is
     *     {@link ConnectionBrokerSpec }
     *     
     */
    public void setConnectionBrokerSpec(ConnectionBrokerSpec value) {
        this.connectionBrokerSpec = value;
    }

    /**
     * Gets the value of the vmsForImport property.
     * 
     * @return
     *     possible object is
     *     {@link List }
     *     
     */
    public List<String> getVmsForImport() {
        // Returns the list held by this object, not a copy, so changes made through it show in the
        // message.
        return vmsForImport;
    }
    
    public void setVmsForImport(List<String> vms) {
        // Stores the given list itself; later changes to it by the caller are marshalled too.
        this.vmsForImport = vms;
    }

}
