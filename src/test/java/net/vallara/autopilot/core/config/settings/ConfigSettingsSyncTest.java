/*
 * Checks how ConfigSettings applies the settings block of a RemoteConfig. A full block overwrites
 * the stored values, a config with no block keeps them, and a block of nulls puts each value back
 * to its default. The service comes from the provider's own module registry, and the databases are
 * reset before each test so that values stored by an earlier test do not show up.
 */
package net.vallara.autopilot.core.config.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.autopilot.core.AutopilotTestSupport;
import net.vallara.autopilot.core.sync.config.RemoteConfig;
import net.vallara.autopilot.core.sync.config.SyncSettings;

@RunWith(RobolectricTestRunner.class)
public class ConfigSettingsSyncTest {

    @Before
    public void dropDatabaseHelpers() throws Exception {
        // Without this, helpers opened by an earlier test would keep that test's database files
        // and stored values.
        AutopilotTestSupport.resetDatabases();
    }

    /** Set fields overwrite the stored values, a config without settings keeps them, null fields fall back to the defaults. */
    @Test
    public void syncSettingsOverwriteAndClearTheStoredValues() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConfigSettings settings = AutopilotTestSupport.providerAccounts(context).getModuleRegistry().getService(ConfigSettings.class);

        // The constructor arguments are positional, and the getters below read them back in the
        // same order: 11 to 14, the language flag, 15 to 17, then the download and upload URLs.
        settings.onUpdate(new RemoteConfig.Builder().setSettings(new SyncSettings(11, 12, 13, 14, true, 15, 16, 17,
                "http://127.0.0.1:9/get", "http://127.0.0.1:9/submit")).build());
        // A config built without settings must not reset anything, so every assertion below still
        // sees the first update.
        settings.onUpdate(new RemoteConfig.Builder().build());
        assertEquals(11, settings.getCustomAudienceChangedInterval());
        assertEquals(12, settings.getConnectivityStatusChangedInterval());
        assertEquals(13, settings.getTimerGetInterval());
        assertEquals(14, settings.getSessionEndDelay());
        assertTrue(settings.isSupportLanguages());
        assertEquals(15, settings.getRtotPopupGetInterval());
        assertEquals(16, settings.getOneTimeGetInterval());
        assertEquals(17, settings.getObjectsGetInterval());
        // the app is debuggable, so the URLs are taken too
        assertEquals("http://127.0.0.1:9/get", settings.getRemoteConfigDownloadUrl());
        // A single download URL feeds both the remote config getter and the objects getter; the
        // upload URL does the same.
        assertEquals("http://127.0.0.1:9/get", settings.getObjectsDownloadUrl());
        assertEquals("http://127.0.0.1:9/submit", settings.getRemoteConfigUploadUrl());
        assertEquals("http://127.0.0.1:9/submit", settings.getObjectsUploadUrl());

        // A block whose fields are all null differs from having no block: here each field falls
        // back to its default.
        settings.onUpdate(new RemoteConfig.Builder().setSettings(new SyncSettings(null, null, null, null, null, null, null, null,
                null, null)).build());
        // The defaults are 300, 3600 and 10, where 10 is the session end delay, and the language
        // support flag turns false.
        assertEquals(300, settings.getCustomAudienceChangedInterval());
        assertEquals(3600, settings.getTimerGetInterval());
        assertEquals(10, settings.getSessionEndDelay());
        assertFalse(settings.isSupportLanguages());
        assertEquals("https://service.example/integration/autopilot/v5/get", settings.getRemoteConfigDownloadUrl());
        // with no stored URL the objects requests go to the service's own paths
        assertEquals("https://service.example/autopilot/v5/get", settings.getObjectsDownloadUrl());
        assertEquals("https://service.example/autopilot/v5/submit", settings.getObjectsUploadUrl());
    }
}
