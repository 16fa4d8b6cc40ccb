/*
 * Reads stored values through the provider's CALL_GET_SP_VALUE method and checks the type each one
 * comes back as. A second test checks that a release app gets nothing back. The release case is
 * forced by writing AppUtils' cachedDebuggable field, and the field is put back afterwards.
 */
package net.vallara.autopilot.core.call.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.vallara.autopilot.core.AutopilotProvider;
import net.vallara.autopilot.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferenceHandlerTest {

    /**
     * Each call sends only the key; the reply carries EXTRA_KEY_SP_VALUE only when a value is
     * served.
     */
    private static Bundle spValue(String key) {
        Context context = RuntimeEnvironment.getApplication();
        Bundle extras = new Bundle();
        extras.putString("EXTRA_KEY_SP_KEY", key);
        return context.getContentResolver().call(AutopilotProvider.getUri(context), "CALL_GET_SP_VALUE", null, extras);
    }

    @Test
    public void debuggableAppGetsStoredValuesByType() {
        // Filled on the first launch of the shared user property store.
        assertEquals("android", spValue("KEY_PLATFORM").getString("EXTRA_KEY_SP_VALUE"));
        // Kept per account.
        assertTrue(spValue("KEY_NEW_INITIAL_USER").getBoolean("EXTRA_KEY_SP_VALUE", false));
        Bundle width = spValue("KEY_SCREEN_WIDTH");
        // The width must come back as a Double, not as an int or float.
        assertTrue(width.get("EXTRA_KEY_SP_VALUE") instanceof Double);
        assertTrue(width.getDouble("EXTRA_KEY_SP_VALUE") > 0);

        // A key with no stored value leaves the extra out of the reply.
        assertFalse(spValue("KEY_NOT_STORED").containsKey("EXTRA_KEY_SP_VALUE"));
    }

    @Test
    public void releaseAppGetsNothing() throws Exception {
        Field cached = AppUtils.class.getDeclaredField("cachedDebuggable");
        cached.setAccessible(true);
        // With the cached flag set to false, AppUtils reports a release app without rebuilding
        // anything.
        cached.set(null, false);
        try {
            assertFalse(spValue("KEY_PLATFORM").containsKey("EXTRA_KEY_SP_VALUE"));
        } finally {
            // Done in finally so that the forced release value does not stay in place for later
            // tests in the process even when the assertion fails.
            cached.set(null, null);
        }
    }
}
