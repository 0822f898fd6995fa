// Stand-in for the controller library's settings: called members only.
package com.soltevo.offtap;

import java.util.Properties;

/** The library's settings, read from the given properties. */
public class OfftapPreferences {
    private final Properties properties;

    public OfftapPreferences(Properties properties) {
        this.properties = properties == null ? new Properties() : properties;
    }

    public String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public int getInt(String key, int defaultValue) {
        String value = properties.getProperty(key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
