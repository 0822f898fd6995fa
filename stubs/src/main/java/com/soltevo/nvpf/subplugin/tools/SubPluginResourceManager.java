// Stand-in for the hosting framework's resource manager: called members only.
package com.soltevo.nvpf.subplugin.tools;

import java.io.File;

/**
 * Maps resource names to files in the plug-in's data folder. The folder is given by the system
 * property "kamino.data.dir" (default: "data" under the working directory). The returned file
 * need not exist.
 */
public class SubPluginResourceManager {
    public static final String DATA_DIR_PROPERTY = "kamino.data.dir";

    private static final SubPluginResourceManager INSTANCE = new SubPluginResourceManager();

    public static SubPluginResourceManager getInstance() {
        return INSTANCE;
    }

    public File getDataFolder() {
        return new File(System.getProperty(DATA_DIR_PROPERTY, "data"));
    }

    public File getFileResource(String name) {
        return new File(getDataFolder(), name);
    }
}
