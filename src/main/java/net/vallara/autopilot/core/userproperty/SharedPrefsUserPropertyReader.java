/*
 * Reads user property values straight from one SharedPreferences file, so each getter reflects
 * whatever has been applied to it. The editor uses hasKey to tell an absent key from one holding
 * the default value. toPropertyObject gathers the main values into one JSON object for toString.
 */
package net.vallara.autopilot.core.userproperty;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.JsonHelper;

public final class SharedPrefsUserPropertyReader extends AbstractUserPropertyReader {

    private final SharedPreferences prefs;

    SharedPrefsUserPropertyReader(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    @Override
    protected JsonObject toPropertyObject() {
        JsonObject json = new JsonObject();

        // An absent version key reads as 0.
        JsonHelper.put(json, "KEY_VERSION", Integer.valueOf(getStoredVersion()));
        // The custom property is placed as its raw stored string, not as parsed JSON.
        JsonHelper.put(json, "KEY_CUSTOM_USER_PROPERTY",
                getStringValue("KEY_CUSTOM_USER_PROPERTY"));
        JsonHelper.put(json, "KEY_NEW_INITIAL_USER", Boolean.valueOf(isNewInitialUser(false)));
        JsonHelper.put(json, "KEY_NEW_INITIAL_USER_OBJECTS", Boolean.valueOf(isNewInitialUser(true)));
        JsonHelper.put(json, "KEY_INSTALL_APP_VERSION", getInstallAppVersion());
        JsonHelper.put(json, "KEY_ACCOUNT_ID", getAccountId());
        return json;
    }

    @Override
    protected String getStringValue(String key) {
        // A missing key yields "" rather than null, so getInstallAppVersion, getAccountId and the
        // custom property parse all receive "" when nothing is stored.
        return getPrefs().getString(key, "");
    }

    protected boolean hasKey(String key) {
        // Returns true even when the stored value equals the default, which is what the editor's
        // "write if absent" rules need.
        return getPrefs().contains(key);
    }

    @Override
    protected int getIntValue(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    @Override
    protected boolean getBooleanValue(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }
}
