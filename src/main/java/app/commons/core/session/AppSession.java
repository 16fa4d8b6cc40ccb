package app.commons.core.session;

import android.content.Context;

/**
 * The framework's internal broadcasts are guarded by the app's own signature permission.
 */
public class AppSession {
    public static String getBroadcastPermission(Context context) {
        return context.getPackageName() + ".permission.BROADCAST";
    }
}
