package net.vallara.autopilot.core;

import android.content.ContentProviderClient;
import android.content.Context;

import java.lang.reflect.Field;

import net.vallara.autopilot.core.module.AccountManager;

/** Reaches the AccountManager that the manifest's AutopilotProvider built for this test's Application. */
public final class KernelTestSupport {
    private KernelTestSupport() {
    }

    public static AccountManager accountManager(Context context) throws Exception {
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient(AutopilotProvider.getUri(context));
        AutopilotProvider provider = (AutopilotProvider) client.getLocalContentProvider();
        client.close();
        Field field = AutopilotProvider.class.getDeclaredField("accountManager");
        field.setAccessible(true);
        return (AccountManager) field.get(provider);
    }

    /** Polls until the condition holds; background threads are real here. */
    public static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
