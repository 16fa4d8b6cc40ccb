/*
 * Receives activity start and stop calls sent through the content resolver and passes the activity
 * key to the SessionController singleton. Only call does any work; the query, insert, update,
 * delete and type methods return null or 0. getSessionUri builds the content URI from the app's
 * package name and caches it for all later callers.
 */
package net.vallara.autopilot.session;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.autopilot.utils.AutopilotLog;

public class SessionProvider extends ContentProvider {
    private static final String CALL_SESSION_ON_ACTIVITY_START = "CALL_SESSION_ON_ACTIVITY_START";
    private static final String CALL_SESSION_ON_ACTIVITY_STOP = "CALL_SESSION_ON_ACTIVITY_STOP";
    public static final String EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME = "EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME";

    /**
     * Cached from the first non-null context and reused whatever context is passed later.
     */
    private static Uri cachedUri = null;

    public static Uri getSessionUri(Context context) {
        if (cachedUri != null) {
            return cachedUri;
        }

        if (context == null) {
            // Uri.EMPTY is not cached, so a later call with a context still builds the real URI.
            return Uri.EMPTY;
        }

        // For example, package "com.example.app" gives authority
        // "com.example.app.net.vallara.autopilot.session.SessionProvider". It must match the
        // authority this provider is registered under, or resolver calls cannot reach it.
        String authority = context.getPackageName() + ".net.vallara.autopilot.session.SessionProvider";
        cachedUri = Uri.parse("content://" + authority);
        return cachedUri;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext();
        if (context == null) {
            // With no context the reply is null, so ProviderUtils.callProvider retries and then
            // falls back to an empty bundle.
            return null;
        }
        SessionController controller = SessionController.getInstance(getContext());
        if (controller != null && extras != null) {
            AutopilotLog.logDebug("SessionProvider", "call()  method = " + method + " extras = " + extras);
            Bundle bundle = new Bundle();
            // An unknown method falls to default and still gets an empty, non-null bundle.
            switch (method) {
                case CALL_SESSION_ON_ACTIVITY_START:
                    // A call without the key changes nothing but still gets a non-null reply.
                    if (extras.containsKey(EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME)) {
                        String activityClassUniqueName = extras.getString(EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME);
                        // This only posts to the controller's worker thread, so call returns
                        // before the count changes.
                        controller.onActivityStart(activityClassUniqueName);
                    }
                    break;
                case CALL_SESSION_ON_ACTIVITY_STOP:
                    if (extras.containsKey(EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME)) {
                        String activityClassUniqueName = extras.getString(EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME);
                        controller.onActivityStop(activityClassUniqueName);
                    }
                    break;
                default: break;
            }

            // The reply is empty but non-null, so the caller's retry loop ends on its first
            // attempt.
            return bundle;
        }
        // Reached when extras is null; ProviderUtils then retries and ends with an empty bundle.
        return null;
    }

    @Override
    public boolean onCreate() {
        // true reports a successful load; nothing is set up here because the controller is created
        // lazily in call.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
