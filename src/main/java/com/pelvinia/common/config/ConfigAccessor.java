/*
 * Static entry point for reading configuration values. Every getter forwards its keys unchanged to
 * the ConfigManager singleton, which resolves the current config store on each call, so callers
 * need neither an instance nor a context.
 */
package com.pelvinia.common.config;

import java.util.List;
import java.util.Map;

/**
 * Config Accessor, get config info
 */
public class ConfigAccessor {

    private static boolean enabled = false;

    /**
     * @return name of the current configuration
     */
    public static String getConfigName() {
        return ConfigManager.getInstance().getConfigName();
    }

    /**
     * @return : is remote config is enabled
     */
    public static boolean isEnabled() {
        return enabled;
    }

    public static Map<String, ?> getMap(String... keys) {
        return ConfigManager.getInstance().getMap(keys);
    }

    public static String getText(String... keys) {
        return ConfigManager.getInstance().getText(keys);
    }

    public static boolean getBoolean(String... keys) {
        return ConfigManager.getInstance().getBoolean(keys);
    }

    public static List<?> getList(String... keys) {
        return ConfigManager.getInstance().getList(keys);
    }

    /**
     * The typed getters take the default value first because the keys are a varargs list and must
     * come last; the default is passed through to the store along with the keys.
     */
    public static int getInt(int defValue, String... keys) {
        return ConfigManager.getInstance().getInt(defValue, keys);
    }

    public static float getFloat(float defValue, String... keys) {
        return ConfigManager.getInstance().getFloat(defValue, keys);
    }

    public static boolean getBoolean(boolean defValue, String... keys) {
        return ConfigManager.getInstance().getBoolean(defValue, keys);
    }

    public static String getString(String defValue, String... keys) {
        return ConfigManager.getInstance().getString(defValue, keys);
    }
}
