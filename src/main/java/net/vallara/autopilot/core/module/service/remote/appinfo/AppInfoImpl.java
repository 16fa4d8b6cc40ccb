/*
 * Keeps device and user properties in a UserPropertyStore and serves them through the AppInfo
 * service. onInit opens the store and fills the device keys with one save, but only when the store
 * reports its first launch; later launches keep the stored values. edit hands out a chaining
 * wrapper over a fresh store editor. onUpdate replaces the custom user property metas whenever a
 * remote config carries a user property section.
 */
package net.vallara.autopilot.core.module.service.remote.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import net.vallara.autopilot.core.internal.data.user.property.DeviceInfo;
import net.vallara.autopilot.core.service.config.remote.update.ConfigListener;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.userproperty.UserPropertyMeta;
import net.vallara.autopilot.core.userproperty.storage.UserPropertyBuilder;
import net.vallara.autopilot.core.userproperty.storage.UserPropertyStore;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AppVersionUtils;

/**
 * AppInfo over the shared UserPropertyStore. The device keys are filled on the store's first
 * launch; the custom user property metas follow the remote config.
 */
public class AppInfoImpl extends AppInfo implements ConfigListener {

    /**
     * Created and opened in onInit; every other method goes through it, so they rely on onInit
     * having succeeded.
     */
    private UserPropertyStore store;

    @Override
    protected boolean onInit() {
        store = new UserPropertyStore();
        // If the store fails to open, this service's init fails.
        if (!store.init(context)) {
            return false;
        }
        // Only the first launch writes device keys, so the random client id and segment drawn
        // below stay fixed for the install.
        if (store.isFirstLaunch()) {
            fillDeviceKeys(context, store.createEditor());
        }
        return true;
    }

    /**
     * Sets every device key through one editor and persists them together.
     */
    private static void fillDeviceKeys(Context context, UserPropertyBuilder editor) {
        Locale locale = Locale.getDefault();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // SIM country is empty without a telephony service. Timezone is the raw offset in whole
        // hours, ignoring daylight saving and truncated, so UTC+5:30 (19800000 ms) stores 5.
        // Screen size is pixels over density, truncated, so 1080 px at density 2.75 gives 392. The
        // segment ranges from 0 to 99.
        editor.setPlatform("android")
                .setOsVersion(Build.VERSION.RELEASE)
                .setDeviceBrand(Build.BRAND)
                .setDeviceModel(Build.MODEL)
                .setBundleId(context.getPackageName())
                .setJsonId(context.getPackageName())
                .setAppVersion(AppVersionUtils.getVersionName(context))
                .setSdkVersion(AppVersionUtils.getMetaDataString(context))
                .setLanguage(AppUtils.getLanguageTag())
                .setLocaleCountry(locale.getCountry())
                .setSimCountry(telephony == null ? "" : telephony.getSimCountryIso())
                .setTimezone(TimeZone.getDefault().getRawOffset() / 3600000)
                .setScreenWidth((int) (metrics.widthPixels / metrics.density))
                .setScreenHeight((int) (metrics.heightPixels / metrics.density))
                .setClientDeviceId(UUID.randomUUID().toString())
                .setApSegment(new Random().nextInt(100))
                .setUpgradeFromAppVersion(isUpgradeInstall(context));
        // One save persists the whole chain.
        editor.save();
    }

    /**
     * An app that was updated since its install ran an earlier version without this store.
     */
    private static boolean isUpgradeInstall(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Install and update times are equal until the package is updated once.
            return info.firstInstallTime != info.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup counts as a fresh install.
            return false;
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return store.getProperties();
    }

    @Override
    public List<UserPropertyMeta> getMetas() {
        return store.getCustomMetas();
    }

    @Override
    public RemoteAppInfoModuleEditor edit() {
        final UserPropertyBuilder editor = store.createEditor();
        // Each setter forwards to the store editor and returns this wrapper for chaining; apply is
        // the only call that saves.
        return new RemoteAppInfoModuleEditor() {
            @Override
            public RemoteAppInfoModuleEditor setDeviceId(String deviceId) {
                editor.setDeviceId(deviceId);
                return this;
            }

            @Override
            public RemoteAppInfoModuleEditor setApUid(String apUid) {
                editor.setApUid(apUid);
                return this;
            }

            @Override
            public RemoteAppInfoModuleEditor setGdprState(int gdprState) {
                editor.setGdprConsentStatus(gdprState);
                return this;
            }

            @Override
            public RemoteAppInfoModuleEditor setCustomerUserId(String customerUserId) {
                editor.setCustomerUserId(customerUserId);
                return this;
            }

            @Override
            public void apply() {
                editor.save();
            }
        };
    }

    @Override
    public void onUpdate(RemoteConfig config) {
        // Configs without a user property section leave the stored metas unchanged.
        if (config.getUserPropertyConfig() != null) {
            store.setCustomMetas(config.getUserPropertyConfig().getMetas());
        }
    }
}
