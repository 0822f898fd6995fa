/*
 * Names the supported broker products and versions, plus NONE, for ConnectionBroker.
 */
package com.soltevo.kamino.data;

import java.io.Serializable;

public enum ConnectionBrokerType implements Serializable {
    VMWARE_VIEW_4_5,
    VMWARE_VIEW_4_6,
    VMWARE_VIEW_5_0,
    VMWARE_VIEW_5_1,
    VMWARE_VIEW_5_2,
    XEN_DESKTOP_4_0,
    XEN_DESKTOP_5_0,
    NONE
}
