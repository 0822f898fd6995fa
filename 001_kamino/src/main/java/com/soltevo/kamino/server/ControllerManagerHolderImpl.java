/*
 * Spring component that gets the controller manager from the ControllerManagerInstance singleton
 * again on every call.
 */
package com.soltevo.kamino.server;

import com.soltevo.offtap.ControllerManager;
import com.soltevo.vscv.storagesystem.ControllerManagerHolder;

import org.springframework.stereotype.Component;

@Component
public class ControllerManagerHolderImpl implements ControllerManagerHolder {

	@Override
	public ControllerManager getControllerManager() {
		return ControllerManagerInstance.getInstance().getControllerManager();
	}

}
