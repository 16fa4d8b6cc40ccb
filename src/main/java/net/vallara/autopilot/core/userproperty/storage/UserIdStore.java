package net.vallara.autopilot.core.userproperty.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the ap uid in its own preferences file, apart from the user property file, so it can be
 * read back when the property file has none.
 */
final class UserIdStore {

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("PREFS_AUTO_PILOT_AP_UID", Context.MODE_PRIVATE);
    }

    /**
     * A null id removes the stored one.
     */
    static void saveApUid(Context context, String apUid) {
        if (apUid == null) {
            getPreferences(context).edit().remove("KEY_AP_UID").apply();
        } else {
            getPreferences(context).edit().putString("KEY_AP_UID", apUid).apply();
        }
    }

    static String getApUid(Context context) {
        return getPreferences(context).getString("KEY_AP_UID", "");
    }
}
