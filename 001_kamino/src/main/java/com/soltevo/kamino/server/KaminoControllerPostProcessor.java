package com.soltevo.kamino.server;

import com.soltevo.kamino.data.ProvisioningPrivilege;
import com.soltevo.nvpf.subplugin.tools.ControllerPostProcessor;
import com.soltevo.nvpf.subplugin.tools.storage.ControllerConfiguration;

/**
 * Plugged into hosted-mode context creation by SharedPluginContextListener. It adds every
 * ProvisioningPrivilege id to each controller's user privileges.
 */
public class KaminoControllerPostProcessor implements ControllerPostProcessor
{
        @Override
    	public void postProcess(ControllerConfiguration config, boolean direct)
        {
                // Since we are able to discover the user privileges
                // we can add the Kamino specific privileges
                if ( ! direct )
                {
                   // Runs only when direct is false. With direct true the discovered privilege set
                   // is left unchanged.
                   for (ProvisioningPrivilege pp : ProvisioningPrivilege.values())
                   {
                        config.getUserPrivileges().add(pp.getId());
                   }
                }

        }
}
