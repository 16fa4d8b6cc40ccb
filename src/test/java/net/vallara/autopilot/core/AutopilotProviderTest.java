/*
 * Exercises AutopilotProvider through ContentResolver.call with method names and Bundle extras,
 * the same way app code reaches it. The tests cover the conversion of the session end delay to
 * milliseconds, the reply to an unknown method, and that a call made through
 * ProviderUtils.callProvider reaches the session timer's listeners once. The uri is built once per
 * test instance from the application context.
 */
package net.vallara.autopilot.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import net.vallara.autopilot.core.module.service.remote.session.PopupTopicListener;
import net.vallara.autopilot.core.module.service.remote.session.SessionTimerComponent;
import net.vallara.autopilot.utils.ProviderUtils;

@RunWith(RobolectricTestRunner.class)
public class AutopilotProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri uri = AutopilotProvider.getUri(context);

    /** Job 2: the end delay comes from ConfigSettings in seconds and is served in ms. */
    @Test
    public void sessionEndDelayIsServedInMillisFromSettings() {
        Bundle reply = context.getContentResolver().call(uri, "CALL_GET_SESSION_END_DELAY", null, new Bundle());
        // The bundled setting of 10 seconds is served as 10 × 1000 = 10000 ms; the -1 default
        // would show that the extra was missing.
        assertEquals(10000L, reply.getLong("EXTRA_GET_SESSION_END_DELAY", -1));

        // Writing 30 into the provider's preferences changes the next reply to 30 × 1000 = 30000,
        // so the value is read on each call; commit writes it before the call below.
        context.getSharedPreferences("PREFS_AUTO_PILOT", 0).edit().putInt("prefs_key_session_end_delay", 30).commit();
        reply = context.getContentResolver().call(uri, "CALL_GET_SESSION_END_DELAY", null, new Bundle());
        assertEquals(30000L, reply.getLong("EXTRA_GET_SESSION_END_DELAY", -1));
    }

    /** Job 4: an unknown method answers an empty Bundle, never null. */
    @Test
    public void unknownMethodAnswersEmptyBundle() {
        Bundle reply = context.getContentResolver().call(uri, "CALL_NO_SUCH_METHOD", null, new Bundle());
        assertNotNull(reply);
        assertTrue(reply.isEmpty());
    }

    /** A handler's null reply becomes an empty Bundle, so ProviderUtils does not run the call again. */
    @Test
    public void stateChangingCallRunsOnceThroughProviderUtils() throws Exception {
        // Uses the AccountManager of the provider declared in the manifest, so the listener sits
        // on the same timer that the call below drives.
        SessionTimerComponent timer = AutopilotTestSupport.providerAccounts(context).getModuleRegistry()
                .getService(SessionTimerComponent.class);
        final AtomicInteger starts = new AtomicInteger();
        timer.addListener(new PopupTopicListener() {
            @Override
            public void onStart() {
                starts.incrementAndGet();
            }
        });
        // A second run of the call on a null reply would fire onStart again and make the count 2.
        ProviderUtils.callProvider(context, uri, "CALL_SESSION_START", null, new Bundle());
        assertEquals(1, starts.get());
    }
}
