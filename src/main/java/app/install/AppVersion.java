/*
 * Reads version, OS and channel facts about the running app, caching the version code and name in
 * static fields after the first successful PackageManager lookup. A missing context or a failed
 * lookup is not cached, so the next call tries again. isSubscribed and isNewVersion read session
 * state from the framework instead of the package.
 */
package app.install;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelvinia.app.framework.AppContext;
import com.pelvinia.app.framework.SessionLifecycle;

public class AppVersion {
    /**
     * -1 marks the code as not yet read; any value of 0 or above is returned without a lookup.
     */
    private static int cachedVersionCode = -1;
    private static String cachedVersionName;

    public static int getVersionCode() {

        if (cachedVersionCode >= 0) {
            return cachedVersionCode;
        } else {
            // Returns -1 without caching while no context is available.
            if (AppContext.getContext() == null) {
                return -1;
            }
            PackageManager pm = AppContext.getContext().getPackageManager();
            try {
                cachedVersionCode = pm.getPackageInfo(AppContext.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // After NameNotFoundException the field is still -1, so -1 is returned and the lookup
            // repeats on the next call.
            return cachedVersionCode;
        }
    }

    public static String getVersionName() {
        // An empty cached name counts as unread, so an empty versionName is fetched again on each
        // call and reported as null.
        if (!TextUtils.isEmpty(cachedVersionName)) {
            return cachedVersionName;
        } else {
            if (AppContext.getContext() == null) {
                return null;
            }
            PackageManager pm = AppContext.getContext().getPackageManager();
            try {
                cachedVersionName = pm.getPackageInfo(AppContext.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
                if (cachedVersionName == null || cachedVersionName.length() <= 0) {
                    return null;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // When the lookup throws, this returns the previously cached value, which is null unless
        // an empty name was cached earlier.
        return cachedVersionName;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The distribution channel from the application meta-data "channel", "" when none is set.
     * Runs while the config store is being built, so it must not read ConfigAccessor.
     */
    public static String getChannel() {
        // Without a context, or when the metadata or the key is absent or the lookup fails, the
        // result is the empty string.
        if (AppContext.getContext() == null) {
            return "";
        }
        try {
            android.os.Bundle metaData = AppContext.getContext().getPackageManager()
                    .getApplicationInfo(AppContext.getContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.getString("channel") != null) {
                return metaData.getString("channel");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isSubscribed() {
        // True only when the session's source field equals 1.
        return AppContext.getSessionInfo().source == 1;
    }

    public static boolean isNewVersion() {
        return SessionLifecycle.isNewVersion();

    }
}
