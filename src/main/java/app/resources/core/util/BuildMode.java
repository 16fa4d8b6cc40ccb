/*
 * Reads the debuggable flag from the application info of the framework's stored context, and
 * reports false until that context has been set.
 */
package app.resources.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.pelvinia.app.framework.AppContext;

/**
 * Debug build means a debuggable application.
 */
public class BuildMode {
    public static boolean isDebug() {
        Context context = AppContext.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
