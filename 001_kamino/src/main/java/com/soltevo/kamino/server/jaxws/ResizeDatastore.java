/*
 * Carries the resizeDatastore arguments: a DatastoreSpec in arg0 and a RequestSpec in arg1,
 * written in that order as propOrder fixes. JAXB sets the fields directly, so logic added to the
 * setters would not run during unmarshalling.
 */
package com.soltevo.kamino.server.jaxws;

import com.soltevo.kamino.data.spec.DatastoreSpec;
import com.soltevo.kamino.server.spec.RequestSpec;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "resizeDatastore", namespace = "http://server.kamino.soltevo.com/")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resizeDatastore", namespace = "http://server.kamino.soltevo.com/", propOrder = {"arg0", "arg1"})

public class ResizeDatastore {

    @XmlElement(name = "arg0", namespace = "")
    private DatastoreSpec arg0;
    // The empty namespace keeps both child elements unqualified while the root stays namespaced.
    @XmlElement(name = "arg1", namespace = "")
    private RequestSpec arg1;

    public DatastoreSpec getArg0() {
        return this.arg0;
    }

    public void setArg0(DatastoreSpec arg0) {
        this.arg0 = arg0;
    }

    public RequestSpec getArg1() {
        return this.arg1;
    }

    public void setArg1(RequestSpec arg1) {
        this.arg1 = arg1;
    }

}
