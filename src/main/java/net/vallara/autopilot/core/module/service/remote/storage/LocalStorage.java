/*
 * Declares the SDK's shared key-value storage. Its editor batches generic puts, removes and two
 * named markers. Reads are typed and take a caller default, and fixed getters cover launch, login
 * and feature values.
 */
package net.vallara.autopilot.core.module.service.remote.storage;

import net.vallara.autopilot.core.module.Service;

/**
 * Shared key-value storage of the SDK: settings written from the remote config, and the values
 * shared by all accounts.
 */
public abstract class LocalStorage extends Service {

    /**
     * Changes are kept until apply().
     */
    public interface RemoteConfigEditor {
        void remove(String key);

        void putInt(String key, int value);

        void putBoolean(String key, boolean value);

        void putString(String key, String value);

        /**
         * Records that the framework was requested; isFrameworkRequested reads the same flag.
         */
        void markFrameworkRequested();

        /**
         * Stored as a long that getFirstLoginTimestamp reads back.
         */
        void setFirstLoginTimestamp(long timestamp);

        void apply();
    }

    public abstract RemoteConfigEditor edit();

    /**
     * Generic reads return the caller's default when the key is absent.
     */
    public abstract int getInt(String key, int defValue);

    public abstract String getString(String key, String defValue);

    public abstract boolean getBoolean(String key, boolean defValue);

    public abstract boolean isFrameworkRequested();

    public abstract String getSdkVersionOfLastLaunch();

    public abstract String getSdkVersionOfFirstLogin();

    public abstract int getLastAppVersionCode();

    public abstract long getFirstLoginTimestamp();

    public abstract long getLastLaunchTimestamp();

    public abstract int getLocalTestsetIndex();

    public abstract boolean needsLocalCases();

    public abstract boolean isEnterBackgroundUploadEnabled();
}
