// Stand-in for the controller library's entry point: called members only.
package com.soltevo.offtap;

/** Builds the controller manager for a set of preferences; one manager per factory. */
public class OfftapFactory {
    private final OfftapPreferences preferences;
    private ControllerManager controllerManager;

    public OfftapFactory(OfftapPreferences preferences) {
        this.preferences = preferences;
    }

    public synchronized ControllerManager getControllerManager() {
        if (controllerManager == null) {
            controllerManager = new ControllerManager(preferences);
        }
        return controllerManager;
    }
}
