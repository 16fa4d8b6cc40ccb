package net.vallara.autopilot.core.service.modules.isolated.info;

import net.vallara.autopilot.core.userproperty.CustomUserProperty;

/**
 * App and device properties for one module. MergedAppInfo takes a few from the per-module user
 * properties and the rest from the shared device info.
 */
public interface AppInfo {
    String getAdvertisingId();

    String getAndroidId();

    String getAppName();

    int getBuildNumber();

    String getCarrier();

    String getChannel();

    String getCountry();

    String getDeviceId();

    CustomUserProperty getExtraInfo();

    long getInstallTime();

    String getInstallSource();

    /**
     * In MergedAppInfo the argument is the default passed on to isNewInitialUser.
     */
    boolean isAllowed(boolean z);

    String getLanguage();

    String getLocale();

    String getManufacturer();

    String getModel();

    String getNetworkType();

    int getOsVersionCode();

    String getOsVersion();

    String getPackageName();

    String getRegion();

    int getScreenHeight();

    int getScreenWidth();

    String getSdkVersion();

    int getTargetVersion();

    int getTotalCount();

    boolean isDebug();

    String getUserAgent();
}
