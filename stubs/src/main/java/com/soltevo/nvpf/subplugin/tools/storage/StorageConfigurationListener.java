// Stand-in for the hosting framework's storage-configuration listener: called members only.
package com.soltevo.nvpf.subplugin.tools.storage;

import java.util.Collection;
import java.util.Set;

/** Told by a StorageConfiguration when its controllers change. */
public interface StorageConfigurationListener {

    void controllersAdded(Set<String> controllerIds);

    void controllersDeleted(Set<String> controllerIds);

    void controllersUpdated(Set<String> controllerIds);

    void allControllers(Collection<ControllerConfiguration> allControllers);
}
