/*
 * Maps one element of the "records" array in an ONTAP JSON response onto its svm, interface,
 * enabled and _links fields. Jackson reads and writes each JSON key through the annotated getter
 * and setter pairs. Being Serializable, an instance can be passed through Java serialization as
 * part of the enclosing list.
 */
package com.soltevo.kamino.server.rmi.kerberos.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.kamino.server.rmi.objects.OntapCommonData;
import com.soltevo.kamino.server.rmi.objects.OntapCommonDataLink;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Unknown JSON keys are skipped instead of failing deserialization, so any fields the response
 * holds beyond these four are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KerberosInterfaceRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("svm")
    private OntapCommonData svmDetails;

    @JsonProperty("interface")
    private OntapCommonData interfaceDetails;

    @JsonProperty("enabled")
    private boolean enabled;
    
	@JsonProperty("_links")
	private OntapCommonDataLink _links;

    @JsonProperty("svm")
    public OntapCommonData getSvmDetails() {
        return svmDetails;
    }

    @JsonProperty("svm")
    public void setSvmDetails(OntapCommonData svmDetails) {
        this.svmDetails = svmDetails;
    }

    @JsonProperty("interface")
    public OntapCommonData getInterfaceDetails() {
        return interfaceDetails;
    }

    @JsonProperty("interface")
    public void setInterfaceDetails(OntapCommonData interfaceDetails) {
        this.interfaceDetails = interfaceDetails;
    }

    @JsonProperty("enabled")
    public boolean isEnabled() {
        return enabled;
    }

    @JsonProperty("enabled")
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

	public OntapCommonDataLink get_links() {
		return _links;
	}

	public void set_links(OntapCommonDataLink _links) {
		this._links = _links;
	}
	
    @Override
    public String toString() {
        // Prints only svm and interface; enabled and _links are left out of the text.
        return new ToStringBuilder(this).append("svm", svmDetails).append("interface", interfaceDetails).toString();
    }

}
