/*
 * Returns the VmFileSpec list from getVmFiles as repeated return elements under one namespaced
 * root. Because no wrapper element is declared, a null list and an empty list marshal the same,
 * with no return children, and the getter hands back the stored list itself rather than a copy.
 */
package com.soltevo.kamino.server.jaxws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getVmFilesResponse", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVmFilesResponse", namespace = "http://server.kamino.soltevo.com/")

public class GetVmFilesResponse {

    @XmlElement(name = "return", namespace = "")
    private java.util.List<com.soltevo.kamino.data.spec.VmFileSpec> _return;

    public java.util.List<com.soltevo.kamino.data.spec.VmFileSpec> getReturn() {
        return this._return;
    }

    public void setReturn(java.util.List<com.soltevo.kamino.data.spec.VmFileSpec> _return) {
        this._return = _return;
    }

    
}
