/*
 * Carries the arguments of getVmFiles: a string in arg0 and a RequestSpec in arg1, written in that
 * order as fixed by propOrder. Here the RequestSpec comes second, whereas GetHostsByMoref puts it
 * in arg0, so argument positions differ between operations and must be read from each wrapper.
 */
package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.server.spec.RequestSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "getVmFiles", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getVmFiles", namespace = "http://server.kamino.soltevo.com/", propOrder = {"arg0", "arg1"})

public class GetVmFiles {

    @XmlElement(name = "arg0", namespace = "")
    private java.lang.String arg0;
    // Both child elements use an empty namespace, so they appear unqualified even though the root
    // element is qualified.
    @XmlElement(name = "arg1", namespace = "")
    private RequestSpec arg1;

    public java.lang.String getArg0() {
        return this.arg0;
    }

    public void setArg0(java.lang.String arg0) {
        this.arg0 = arg0;
    }

    public RequestSpec getArg1() {
        return this.arg1;
    }

    public void setArg1(RequestSpec arg1) {
        this.arg1 = arg1;
    }
    
}
