/*
 * Checks vSphere privileges for the user of a vCenter connection and turns a missing privilege
 * into a VSphereAuthorizationException. Callers use enforce, either on a given managed object
 * reference or on the inventory root folder. enforce asks checkPrivilege, which passes the
 * connection's URL and session to a validator from the shared subplugin context. formatMessage
 * builds the log and error text from the connection's user name.
 */
package com.soltevo.kamino.server;

import com.soltevo.kamino.server.duplicator.PrivilegeType;
import com.soltevo.kamino.server.duplicator.VcConnectionManager;
import com.soltevo.kamino.server.duplicator.VcInventory;
import com.soltevo.nvpf.subplugin.tools.SharedSubPluginContext;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSpherePrivilegeServiceFactory;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSpherePrivilegeValidator;
import com.soltevo.nvpf.subplugin.tools.vsphere.privilege.client.VSpherePrivilegeValidationException;
import com.vmware.vim25.ManagedObjectReference;

import org.apache.log4j.Logger;

public class AuthorizationEnforcer {
	private static Logger logger = Logger.getLogger(AuthorizationEnforcer.class);
	final VSpherePrivilegeServiceFactory privilegeServiceFactory;
	protected final VcConnectionManager vcConnection;

	public AuthorizationEnforcer(SharedSubPluginContext spContext, VcConnectionManager vcConnection) {
		privilegeServiceFactory = spContext.getVSpherePrivilegeServiceFactory();
		this.vcConnection = vcConnection;
	}

	/**
	 * Turns the root folder of the connected service instance into its moref string and checks the
	 * privilege on that object.
	 */
	public void enforce(PrivilegeType privilege) {
		ManagedObjectReference rootFolderMOR = vcConnection.getServiceInstance().getRootFolder().getMOR();
		String rootFolderMoref = VcInventory.getMoRef(rootFolderMOR);
		enforce(rootFolderMoref, privilege);
	}

        /**
         * A denied check and a validator failure both end in VSphereAuthorizationException; the
         * method returns only when the check is granted, after logging at info level.
         */
        public void enforce(String moref, PrivilegeType privilege) {
           if(!checkPrivilege(moref, privilege.getId())) {
                String errorMessage = formatMessage(moref, privilege.getName(), false);
                logger.warn(errorMessage);
                throw new VSphereAuthorizationException(errorMessage);
            }
            logger.info(formatMessage(moref, privilege.getName(), true));
        }

	/**
	 * A new validator is taken from the factory on each call. A validation exception is rethrown
	 * as VSphereAuthorizationException, with the privilege id and moref in its message.
	 */
	protected boolean checkPrivilege(String moref, String privilegeId) {
		VSpherePrivilegeValidator validator = privilegeServiceFactory.getVSpherePrivilegeValidator();
		try {
			logger.info("Checking privilege: " + privilegeId + " for " + moref);
			return validator.hasPrivilege(vcConnection.getUrl(), vcConnection.getSession(), moref, privilegeId);
		} catch(VSpherePrivilegeValidationException pve) {
			throw new VSphereAuthorizationException("Problem checking access for privilege: " + privilegeId + " on object: " + moref);
		}
	}

	protected String formatMessage(String moref, String privilegeName,
			boolean success) {
		// For example, a denied check gives "User: '<user>' does not have required privilege:
		// '<name>' on object: '<moref>'".
		String verb = success? "does" : "does not";
		String message = String.format("User: '%s' %s have required privilege: '%s' on object: '%s'", vcConnection.getServiceInstance().getServerConnection().getUsername(), verb, privilegeName, moref);
		return message;
	}
}
