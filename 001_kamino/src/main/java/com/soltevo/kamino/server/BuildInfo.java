/*
 * Loads the build version and date once from the BuildInfoBundle resource bundle when the class is
 * first used, logs them, and serves them through static getters.
 */
package com.soltevo.kamino.server;

import com.soltevo.kamino.server.duplicator.UserPreferences;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Utility class for build version information, as set in BuildInfoBundle.
 * 
 */
public class BuildInfo {
    private static Logger logger = Logger.getLogger(BuildInfo.class);

    private static String buildNumber;
    private static String buildVersion;
    private static String buildDate;

    static {
        // A missing bundle or key throws here and fails class initialization, so later calls to
        // the getters fail as well.
        ResourceBundle s = ResourceBundle.getBundle("com.soltevo.kamino.server.BuildInfoBundle");
        logger.debug("All keys: " + s.getKeys());
        buildVersion = s.getString("buildVersion");
        buildDate = s.getString("buildDate");
        logger.info("=-=-= Kamino version: " + buildVersion + " =-=-=");
        logger.info("=-=-= Kamino build date: " + buildDate + " =-=-=");
        // force creation of instance
        UserPreferences.getInstance();
    }

    public static String getBuildVersion() {
        return buildVersion;
    }

    public static String getBuildDate() {
        return buildDate;
    }
}
