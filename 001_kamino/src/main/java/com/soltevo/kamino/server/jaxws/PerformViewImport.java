/*
 * Bundles the three inputs of performViewImport: a RequestSpec, a ConnectionBrokerSpec and a list
 * of VM strings. Unlike the argN wrappers, the elements carry descriptive names, and propOrder
 * writes them as requestSpec, connectionBrokerSpec, then vmsForImport. Fields are bound directly,
 * so the getters and setters matter only to Java callers.
 */
package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.data.spec.ConnectionBrokerSpec;
import com.soltevo.kamino.server.spec.RequestSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "performViewImport", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "performViewImport", namespace = "http://server.kamino.soltevo.com/", propOrder = {
    "requestSpec",
    "connectionBrokerSpec",
    "vmsForImport"
})
public class PerformViewImport {

    // Element names here form part of the XML contract, so renaming one breaks any peer that sends
    // or expects the old name, and propOrder must also be changed to list the new field name.
    @XmlElement(name = "requestSpec", namespace = "")
    private RequestSpec requestSpec;
    @XmlElement(name = "connectionBrokerSpec", namespace = "")
    private ConnectionBrokerSpec connectionBrokerSpec;
    // Each entry is written as a separate vmsForImport element; a null list and an empty list both
    // produce none, and getVmsForImport returns this same list rather than a copy.
    @XmlElement(name = "vmsForImport", namespace = "")
    private java.util.List<java.lang.String> vmsForImport;

    /**
     * 
     * @return
     *     returns RequestSpec
     */
    public RequestSpec getRequestSpec() {
        return this.requestSpec;
    }

    /**
     * 
     * @param requestSpec
     *     the value for the requestSpec property
     */
    public void setRequestSpec(RequestSpec requestSpec) {
        this.requestSpec = requestSpec;
    }

    /**
     * 
     * @return
     *     returns ConnectionBrokerSpec
     */
    public ConnectionBrokerSpec getConnectionBrokerSpec() {
        return this.connectionBrokerSpec;
    }

    /**
     * 
     * @param connectionBrokerSpec
     *     the value for the connectionBrokerSpec property
     */
    public void setConnectionBrokerSpec(ConnectionBrokerSpec connectionBrokerSpec) {
        this.connectionBrokerSpec = connectionBrokerSpec;
    }

    /**
     * 
     * @return
     *     returns List<String>
     */
    public java.util.List<java.lang.String> getVmsForImport() {
        return this.vmsForImport;
    }

    /**
     * 
     * @param vmsForImport
     *     the value for the vmsForImport property
     */
    public void setVmsForImport(java.util.List<java.lang.String> vmsForImport) {
        this.vmsForImport = vmsForImport;
    }

}
