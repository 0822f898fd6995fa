/*
 * Holds the properties of one initiator group as a serializable value object whose fields can be
 * set only through the ten-argument constructor, since there are no setters. The no-argument
 * constructor leaves the strings and the initiator list null, the booleans false and the ints
 * zero. toString writes each property on its own line, then one line per initiator.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;
import java.util.List;

/**
 * Details about the Initiator Group properties.
 * 
 * 
 */
public class InitiatorGroup implements Serializable {

	/**
	 * Fixes the serialized form's identity; changing it makes instances serialized earlier fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = -5910265809355664854L;
	private String name;
	private String type;
	private boolean alua;
	private String portSetName;
	private boolean throttleBorrow;
	private int throttleReserve;
	private boolean usePartner;
	private boolean vsaEnabled;
	private int lunID;
	private List<String> initiators;

	public InitiatorGroup() {
		super();
	}

	public InitiatorGroup(String name, String type, boolean alua,
			String portSetName, boolean throttleBorrow,
			int throttleReserve, boolean usePartner, boolean vsaEnabled,
			int lunID, List<String> initiators) {
		super();

		this.name = name;
		this.type = type;
		this.alua = alua;
		this.portSetName = portSetName;
		this.throttleBorrow = throttleBorrow;
		this.throttleReserve = throttleReserve;
		this.usePartner = usePartner;
		this.vsaEnabled = vsaEnabled;
		this.lunID = lunID;
		// The caller's list is stored by reference, so later changes to it show through
		// getInitiators and toString.
		this.initiators = initiators;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isAlua() {
		return alua;
	}

	public String getPortSetName() {
		return portSetName;
	}

	public boolean isThrottleBorrow() {
		return throttleBorrow;
	}

	public int getThrottleReserve() {
		return throttleReserve;
	}

	public boolean isUsePartner() {
		return usePartner;
	}

	public boolean isVsaEnabled() {
		return vsaEnabled;
	}

	public int getLunID() {
		return lunID;
	}

	public List<String> getInitiators() {
		return initiators;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder("InitiatorGroup:::: ");
		builder.append("\n Name                : " + this.getName());
		builder.append("\n Type                : " + this.getType());
		builder.append("\n isAlua              : " + this.isAlua());
		builder.append("\n getPortSetName      : " + this.getPortSetName());
		builder.append("\n isThrottleBorrow    : " + this.isThrottleBorrow());
		builder.append("\n getThrottleReserve  : " + this.getThrottleReserve());
		builder.append("\n isUsePartner        : " + this.isUsePartner());
		builder.append("\n isVsaEnabled        : " + this.isVsaEnabled());
		builder.append("\n getLunID            : " + this.getLunID());
		// Needs a non-null initiators list, which the no-argument constructor does not provide; an
		// empty list adds no initiator lines.
		for (String i : this.getInitiators()) {
			builder.append("\n  [initiator]: " + i);
		}
		return builder.toString();
	}
}
