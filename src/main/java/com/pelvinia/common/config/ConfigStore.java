/*
 * Loads one YAML asset into a tree of maps and lists and answers typed lookups by a path of keys.
 * init parses the asset, keeps the root only when it is a map, then broadcasts that loading
 * finished under the app's signature permission. Every getter goes through get, which descends one
 * map per key; the typed getters then convert the value or fall back to their default.
 */
package com.pelvinia.common.config;

import android.content.Context;
import android.content.Intent;

import app.commons.core.session.AppSession;

import org.yaml.snakeyaml.Yaml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One YAML config file from the app's assets. Getters walk the keys through nested maps; a missing
 * path or a value of another type gives the default.
 */
public class ConfigStore {
    private String configName;
    /**
     * Starts as an empty map, so lookups made before init, or after a failed load, return null or
     * the default.
     */
    private Map<?, ?> config = new HashMap<>();
    private boolean enabled;

    /**
     * Must not use ConfigAccessor: the store is cached only after this returns.
     */
    public void init(Context context, String configName, boolean upgraded) {
        this.configName = configName;
        try (InputStream in = context.getAssets().open(configName)) {
            Object loaded = new Yaml().load(in);
            // A document whose root is a list or a scalar leaves the earlier config in place.
            if (loaded instanceof Map) {
                config = (Map<?, ?>) loaded;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sent after the load attempt whether or not it succeeded, so listeners cannot assume the
        // values are present.
        Intent intent = new Intent("bf.commons.config.CONFIG_LOAD_FINISHED");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, AppSession.getBroadcastPermission(context));
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getConfigName() {
        return configName;
    }

    /**
     * Walks the keys in order; for example, keys "ads","enabled" read
     * config.get("ads").get("enabled"). With no keys it returns the root map, and a non-map value
     * partway down gives null.
     */
    private Object get(String... keys) {
        Object node = config;
        for (String key : keys) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    public Map<String, ?> getMap(String... keys) {
        Object value = get(keys);
        return value instanceof Map ? (Map<String, ?>) value : null;
    }

    public List<?> getList(String... keys) {
        Object value = get(keys);
        return value instanceof List ? (List<?>) value : null;
    }

    public String getText(String... keys) {
        Object value = get(keys);
        // Scalars are turned into text, so YAML 3 becomes "3" and true becomes "true"; maps and
        // lists give null.
        return value == null || value instanceof Map || value instanceof List ? null : value.toString();
    }

    public String getString(String defValue, String... keys) {
        String value = getText(keys);
        return value == null ? defValue : value;
    }

    public boolean getBoolean(String... keys) {
        return getBoolean(false, keys);
    }

    public boolean getBoolean(boolean defValue, String... keys) {
        Object value = get(keys);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Also accepts the text "TRUE" or "false" in any case; a missing value becomes "null" here
        // and falls through to the default.
        if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
            return Boolean.parseBoolean(String.valueOf(value));
        }
        return defValue;
    }

    public int getInt(int defValue, String... keys) {
        Object value = get(keys);
        if (value instanceof Number) {
            // A fraction is cut toward zero, so 2.9 gives 2; a long outside the int range is
            // narrowed by intValue.
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed before parsing, so " 42 " gives 42, while "4.5" fails to parse and
            // gives the default.
            return value instanceof String ? Integer.parseInt(((String) value).trim()) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    public float getFloat(float defValue, String... keys) {
        Object value = get(keys);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        try {
            return value instanceof String ? Float.parseFloat(((String) value).trim()) : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
