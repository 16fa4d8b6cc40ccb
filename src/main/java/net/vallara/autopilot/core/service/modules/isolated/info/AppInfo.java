/*
 * Declares a read-only view of one module's app, device and user values, such as identifiers,
 * screen size, locale, versions, consent status and custom user properties.
 */
package net.vallara.autopilot.core.service.modules.isolated.info;

import net.vallara.autopilot.core.userproperty.CustomUserProperty;

public interface AppInfo {
    String getClientDeviceId();

    String getOsVersion();

    String getPlatform();

    int getScreenHeight();

    String getAdvertisingId();

    String getAppVersion();

    String getLocaleCountry();

    String getAccountId();

    CustomUserProperty getCustomUserProperty();

    long getTimezone();

    String getCustomerUserId();

    /**
     * The argument is the default for a user with no stored value.
     */
    boolean isNewInitialUser(boolean defaultValue);

    String getDeviceBrand();

    String getSimCountry();

    String getApUid();

    String getLanguage();

    String getDeviceModel();

    int getScreenWidth();

    String getBundleId();

    String getPackageName();

    String getDeviceId();

    int getGdprConsentStatus();

    int getAutopilotId();

    String getSdkVersion();

    int getApSegment();

    /**
     * MergedAppInfo computes this as the device info's report version plus the user property
     * version.
     */
    int getTotalCount();

    boolean isUpgradeFromAppVersion();

    String getInstallAppVersion();
}
