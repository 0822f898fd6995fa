// Stand-in for the hosting framework's sub-plug-in context: called members only.
package com.soltevo.nvpf.subplugin.tools;

import com.soltevo.nvpf.subplugin.tools.storage.StorageConfiguration;
import com.soltevo.nvpf.subplugin.tools.topology.VscTopology;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSphereConfiguration;
import com.soltevo.nvpf.subplugin.tools.vsphere.VSpherePrivilegeServiceFactory;

/**
 * What the host hands a sub-plug-in: the storage controllers it may use, the vCenter it serves,
 * the privilege services and the place of the VASA provider.
 */
public interface SharedSubPluginContext {

    StorageConfiguration getStorageConfiguration();

    VSphereConfiguration getVSphereConfiguration();

    VSpherePrivilegeServiceFactory getVSpherePrivilegeServiceFactory();

    VscTopology getVscTopology();
}
