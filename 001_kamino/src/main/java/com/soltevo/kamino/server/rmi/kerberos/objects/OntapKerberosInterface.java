/*
 * Maps the top level of an ONTAP JSON collection response: the record count, the records list with
 * each element parsed as a KerberosInterfaceRecord, and the _links block. Jackson binds each JSON
 * key through the matching annotated getter and setter pair.
 */
package com.soltevo.kamino.server.rmi.kerberos.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.soltevo.kamino.server.rmi.objects.OntapCommonDataLink;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OntapKerberosInterface implements Serializable{

	private static final long serialVersionUID = 1L;
	
	@JsonProperty("num_records")
    private Integer numRecords;

	@JsonProperty("records")
    private List<KerberosInterfaceRecord> records = null;
	
	@JsonProperty("_links")
	private OntapCommonDataLink _links;
	
    @JsonProperty("num_records")
    public Integer getNumRecords() {
        return numRecords;
    }

    @JsonProperty("num_records")
    public void setNumRecords(Integer numRecords) {
        this.numRecords = numRecords;
    }

    @JsonProperty("records")
    public List<KerberosInterfaceRecord> getRecords() {
        return records;
    }

    @JsonProperty("records")
    public void setRecords(List<KerberosInterfaceRecord> records) {
        this.records = records;
    }

    @JsonProperty("_links")
	public OntapCommonDataLink get_links() {
		return _links;
	}

    @JsonProperty("_links")
	public void set_links(OntapCommonDataLink _links) {
		this._links = _links;
	}



    @Override
    public String toString() {
        // Leaves _links out of the printed text.
        return new ToStringBuilder(this).append("numRecords", numRecords).append("records", records).toString();
    }
}
