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
 * isAllowed, getUserAgent, getDeviceId, getExtraInfo, getTotalCount and part of toString read
 * localInfo.
 */
final class MergedAppInfo implements AppInfo {
    private final UserPropertyReader localInfo;
    private final DeviceInfo remoteInfo;

    MergedAppInfo(UserPropertyReader localInfo, DeviceInfo remoteInfo) {
        this.localInfo = localInfo;
        this.remoteInfo = remoteInfo;
    }

    @Override
    public boolean isAllowed(boolean defaultValue) {
        return this.localInfo.isNewInitialUser(defaultValue);
    }

    @Override
    public int getBuildNumber() {
        return this.remoteInfo.getScreenHeight();
    }

    @Override
    public String getPackageName() {
        return this.remoteInfo.getJsonId();
    }

    @Override
    public String getAppName() {
        return this.remoteInfo.getPlatform();
    }

    @Override
    public String getUserAgent() {
        // Returns the install app version that AppInfoModuleImpl stores on a first, non-debug
        // launch.
        return this.localInfo.getInstallAppVersion();
    }

    @Override
    public int getTargetVersion() {
        return this.remoteInfo.getApSegment();
    }

    @Override
    public String getChannel() {
        return this.remoteInfo.getAppVersion();
    }

    @Override
    public String getSdkVersion() {
        return this.remoteInfo.getSdkVersion();
    }

    @Override
    public String getRegion() {
        return this.remoteInfo.getDeviceId();
    }

    // Merges both JSON representations, local entries overriding remote ones
    @Override
    public String toString() {
        // Both toString results must parse as JSON objects, or getAsJsonObject throws. For
        // example, remote {"a":1,"b":2} with local {"b":3} gives {"a":1,"b":3}.
        JsonParser parser = new JsonParser();
        JsonObject merged = parser.parse(this.remoteInfo.toString()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : parser.parse(this.localInfo.toString()).getAsJsonObject().entrySet()) {
            merged.add(entry.getKey(), entry.getValue());
        }
        return merged.toString();
    }

    @Override
    public String getDeviceId() {
        // AppInfoModuleImpl sets the account id to the module name.
        return this.localInfo.getAccountId();
    }

    @Override
    public boolean isDebug() {
        return this.remoteInfo.isUpgradeFromAppVersion();
    }

    @Override
    public String getLanguage() {
        return this.remoteInfo.getDeviceBrand();
    }

    @Override
    public String getCountry() {
        return this.remoteInfo.getLocaleCountry();
    }

    @Override
    public int getScreenWidth() {
        return this.remoteInfo.getAutopilotId();
    }

    @Override
    public String getModel() {
        return this.remoteInfo.getLanguage();
    }

    @Override
    public String getManufacturer() {
        return this.remoteInfo.getApUid();
    }

    @Override
    public int getOsVersionCode() {
        return this.remoteInfo.getScreenWidth();
    }

    @Override
    public String getOsVersion() {
        return this.remoteInfo.getBundleId();
    }

    @Override
    public String getCarrier() {
        return this.remoteInfo.getAdvertisingId();
    }

    @Override
    public String getNetworkType() {
        return this.remoteInfo.getDeviceModel();
    }

    @Override
    public String getAndroidId() {
        return this.remoteInfo.getOsVersion();
    }

    @Override
    public String getAdvertisingId() {
        return this.remoteInfo.getClientDeviceId();
    }

    @Override
    public long getInstallTime() {
        return this.remoteInfo.getTimezone();
    }

    @Override
    public String getInstallSource() {
        return this.remoteInfo.getCustomerUserId();
    }

    @Override
    public CustomUserProperty getExtraInfo() {
        return this.localInfo.getCustomUserProperty();
    }

    @Override
    public String getLocale() {
        return this.remoteInfo.getSimCountry();
    }

    @Override
    public int getScreenHeight() {
        return this.remoteInfo.getGdprConsentStatus();
    }

    @Override
    public int getTotalCount() {
        // The sum changes when either side's version changes, e.g. 3 + 2 = 5.
        return this.remoteInfo.getReportVersion() + this.localInfo.getUserPropertyVersion();
    }
}
