package com.pelvinia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lib.common.support.utils.BackgroundExecutor;

/** Test helpers: reset the host singletons that outlive one test's Application, and wait for background work. */
public final class HostTestSupport {
    private HostTestSupport() {
    }

    /** Drops the process-wide singletons so each test starts on its own Application. */
    public static void resetSingletons() throws Exception {
        for (String name : new String[]{"com.pelvinia.app.framework.inner.SessionManager",
                "com.pelvinia.common.config.ConfigManager", "app.analytics.AnalyticsManager"}) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Waits until BackgroundExecutor has run what was queued, then runs the main looper's due work. */
    public static void flush() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        BackgroundExecutor.execute(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("background executor stuck");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
