// Stand-in for the hosting framework's controller post-processor hook: called members only.
package com.soltevo.nvpf.subplugin.tools;

import com.soltevo.nvpf.subplugin.tools.storage.ControllerConfiguration;

/**
 * Called once for each controller configuration the hosted-mode context loads. direct is true
 * when the settings name the user's privileges on that controller explicitly, false when they
 * were left out (the processor may then fill them in).
 */
public interface ControllerPostProcessor {

    void postProcess(ControllerConfiguration config, boolean direct);
}
