/*
 * Presents one module's AppInfo by combining a per-module UserPropertyReader with the shared
 * DeviceInfo, both captured at construction. Each getter delegates to exactly one source. toString
 * and getTotalCount are the only members that combine both sources.
 */
package net.vallara.autopilot.core.service.modules.isolated.info;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import net.vallara.autopilot.core.userproperty.CustomUserProperty;
import net.vallara.autopilot.core.userproperty.UserPropertyReader;
import net.vallara.autopilot.core.internal.data.user.property.DeviceInfo;

/**
 * localInfo is the per-module user property reader and remoteInfo the shared device info. Only
 * isNewInitialUser, getInstallAppVersion, getAccountId, getCustomUserProperty, getTotalCount and
 * part of toString read localInfo.
 */
final class MergedAppInfo implements AppInfo {
    private final UserPropertyReader localInfo;
    private final DeviceInfo remoteInfo;

    MergedAppInfo(UserPropertyReader localInfo, DeviceInfo remoteInfo) {
        this.localInfo = localInfo;
        this.remoteInfo = remoteInfo;
    }

    @Override
    public boolean isNewInitialUser(boolean defaultValue) {
        return this.localInfo.isNewInitialUser(defaultValue);
    }

    @Override
    public int getScreenHeight() {
        return this.remoteInfo.getScreenHeight();
    }

    @Override
    public String getPackageName() {
        // Returns the device info's getJsonId value.
        return this.remoteInfo.getJsonId();
    }

    @Override
    public String getPlatform() {
        return this.remoteInfo.getPlatform();
    }

    @Override
    public String getInstallAppVersion() {
        return this.localInfo.getInstallAppVersion();
    }

    @Override
    public int getApSegment() {
        return this.remoteInfo.getApSegment();
    }

    @Override
    public String getAppVersion() {
        return this.remoteInfo.getAppVersion();
    }

    @Override
    public String getSdkVersion() {
        return this.remoteInfo.getSdkVersion();
    }

    @Override
    public String getDeviceId() {
        return this.remoteInfo.getDeviceId();
    }

    // Merges both JSON representations, local entries overriding remote ones
    @Override
    public String toString() {
        JsonParser parser = new JsonParser();
        // Both toString outputs must parse to JSON objects; Gson's getAsJsonObject throws
        // IllegalStateException otherwise.
        JsonObject merged = parser.parse(this.remoteInfo.toString()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : parser.parse(this.localInfo.toString()).getAsJsonObject().entrySet()) {
            // add replaces an existing key, e.g. remote {"a":1,"b":2} and local {"b":3} give
            // {"a":1,"b":3}.
            merged.add(entry.getKey(), entry.getValue());
        }
        return merged.toString();
    }

    @Override
    public String getAccountId() {
        return this.localInfo.getAccountId();
    }

    @Override
    public boolean isUpgradeFromAppVersion() {
        return this.remoteInfo.isUpgradeFromAppVersion();
    }

    @Override
    public String getDeviceBrand() {
        return this.remoteInfo.getDeviceBrand();
    }

    @Override
    public String getLocaleCountry() {
        return this.remoteInfo.getLocaleCountry();
    }

    @Override
    public int getAutopilotId() {
        return this.remoteInfo.getAutopilotId();
    }

    @Override
    public String getLanguage() {
        return this.remoteInfo.getLanguage();
    }

    @Override
    public String getApUid() {
        return this.remoteInfo.getApUid();
    }

    @Override
    public int getScreenWidth() {
        return this.remoteInfo.getScreenWidth();
    }

    @Override
    public String getBundleId() {
        return this.remoteInfo.getBundleId();
    }

    @Override
    public String getAdvertisingId() {
        return this.remoteInfo.getAdvertisingId();
    }

    @Override
    public String getDeviceModel() {
        return this.remoteInfo.getDeviceModel();
    }

    @Override
    public String getOsVersion() {
        return this.remoteInfo.getOsVersion();
    }

    @Override
    public String getClientDeviceId() {
        return this.remoteInfo.getClientDeviceId();
    }

    @Override
    public long getTimezone() {
        return this.remoteInfo.getTimezone();
    }

    @Override
    public String getCustomerUserId() {
        return this.remoteInfo.getCustomerUserId();
    }

    @Override
    public CustomUserProperty getCustomUserProperty() {
        return this.localInfo.getCustomUserProperty();
    }

    @Override
    public String getSimCountry() {
        return this.remoteInfo.getSimCountry();
    }

    @Override
    public int getGdprConsentStatus() {
        return this.remoteInfo.getGdprConsentStatus();
    }

    @Override
    public int getTotalCount() {
        // Sums the two counters, e.g. report version 5 and user property version 2 give 7.
        return this.remoteInfo.getReportVersion() + this.localInfo.getUserPropertyVersion();
    }
}
