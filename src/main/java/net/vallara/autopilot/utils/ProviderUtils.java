/*
 * Wraps ContentResolver.call with retries so callers always get a Bundle back. callProviderAsync
 * hands the same call to TaskExecutor.execute and drops the result.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import net.vallara.autopilot.core.TaskExecutor;

public class ProviderUtils {

    public static void callProviderAsync(final Context context, final Uri uri, final String method, final String arg, final Bundle extras) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                callProvider(context, uri, method, arg, extras);
            }
        });
    }

    // Retries while the provider returns null, then makes one last attempt; never returns null
    public static Bundle callProvider(Context context, Uri uri, String method, String arg, Bundle extras) {
        Bundle bundle = null;
        // Three tries with a 3 ms pause after each null reply, then the call after the loop, so at
        // most four calls in all.
        int maxAttempt = 3;
        try {
            for (int i = 0; i < maxAttempt; i++) {
                bundle = context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
                if (bundle != null) {
                    return bundle;
                } else {
                    try {
                        Thread.sleep(3L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            bundle = context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException exception) {
        }

        // A SecurityException, IllegalStateException or IllegalArgumentException, such as the one
        // for an unknown authority, ends the attempts with bundle still null, so an empty bundle
        // is returned and callers cannot tell it from an empty reply.
        if (bundle == null) {
            bundle = new Bundle();
        }
        return bundle;
    }
}
