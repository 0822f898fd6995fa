/*
 * Links a host moref to its initiators, held as one string rather than a collection; both fields
 * stay null until set.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

public class HostToInititatorMapping implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String hostMoref;
	private String initiators;
	
	public String getHostMoref() {
		return hostMoref;
	}
	public void setHostMoref(String hostMoref) {
		this.hostMoref = hostMoref;
	}
	public String getInitiators() {
		return initiators;
	}
	public void setInitiators(String initiators) {
		this.initiators = initiators;
	}

  
}
