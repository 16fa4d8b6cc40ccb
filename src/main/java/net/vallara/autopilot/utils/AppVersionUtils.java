package net.vallara.autopilot.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppVersionUtils {

    /**
     * Returns -1 when context is null or the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        if (context == null) {
            return -1;
        }
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return -1;
        }
        return packageInfo.versionCode;
    }

    /**
     * Never returns null; "" stands for unavailable.
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return "";
        }
        if (packageInfo.versionName == null) {
            return "";
        }
        return packageInfo.versionName;
    }

    /**
     * Returns "" when context is null or the app has no meta-data, but Bundle.getString gives null
     * when the meta-data lacks this key.
     */
    public static String getMetaDataString(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData.getString(EndpointConfig.getVersionMetaKey());
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            e.printStackTrace();
        }
        return "";
    }

    private static PackageInfo getPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        try {
            // Flag 0 asks for no optional data; only the version fields are read.
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
        }
        return null;
    }

    /**
     * Compares the prefixes of two version strings, comparing consecutive components
     * separated by dots, up to the first {@code prefixLength} components.
     *
     * <p>Example Usage:</p>
     *
     * <pre>
     * {@code
     * String a = "1.4.3.5.6.8";
     * String b = "1.4.3.8.2.6";
     *
     * int result = compareVersionPrefix(a, b, 2); // result will be 0 (same)
     *
     * result = compareVersionPrefix(a, b, 3); // result will be 0 (same)
     *
     * result = compareVersionPrefix(a, b, 6); // result will be -1 (a < b)
     * }
     * </pre>
     *
     * @param versionA     The first version string to compare.
     * @param versionB     The second version string to compare.
     * @param prefixLength The number of components to compare from each version string.
     * @return 0 if the version strings are the same, -1 if {@code versionA} is less than
     * {@code versionB}, or 1 if {@code versionA} is greater than {@code versionB}.
     */
    public static int compareVersionPrefix(String versionA, String versionB, int prefixLength) {
        // A null or empty version sorts before any non-empty one.
        if (TextUtils.isEmpty(versionA) && TextUtils.isEmpty(versionB)) {
            return 0;   // versionA == versionB
        } else if (TextUtils.isEmpty(versionA)) {
            return -1;  // versionA < versionB
        } else if (TextUtils.isEmpty(versionB)) {
            return 1;   // versionA > versionB
        }
        String[] partsA = versionA.split("\\.");
        String[] partsB = versionB.split("\\.");

        for (int i = 0; i < prefixLength; i++) {
            if (i < partsA.length && i < partsB.length) {
                if (Integer.parseInt(partsA[i]) < Integer.parseInt(partsB[i])) {
                    return -1;  // versionA < versionB
                } else if (Integer.parseInt(partsA[i]) > Integer.parseInt(partsB[i])) {
                    return 1;   // versionA > versionB
                }
            } else if (i < partsA.length) {
                // Compare rest version with 0, like 1.2.0 == 1.2
                if (Integer.parseInt(partsA[i]) != 0) {
                    return 1;   // versionA > versionB
                }
            } else if (i < partsB.length) {
                if (Integer.parseInt(partsB[i]) != 0) {
                    return -1;  // versionA < versionB
                }
            }
        }
        return 0;   // versionA == versionB
    }
}
