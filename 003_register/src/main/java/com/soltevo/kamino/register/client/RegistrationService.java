/*
 * Declares the GWT RPC calls the browser code makes: list the server host's addresses, and
 * register or unregister the plugin on a given server, reporting failures as
 * RegistrationException.
 */
package com.soltevo.kamino.register.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.soltevo.kamino.register.client.model.IPAddress;
import com.soltevo.kamino.register.client.model.RegistrationException;

import java.util.List;

public interface RegistrationService extends RemoteService {
	List<IPAddress> getIPAddresses();
	
	void register(String pluginHost, String vCenterAddress, String login, String password) throws RegistrationException;

	void unregister(String vCenterAddress, String login, String password) throws RegistrationException;
}
