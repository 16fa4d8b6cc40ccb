package app.resources.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.pelvinia.app.framework.AppContext;

/**
 * The config file named by the application meta-data "bf.commons.config.CONFIG_NAME"; "" when
 * none is set, which selects the build mode's default file.
 */
public class ConfigProfile {
    public static String getName() {
        Context context = AppContext.getContext();
        if (context == null) {
            return "";
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.getString("bf.commons.config.CONFIG_NAME") != null) {
                return info.metaData.getString("bf.commons.config.CONFIG_NAME");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
