/*
 * Asks PackageManager, through the app-wide context, whether packages are present. A missing
 * package yields false instead of an exception.
 */
package app.install;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pelvinia.app.framework.AppContext;

public class PackageChecks {
    public static boolean isPackageInstalled(String packageName) {
        // Catches any Exception, so a null context and an unknown package both give false.
        try {
            return AppContext.getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isMarketInstalled() {
        PackageManager packageManager = AppContext.getContext().getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) packageInfo.applicationInfo.loadLabel(packageManager);
            // A present package whose label is exactly "Market", or whose label is null, is
            // treated as not installed.
            if (label != null && !label.equals("Market")) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
