/*
 * Declares a chainable editor over device, app, account, screen, locale and consent properties.
 * Each setter returns an editor so calls can be strung together, and save ends the chain.
 */
package net.vallara.autopilot.core.userproperty.storage;

/**
 * Editor of the shared user properties. Changes are kept until save().
 */
public interface UserPropertyBuilder {
    UserPropertyBuilder setDeviceId(String deviceId);

    UserPropertyBuilder setCustomerUserId(String customerUserId);

    UserPropertyBuilder setApUid(String apUid);

    UserPropertyBuilder setAutopilotId(int autopilotId);

    UserPropertyBuilder setBundleId(String bundleId);

    UserPropertyBuilder setAppVersion(String appVersion);

    UserPropertyBuilder setOsVersion(String osVersion);

    UserPropertyBuilder setPlatform(String platform);

    UserPropertyBuilder setDeviceBrand(String deviceBrand);

    UserPropertyBuilder setLanguage(String language);

    UserPropertyBuilder setSimCountry(String simCountry);

    UserPropertyBuilder setLocaleCountry(String localeCountry);

    UserPropertyBuilder setClientDeviceId(String clientDeviceId);

    UserPropertyBuilder setSdkVersion(String sdkVersion);

    UserPropertyBuilder setJsonId(String jsonId);

    UserPropertyBuilder setDeviceModel(String deviceModel);

    UserPropertyBuilder setAdvertisingId(String advertisingId);

    /**
     * Takes a segment index rather than a segment name.
     */
    UserPropertyBuilder setApSegment(int index);

    UserPropertyBuilder setUpgradeFromAppVersion(boolean upgradeFromAppVersion);

    UserPropertyBuilder setScreenWidth(int screenWidth);

    UserPropertyBuilder setScreenHeight(int screenHeight);

    UserPropertyBuilder setGdprConsentStatus(int status);

    /**
     * The timezone is passed as a long, not as a zone id string.
     */
    UserPropertyBuilder setTimezone(long timezone);

    /**
     * Returns nothing, so a caller cannot tell from this call whether the write succeeded.
     */
    void save();
}
