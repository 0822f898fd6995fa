package com.soltevo.kamino.register.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.ServiceDefTarget;

/**
 * Entry point of the client module: it binds the registration service at
 * {@code <module>/registration}. The screens are not in the tree.
 */
public class Register implements EntryPoint {
    public void onModuleLoad() {
        // The async proxy is pointed at the module base URL plus "registration", and all its calls
        // go to that path.
        RegistrationServiceAsync service = GWT.create(RegistrationService.class);
        ((ServiceDefTarget) service).setServiceEntryPoint(GWT.getModuleBaseURL() + "registration");
    }
}
