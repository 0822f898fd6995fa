/*
 * Reasons a host is unhealthy, each rendering a fixed message through toString;
 * Host.getHostUnhealthyReason returns that text. poweredoff and disconnected print the same
 * message.
 */
package com.soltevo.kamino.data;

public enum HostUnHealthyState {
    
   
    poweredoff {
    	
    	
        public String toString() {
            return "ESXi Host is either powered off or disconnected";
        }
    },

    disconnected {
        public String toString() {
            return "ESXi Host is either powered off or disconnected";
        }
    },

    maintenancemode {
        public String toString() {
            return "ESXi Host is in maintenance mode";
        }
    },

    unknown {
        public String toString() {
            return "ESXi Host is in unknown state";
        }
    }
}
