/*
 * Asynchronous GWT counterpart of RegistrationService: each call returns at once and hands its
 * result to the callback, where a RegistrationException thrown on the server arrives through
 * onFailure.
 */
package com.soltevo.kamino.register.client;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.soltevo.kamino.register.client.model.IPAddress;

import java.util.List;

public interface RegistrationServiceAsync {
	void getIPAddresses(AsyncCallback<List<IPAddress>> callback);
	
	void register(String pluginHost, String vCenterAddress, String login, String password, AsyncCallback<Object> callback);

	void unregister(String vCenterAddress, String login, String password, AsyncCallback<Object> callback);

}
