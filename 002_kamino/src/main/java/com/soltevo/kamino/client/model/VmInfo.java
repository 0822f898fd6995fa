/*
 * Describes one virtual machine as GXT BaseModel properties. Name and power state are checked on
 * construction, and disk size, memory, the two disk flags and connection state are stored as
 * given; a localized power label can be added later for display.
 */
package com.soltevo.kamino.client.model;

import com.extjs.gxt.ui.client.Registry;
import com.extjs.gxt.ui.client.data.BaseModel;
import com.soltevo.kamino.client.i18n.KaminoConstants;

public class VmInfo extends BaseModel {
    private static final long serialVersionUID = -5008183837045201158L;
    
    /**
     * Only these two power values pass the constructor check; any other int is rejected.
     */
    public static final int POWER_OFF = 0;
    public static final int POWER_ON = 1;
    
    public static final String CON_STATE_CONNECTED = "connected";
    public static final String CON_STATE_DISCONNECTED = "disconnected";
    public static final String CON_STATE_INACCESSIBLE = "inaccessible";
    public static final String CON_STATE_INVALID = "invalid";
    public static final String CON_STATE_ORPHANED = "orphaned";
    
    public VmInfo() {}
    
    public VmInfo(String name, int powerState) {
	// A null name throws IllegalArgumentException and a bad power state throws
	// IllegalStateException; for example new VmInfo("a", 2) fails with the second.
	if (name != null) {
	    set("name", name);
	} else {
	    throw new IllegalArgumentException();
	}
	
	if (powerState == VmInfo.POWER_OFF || powerState == VmInfo.POWER_ON) {
	    set("powerState", powerState);
	} else {
	    throw new IllegalStateException();
	}
    }
    
    public VmInfo(String name, int totalVdiskInMb, int vMemInMb, 
	    int powerState, boolean rdm, boolean hasINPDisk, String connectionState) {
	// The name and power checks run first, and only then are the other values stored;
	// connectionState is not compared with the CON_STATE constants.
	this(name, powerState);
	
	set("totalVdiskInMb", totalVdiskInMb);
	set("vMemInMb", vMemInMb);
	set("rdm", rdm);
	set("hasINPDisk", hasINPDisk);
	set("connectionState", connectionState);
	
    }
    
    public void setDisplayPowerState() {
	// Needs a KaminoConstants object registered under "constants" in the GXT Registry; any state
	// other than POWER_ON is labelled off.
	final KaminoConstants constants = (KaminoConstants)Registry.get("constants");
	if (getPowerState() == POWER_ON) {
	    set("displayPowerState", constants.on());
	} else {
	    set("displayPowerState", constants.off());
	}
    }
    
    public String getName() {
	return (String)get("name");
    }
    
    public String getConnectionState() {
	return (String)get("connectionState");
    }
    
    public int getTotalVdiskInMb() {
	// These values are set only by the seven-argument constructor; on other instances the unboxing
	// here and in the getters below throws NullPointerException, and so does toString.
	return ((Integer)get("totalVdiskInMb")).intValue();
    }
    
    public int getVmemInMb() {
	return ((Integer)get("vMemInMb")).intValue();
    }
    
    public int getPowerState() {
	return ((Integer)get("powerState")).intValue();
    }
    
    public boolean isRDM() {
	return (Boolean)get("rdm");
    }
    
    public boolean hasINPDisk() {
	return (Boolean)get("hasINPDisk");
    }
    
    @Override
    public String toString() {
	StringBuilder builder = new StringBuilder("VmInfo -\n");
	builder.append("Name                                 : " + getName()+"\n");
	builder.append("Total Virtual Disk Space in MB       : " + getTotalVdiskInMb()+"\n");
	builder.append("VM Memory in MB                      : " + getVmemInMb()+"\n");
	builder.append("Power State (0=off)                  : " + getPowerState()+"\n");
	builder.append("Connection State                     : " + getConnectionState()+"\n");
	builder.append("Has a RDM                            : " + isRDM()+"\n");
	builder.append("Has vmdk in Independent NonPersistent: " + hasINPDisk()+"\n");
	
	return builder.toString();
    }
}
