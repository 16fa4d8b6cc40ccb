/*
 * Declares only getters, so each implementation decides where the values come from. Sixteen of
 * them return strings. Six return ints: the autopilot id, report version, segment, consent status
 * and the two screen sizes. The timezone is a long, and the upgrade flag a boolean.
 */
package net.vallara.autopilot.core.internal.data.user.property;

/**
 * Shared device and user properties, read through the user property store.
 */
public interface DeviceInfo {
    String getCustomerUserId();

    String getDeviceBrand();

    String getBundleId();

    String getJsonId();

    String getLanguage();

    String getOsVersion();

    String getAppVersion();

    String getSdkVersion();

    String getPlatform();

    String getDeviceId();

    String getSimCountry();

    String getApUid();

    String getDeviceModel();

    String getClientDeviceId();

    String getLocaleCountry();

    int getAutopilotId();

    long getTimezone();

    boolean isUpgradeFromAppVersion();

    String getAdvertisingId();

    int getReportVersion();

    int getApSegment();

    int getGdprConsentStatus();

    int getScreenWidth();

    int getScreenHeight();
}
