/*
 * Checks loading of the bundled config asset. At start its topics, cases and settings reach their
 * listeners. An unknown config file name, a missing referenced asset and a checksum mismatch are
 * each reported as an AssertionError whose message is matched.
 */
package net.vallara.autopilot.core.service.config.local.loader.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.autopilot.core.AutopilotTestSupport;

@RunWith(RobolectricTestRunner.class)
public class LocalConfigLoadTest {

    @Before
    public void dropDatabaseHelpers() throws Exception {
        AutopilotTestSupport.resetDatabases();
    }

    /** At start the bundled asset gives the topics, their default cases, the local lifetime case and the settings. */
    @Test
    public void bundledConfigReachesItsListenersAtStart() {
        Context context = RuntimeEnvironment.getApplication();
        // "Welcome" is topic-1001's bundled default title.
        assertEquals("Welcome", AutopilotTestSupport.topicConfig(context, "topic-1001").getString(context, "title", ""));
        // debuggable: the case of local_testsets_order's segment replaces the default "blue"
        assertEquals("green", AutopilotTestSupport.topicConfig(context, "topic-1002").getString(context, "color", ""));
        // The bundled settings store 3600 under prefs_key_timer_get_interval; the -1 default tells
        // a missing key apart.
        assertEquals(3600, context.getSharedPreferences("PREFS_AUTO_PILOT", Context.MODE_PRIVATE)
                .getInt("prefs_key_timer_get_interval", -1));
    }

    @Test
    public void missingConfigAssetMissingFileAndBadChecksumAreReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Rewrites the manifest meta-data that names the config asset, so LocalConfigUpdater looks
        // for a file that does not exist and reports "parse failed".
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("net.vallara.autopilot.SDKConfigFileName", "no_such_config.json");
        assertReported("parse failed", () -> new LocalConfigUpdater(context, null, null, null, null, null, null).update());

        // The first descriptor names an asset that does not exist. The second names the real
        // config asset with an md5 that its content does not match.
        assertReported("not found", () -> new AssetChecksumVerifier(context, config("\"file_name\":\"no_such_file.png\"")).verifyAssets());
        assertReported("does not match", () -> new AssetChecksumVerifier(context,
                config("\"file_name\":\"autopilot_config.json\",\"md5\":\"00000000000000000000000000000000\"")).verifyAssets());
    }

    /**
     * Wraps a descriptor into a minimal config: one one_time topic "t" whose "image" variation has
     * type url and takes the descriptor as its value object. For example,
     * "\"file_name\":\"x.png\"" becomes ...{"value":{"file_name":"x.png"}}....
     */
    private static JsonObject config(String descriptor) {
        return JsonParser.parseString("{\"topics\":{\"t\":{\"topic_type\":\"one_time\",\"variations\":{\"image\":"
                + "{\"type\":\"url\",\"value\":{" + descriptor + "}}}}}}").getAsJsonObject();
    }

    /**
     * A report surfaces as an AssertionError, and its message must contain the given text.
     */
    private static void assertReported(String text, Runnable run) {
        try {
            run.run();
            fail("nothing reported");
        } catch (AssertionError e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }
}
