/*
 * Backs the device-info properties with one Android SharedPreferences instance. Each read hook
 * forwards to the matching SharedPreferences getter with the caller's default, and strings read as
 * the empty string when absent. The AP UID getter falls back to UserIdStore when the stored value
 * is empty. buildPropertyMap collects the value of every getter, so the JSON reports derived
 * values such as the fallback UID and the normalized GDPR status, not raw stored ones.
 */
package net.vallara.autopilot.core.userproperty.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.JsonHelper;

public final class SharedPrefsUserProperties extends AbstractUserProperties {

    private final SharedPreferences preferences;

    /**
     * Package-private: the store builds this object over the same preferences file its editors
     * write to, so the values read here are those the editors have saved.
     */
    SharedPrefsUserProperties(Context context, SharedPreferences prefs) {
        this.preferences = prefs;
        this.context = context;
    }

    private final Context context;

    private SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Lets the editor tell an absent key from one stored with a value that looks like a default,
     * such as 0, false or "".
     */
    protected boolean containsKey(String key) {
        return getPreferences().contains(key);
    }

    @Override
    public String getApUid() {
        String apUid = super.getApUid();
        // TextUtils.isEmpty covers both the empty string that readString returns for a missing key
        // and a stored empty string. Both cases trigger the UserIdStore lookup.
        if (!TextUtils.isEmpty(apUid)) {
            return apUid;
        } else {
            return UserIdStore.getApUid(context);
        }
    }

    @Override
    protected boolean readBoolean(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    @Override
    protected int readInt(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    @Override
    protected long readLong(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    @Override
    protected String readString(String key) {
        // The "" default means a missing string key reads as empty here, which getApUid relies on
        // for its fallback.
        return getPreferences().getString(key, "");
    }

    @Override
    protected JsonObject buildPropertyMap() {
        // Each JSON key matches its preference key, but the value comes from the getter. So the
        // GDPR status is normalized, the AP UID may come from UserIdStore, and absent numeric keys
        // appear as 0.
        JsonObject props = new JsonObject();
        JsonHelper.put(props, "KEY_DEVICE_ID", getDeviceId());
        JsonHelper.put(props, "KEY_CLIENT_DEVICE_ID", getClientDeviceId());
        JsonHelper.put(props, "KEY_AP_UID", getApUid());
        JsonHelper.put(props, "KEY_BUNDLE_ID", getBundleId());
        JsonHelper.put(props, "KEY_PLATFORM", getPlatform());
        JsonHelper.put(props, "KEY_IS_UPGRADE_FROM_APP_VERSION_WITH_OUT_AUTOPILOT", isUpgradeFromAppVersion());
        JsonHelper.put(props, "KEY_GDPR_CONSENT_STATUS", getGdprConsentStatus());

        JsonHelper.put(props, "KEY_CUSTOMER_USER_ID", getCustomerUserId());
        JsonHelper.put(props, "KEY_AUTOPILOT_ID", getAutopilotId());
        JsonHelper.put(props, "KEY_OS_VERSION", getOsVersion());
        JsonHelper.put(props, "KEY_APP_VERSION", getAppVersion());
        JsonHelper.put(props, "KEY_DEVICE_BRAND", getDeviceBrand());
        JsonHelper.put(props, "KEY_DEVICE_MODEL", getDeviceModel());
        JsonHelper.put(props, "KEY_SDK_VERSION", getSdkVersion());
        JsonHelper.put(props, "KEY_JSON_ID", getJsonId());
        JsonHelper.put(props, "KEY_ADVERTISING_ID", getAdvertisingId());
        JsonHelper.put(props, "KEY_TIMEZONE", getTimezone());
        JsonHelper.put(props, "KEY_LANGUAGE", getLanguage());
        JsonHelper.put(props, "KEY_LOCALE_COUNTRY", getLocaleCountry());
        JsonHelper.put(props, "KEY_SIM_COUNTRY", getSimCountry());
        JsonHelper.put(props, "KEY_AP_SEGMENT", getApSegment());
        JsonHelper.put(props, "KEY_SCREEN_WIDTH", getScreenWidth());
        JsonHelper.put(props, "KEY_SCREEN_HEIGHT", getScreenHeight());
        JsonHelper.put(props, "KEY_VERSION_OF_SHARED_REAL_TIME_REPORT_PROPERTY", getReportVersion());
        return props;
    }
}
