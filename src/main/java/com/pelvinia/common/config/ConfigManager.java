/*
 * Lazily creates one ConfigStore per config file name and routes every value lookup to the store
 * for the currently selected profile. Each public method gets its store through the synchronized
 * getStore, which picks the file name and creates and initializes the store on first use. It also
 * records the running app version in preferences, so the next creation can tell whether the app
 * was upgraded. load and setEnabled only toggle the enabled flag of that store.
 */
package com.pelvinia.common.config;

import android.content.Context;
import android.text.TextUtils;

import app.install.AppVersion;
import app.resources.core.util.BuildMode;
import app.resources.core.util.ConfigProfile;
import lib.common.support.utils.PreferenceStore;
import lib.common.support.utils.VersionInfo;

import com.pelvinia.app.framework.AppContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Config manager, load the config files according to the configured profile name.
 */
public class ConfigManager {
    /**
     * Keyed by config file name and touched only inside the synchronized getStore, so access to it
     * is serialized.
     */
    private HashMap<String, ConfigStore> stores = new HashMap<>();

    private ConfigManager() {

    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ConfigManager instance = null;

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Uses the application context from AppContext, so these lookups work without a context from
     * the caller.
     */
    public String getConfigName() {
        return getStore(AppContext.getContext()).getConfigName();
    }

    public Map<String, ?> getMap(String... keys) {
        return getStore(AppContext.getContext()).getMap(keys);
    }

    public String getText(String... keys) {
        return getStore(AppContext.getContext()).getText(keys);
    }

    public boolean getBoolean(String... keys) {
        return getStore(AppContext.getContext()).getBoolean(keys);
    }

    public int getInt(int defValue, String... keys) {
        return getStore(AppContext.getContext()).getInt(defValue, keys);
    }

    public float getFloat(float defValue, String... keys) {
        return getStore(AppContext.getContext()).getFloat(defValue, keys);
    }

    public boolean getBoolean(boolean defValue, String... keys) {
        return getStore(AppContext.getContext()).getBoolean(defValue, keys);
    }

    public String getString(String defValue, String... keys) {
        return getStore(AppContext.getContext()).getString(defValue, keys);
    }

    /**
     * Set the enable status
     *
     * @param enabled : is config enabled
     */
    public void setEnabled(boolean enabled) {
        getStore(AppContext.getContext()).setEnabled(enabled);
    }

    public List<?> getList(String... keys) {
        return getStore(AppContext.getContext()).getList(keys);
    }

    /**
     * loading the configuration file by name
     *
     * @param context : context for configuration
     * @param enabled : enabled status
     */
    public void load(Context context, boolean enabled) {
        getStore(context).setEnabled(enabled);
    }

    /*
     * Get & Init config store
     */
    private synchronized ConfigStore getStore(Context context) {
        // The profile name is read on every call, so changing the profile switches later lookups
        // to a different cached store; an empty name falls back to the debug or release file.
        String configName = ConfigProfile.getName();
        if (TextUtils.isEmpty(configName)) {
            if (BuildMode.isDebug()) {
                configName = "config-d.ya";
            } else {
                configName = "config-r.ya";
            }
        }
        ConfigStore store = stores.get(configName);
        if (store == null) {
            store = new ConfigStore();
            String lastVersionStr = PreferenceStore.getInstance(context).getString("bf.app.config.LAST_VERSION_INFO", null);
            VersionInfo lastVersionInfo = VersionInfo.parse(lastVersionStr);

            if (context == null) {
                context = AppContext.getContext();
            }
            // The last argument is true only when a saved version record parses and the current
            // version code is higher, for example saved 41 and running 42; with no parsed record
            // it is false.
            store.init(context, configName, lastVersionInfo != null && AppVersion.getVersionCode() > lastVersionInfo.versionCode);

            VersionInfo versionInfo = new VersionInfo();
            versionInfo.versionCode = AppVersion.getVersionCode();
            versionInfo.versionName = AppVersion.getVersionName();
            versionInfo.channel = AppVersion.getChannel();

            // Written after each new store, so a store for another config name created later in
            // the same version sees an equal version code and gets false.
            PreferenceStore.getInstance(context).putString("bf.app.config.LAST_VERSION_INFO", versionInfo.toString());

            stores.put(configName, store);
        }
        return store;
    }
}
