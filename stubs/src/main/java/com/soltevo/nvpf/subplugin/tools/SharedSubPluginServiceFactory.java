// Stand-in for the hosting framework's shared service factory: called members only.
package com.soltevo.nvpf.subplugin.tools;

import com.soltevo.nvpf.subplugin.tools.lockmanager.LockManager;

/** Hands out the services the host shares between its sub-plug-ins. */
public class SharedSubPluginServiceFactory {
    private static final LockManager LOCK_MANAGER = new LockManager();

    public static LockManager getLockManager() {
        return LOCK_MANAGER;
    }
}
