/*
 * Implements LocalStorage over a private SharedPreferences file. Each edit call wraps one
 * SharedPreferences editor, so puts, removes and the two markers reach the file only when apply is
 * called, and apply writes to disk in the background. The fixed getters read named keys with their
 * own defaults. needsLocalCases checks whether the version code key is present rather than reading
 * its value.
 */
package net.vallara.autopilot.core.module.service.remote.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * LocalStorage over the shared prefs file PREFS_AUTO_PILOT, the file of the default account's
 * ConfigState, which writes the last app version code read here.
 */
public class LocalStorageImpl extends LocalStorage {

    private SharedPreferences prefs;

    @Override
    protected boolean onInit() {
        // Private mode limits the file to this app.
        prefs = context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE);
        return true;
    }

    @Override
    public RemoteConfigEditor edit() {
        final SharedPreferences.Editor editor = prefs.edit();
        return new RemoteConfigEditor() {
            @Override
            public void remove(String key) {
                editor.remove(key);
            }

            @Override
            public void putInt(String key, int value) {
                editor.putInt(key, value);
            }

            @Override
            public void putBoolean(String key, boolean value) {
                editor.putBoolean(key, value);
            }

            @Override
            public void putString(String key, String value) {
                editor.putString(key, value);
            }

            @Override
            public void markFrameworkRequested() {
                // Only ever writes true; the flag can be reset only through remove with this key.
                editor.putBoolean("prefs_key_framework_requested", true);
            }

            @Override
            public void setFirstLoginTimestamp(long timestamp) {
                editor.putLong("prefs_key_first_login_timestamp", timestamp);
            }

            @Override
            public void apply() {
                // SharedPreferences.apply updates the in-memory values at once and writes the file
                // in the background, without reporting failure.
                editor.apply();
            }
        };
    }

    @Override
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    @Override
    public boolean isFrameworkRequested() {
        return prefs.getBoolean("prefs_key_framework_requested", false);
    }

    @Override
    public String getSdkVersionOfLastLaunch() {
        // Returns an empty string when the key is absent; the first-login version below behaves
        // the same way.
        return prefs.getString("prefs_key_sdk_version_of_last_launch", "");
    }

    @Override
    public String getSdkVersionOfFirstLogin() {
        return prefs.getString("prefs_key_sdk_version_of_first_login", "");
    }

    @Override
    public int getLastAppVersionCode() {
        // Returns 0 when the key is absent, which is why needsLocalCases checks the key itself.
        return prefs.getInt("prefs_key_last_app_version_code", 0);
    }

    @Override
    public long getFirstLoginTimestamp() {
        // Missing timestamps read as 0.
        return prefs.getLong("prefs_key_first_login_timestamp", 0L);
    }

    @Override
    public long getLastLaunchTimestamp() {
        return prefs.getLong("prefs_key_last_launch_timestamp", 0L);
    }

    @Override
    public int getLocalTestsetIndex() {
        return prefs.getInt("prefs_key_local_testset_index", 0);
    }

    /**
     * True until the first launch has recorded its app version code.
     */
    @Override
    public boolean needsLocalCases() {
        // contains can tell an absent key from a stored 0, while getLastAppVersionCode returns 0
        // in both cases.
        return !prefs.contains("prefs_key_last_app_version_code");
    }

    @Override
    public boolean isEnterBackgroundUploadEnabled() {
        // Defaults to enabled when nothing is stored.
        return prefs.getBoolean("prefs_key_enter_background_upload_enabled", true);
    }
}
