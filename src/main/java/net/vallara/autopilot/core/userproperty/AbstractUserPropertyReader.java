/*
 * Implements the reader contract on top of four lookups that subclasses supply: int, string and
 * boolean values by key, plus a JSON snapshot used by toString. Every public getter maps to one
 * fixed preference key, and its default is chosen here rather than in the subclass.
 */
package net.vallara.autopilot.core.userproperty;

import com.google.gson.JsonObject;

abstract class AbstractUserPropertyReader implements UserPropertyReader {

    @Override
    public boolean isNewInitialUser(boolean forObjects) {
        // An absent key reads as true, so a user counts as new until the editor stores false under
        // the matching key.
        return getBooleanValue(forObjects ?
                "KEY_NEW_INITIAL_USER_OBJECTS" :
                "KEY_NEW_INITIAL_USER", true);
    }

    public int getStoredVersion() {
        return getIntWithDefault("KEY_VERSION");
    }

    protected int getIntWithDefault(String key) {
        return getIntValue(key, 0);
    }

    protected boolean getBooleanWithDefault(String key) {
        return getBooleanValue(key, false);
    }

    @Override
    public String getInstallAppVersion() {
        return getStringValue("KEY_INSTALL_APP_VERSION");
    }

    @Override
    public String getAccountId() {
        return getStringValue("KEY_ACCOUNT_ID");
    }

    @Override
    public String toString() {
        return toPropertyObject().toString();
    }

    @Override
    public CustomUserProperty getCustomUserProperty() {
        // Each call parses the stored string again and returns a fresh instance, so callers never
        // share one object.
        return CustomUserProperty.fromJson(
                getStringValue("KEY_CUSTOM_USER_PROPERTY"));
    }

    @Override
    public int getUserPropertyVersion() {
        // This is the version inside the custom property JSON, not the separate KEY_VERSION value
        // that getStoredVersion reads.
        return getCustomUserProperty().getVersion();
    }

    protected abstract int getIntValue(String key, int defValue);

    protected abstract String getStringValue(String key);

    protected abstract boolean getBooleanValue(String key, boolean defValue);

    protected abstract JsonObject toPropertyObject();
}
