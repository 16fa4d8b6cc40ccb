/*
 * Checks, under Robolectric, that the config accessor of a debuggable app reads the debug YAML
 * asset, and that a session start broadcast triggers exactly one config load. The test then checks
 * that the load's finish broadcast leads to values written in PreferenceStore. setUp resets
 * singletons before each test so that every test starts before any load has run. loadFinishedSent
 * scans the broadcasts Robolectric recorded on the application.
 */
package com.pelvinia.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.analytics.AnalyticsFacade;

import com.pelvinia.app.HostTestSupport;
import com.pelvinia.app.framework.AppContext;

import lib.common.support.utils.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigAccessorTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Singletons otherwise keep state from an earlier test in the same process, so a load
        // already done there would hide the single load this test counts.
        HostTestSupport.resetSingletons();
        app = (Application) AppContext.getContext();
    }

    /**
     * Looks only at the broadcasts recorded by Robolectric's shadow application, so it finds none
     * before the first session start of this test.
     */
    private boolean loadFinishedSent() {
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "bf.commons.config.CONFIG_LOAD_FINISHED".equals(i.getAction()));
    }

    @Test
    public void debuggableAppReadsTheDebugYamlAsset() {
        // The default 99 would come back if the key path System, SessionEndConfig, Timeout were
        // absent, so 10 shows the asset was actually read.
        assertEquals("config-d.ya", ConfigAccessor.getConfigName());
        assertEquals(10, ConfigAccessor.getInt(99, "System", "SessionEndConfig", "Timeout"));
    }

    @Test
    public void sessionStartBroadcastLoadsStoreOnceAndDecidesFlyerFlag() {
        assertFalse(loadFinishedSent());
        AnalyticsFacade.startIfAccepted();
        // setPackage limits the broadcast to receivers in the app's own package.
        Intent start = new Intent("bf.diverse.session.SESSION_START").setPackage(app.getPackageName());
        app.sendBroadcast(start);
        // Receivers run on the main looper, which Robolectric holds paused; idling it delivers the
        // intent and runs whatever it posts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loadFinishedSent());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "bf.commons.config.CONFIG_LOAD_FINISHED".equals(i.getAction())).count());
        // The same start is sent again, and the count of finish broadcasts must stay at 1.
        app.sendBroadcast(start);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "bf.commons.config.CONFIG_LOAD_FINISHED".equals(i.getAction())).count());
        // EventTracker heard the load and decided the flyer flag (probability 100 -> true).
        assertTrue(PreferenceStore.getInstance(app).getBoolean("com.ihs.should.send.flyer", false));
        // The load stored this run's version for the next run's upgrade check.
        assertTrue(PreferenceStore.getInstance(app).getString("bf.app.config.LAST_VERSION_INFO", "").contains("\"versionCode\":1"));
    }
}
