/*
 * Power states of a host; Host starts at unknown and reports unknown like off.
 */
package com.soltevo.kamino.data;

public enum HostPowerState {
	
   on,off,standby, unknown

}
