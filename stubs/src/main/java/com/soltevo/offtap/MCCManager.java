// Stand-in for the controller library's MetroCluster manager: called members only.
package com.soltevo.offtap;

import java.util.Map;
import java.util.WeakHashMap;

/** One MetroCluster manager per controller manager (status polling is off in this plug-in). */
public class MCCManager {
    private static final Map<ControllerManager, MCCManager> INSTANCES = new WeakHashMap<ControllerManager, MCCManager>();

    private final ControllerManager controllerManager;

    private MCCManager(ControllerManager controllerManager) {
        this.controllerManager = controllerManager;
    }

    /** The manager of that controller manager, or null when there is none yet. */
    public static synchronized MCCManager getInstance(ControllerManager controllerManager) {
        if (controllerManager == null) {
            return null;
        }
        return INSTANCES.computeIfAbsent(controllerManager, MCCManager::new);
    }

    public ControllerManager getControllerManager() {
        return controllerManager;
    }
}
