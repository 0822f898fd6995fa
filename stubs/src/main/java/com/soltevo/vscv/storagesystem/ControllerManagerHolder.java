// Stand-in for the maker's storage-system plug-in interfaces: called members only.
package com.soltevo.vscv.storagesystem;

import com.soltevo.offtap.ControllerManager;

/**
 * Hands out the controller manager of the plug-in.
 */
public interface ControllerManagerHolder {

    ControllerManager getControllerManager();
}
