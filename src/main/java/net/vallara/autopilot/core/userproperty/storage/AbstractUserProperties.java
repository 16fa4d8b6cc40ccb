/*
 * Implements the device-info getters on top of four abstract read hooks. Each getter reads one
 * fixed key through a hook, and subclasses supply the storage behind the hooks plus the JSON that
 * toString prints. Numeric getters go through the WithDefault helpers, so an absent int or long
 * key reads as 0.
 */
package net.vallara.autopilot.core.userproperty.storage;

import com.google.gson.JsonObject;

import net.vallara.autopilot.core.internal.data.user.property.DeviceInfo;
import net.vallara.autopilot.utils.EndpointConfig;

abstract class AbstractUserProperties implements DeviceInfo {

    // Builds a JSON object with all stored properties
    protected abstract JsonObject buildPropertyMap();

    @Override
    public String toString() {
        // The string form is the JSON the subclass builds, so its content follows whatever keys
        // and values buildPropertyMap puts in.
        return buildPropertyMap().toString();
    }

    @Override
    public String getCustomerUserId() {
        return readString("KEY_CUSTOMER_USER_ID");
    }

    @Override
    public String getDeviceBrand() {
        return readString("KEY_DEVICE_BRAND");
    }

    @Override
    public String getBundleId() {
        return readString("KEY_BUNDLE_ID");
    }

    @Override
    public String getJsonId() {
        return readString("KEY_JSON_ID");
    }

    @Override
    public String getLanguage() {
        return readString("KEY_LANGUAGE");
    }

    @Override
    public String getOsVersion() {
        return readString("KEY_OS_VERSION");
    }

    @Override
    public String getAppVersion() {
        return readString("KEY_APP_VERSION");
    }

    @Override
    public String getSdkVersion() {
        return readString("KEY_SDK_VERSION");
    }

    @Override
    public String getPlatform() {
        return readString("KEY_PLATFORM");
    }

    @Override
    public String getDeviceId() {
        return readString("KEY_DEVICE_ID");
    }

    @Override
    public String getSimCountry() {
        return readString("KEY_SIM_COUNTRY");
    }

    @Override
    public String getApUid() {
        return readString("KEY_AP_UID");
    }

    @Override
    public String getDeviceModel() {
        return readString("KEY_DEVICE_MODEL");
    }

    @Override
    public String getClientDeviceId() {
        return readString("KEY_CLIENT_DEVICE_ID");
    }

    @Override
    public String getLocaleCountry() {
        return readString("KEY_LOCALE_COUNTRY");
    }

    @Override
    public int getAutopilotId() {
        return getIntWithDefault("KEY_AUTOPILOT_ID");
    }

    @Override
    public long getTimezone() {
        return getLongWithDefault("KEY_TIMEZONE");
    }

    @Override
    public boolean isUpgradeFromAppVersion() {
        // This flag passes its own default of true instead of using getBooleanWithDefault, so a
        // key that was never stored reads as true, not false.
        return readBoolean("KEY_IS_UPGRADE_FROM_APP_VERSION_WITH_OUT_AUTOPILOT", true);
    }

    @Override
    public String getAdvertisingId() {
        return readString("KEY_ADVERTISING_ID");
    }

    @Override
    public int getReportVersion() {
        return getIntWithDefault("KEY_VERSION_OF_SHARED_REAL_TIME_REPORT_PROPERTY");
    }

    @Override
    public int getApSegment() {
        return getIntWithDefault("KEY_AP_SEGMENT");
    }

    @Override
    public int getGdprConsentStatus() {
        // An absent key reads as 0 here, which falls through to the default branch below.
        int status = getIntWithDefault("KEY_GDPR_CONSENT_STATUS");
        // Only stored values 1 and 2 are returned unchanged. Any other value becomes 1 when
        // EndpointConfig.isEnabled() is true and 0 otherwise. Example: nothing stored and
        // isEnabled() false gives 0; a stored 5 with isEnabled() true gives 1.
        switch (status) {
            case 1:
            case 2:
                return status;
            default:
                return EndpointConfig.isEnabled() ? 1 : 0;
        }
    }

    @Override
    public int getScreenWidth() {
        return getIntWithDefault("KEY_SCREEN_WIDTH");
    }

    @Override
    public int getScreenHeight() {
        return getIntWithDefault("KEY_SCREEN_HEIGHT");
    }

    /**
     * The three typed hooks must return defaultValue for a missing key. readString takes no
     * default, so the subclass decides what an absent string reads as.
     */
    protected abstract boolean readBoolean(String key, boolean defaultValue);

    protected abstract int readInt(String key, int defaultValue);

    protected abstract long readLong(String key, long defaultValue);

    protected abstract String readString(String key);

    /**
     * The defaults are false, 0 and 0L. These helpers cannot tell a stored false or 0 from a
     * missing key, so code that needs that distinction must check presence separately.
     */
    protected boolean getBooleanWithDefault(String key) {
        return readBoolean(key, false);
    }

    protected int getIntWithDefault(String key) {
        return readInt(key, 0);
    }

    protected long getLongWithDefault(String key) {
        return readLong(key, 0);
    }
}
