package com.soltevo.kamino.server.rmi.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * The "_links" element of an ONTAP response: links to the current and next record sets.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OntapCommonDataLink implements Serializable{
	
	/**
	 * Without annotations, Jackson maps self and next by their bean property names.
	 */
	private static final long serialVersionUID = 1L;
	private OntapCommonDataSelfs self;
	/**
	 * next is null when the response gives no link to a further record set.
	 */
	private OntapCommonDataSelfs next;
	
	public OntapCommonDataSelfs getSelf() {
		return self;
	}
	public void setSelf(OntapCommonDataSelfs self) {
		this.self = self;
	}
	public OntapCommonDataSelfs getNext() {
		return next;
	}
	public void setNext(OntapCommonDataSelfs next) {
		this.next = next;
	}


}
