/*
 * Checks in Robolectric that AnalyticsFacade writes events as JSON lines to a log file only under
 * granted consent. Each test resets the singletons first, and every read of the log calls
 * HostTestSupport.flush.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvinia.app.HostTestSupport;
import com.pelvinia.app.framework.AppContext;
import com.pelvinia.app.framework.GdprConsentManager;
import com.pelvinia.app.framework.GdprConsentManager.ConsentState;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsFacadeTest {
    private File log;

    @Before
    public void setUp() throws Exception {
        // Resets the shared singletons so consent state from one test does not carry into the
        // next.
        HostTestSupport.resetSingletons();
        log = new File(AppContext.getContext().getFilesDir(), "analytics_events.log");
    }

    private List<String> lines() throws Exception {
        HostTestSupport.flush();
        // A missing log file counts as no events logged.
        return log.exists() ? Files.readAllLines(log.toPath()) : Collections.emptyList();
    }

    @Test
    public void acceptedEventReachesStoreWithPredefinedParamsCappedAtTen() throws Exception {
        assertEquals(ConsentState.ACCEPTED, GdprConsentManager.getConsentState());
        // Passes ten key/value pairs plus a trailing "odd" key that has no value. The record is
        // expected to hold exactly ten params, including the predefined UserSegment and
        // 3rdChannel, so supplied pairs do not all survive the cap.
        AnalyticsFacade.logEventWithParams("Purchase", "a", "1", "b", "2", "c", "3", "d", "4", "e", "5",
                "f", "6", "g", "7", "h", "8", "i", "9", "j", "10", "odd");
        List<String> lines = lines();
        assertEquals(1, lines.size());
        JsonObject record = JsonParser.parseString(lines.get(0)).getAsJsonObject();
        assertEquals("Purchase", record.get("name").getAsString());
        JsonObject params = record.getAsJsonObject("params");
        assertEquals(10, params.size());
        assertEquals("NormalUser", params.get("UserSegment").getAsString());
        assertEquals("GP", params.get("3rdChannel").getAsString());
    }

    @Test
    public void eventWithoutConsentIsDropped() throws Exception {
        Locale saved = Locale.getDefault();
        try {
            // Sets a French default locale, then invokes the private init by reflection so consent
            // is re-initialised under that locale; the saved locale is restored in finally.
            Locale.setDefault(Locale.FRANCE);
            Method init = GdprConsentManager.class.getDeclaredMethod("init");
            init.setAccessible(true);
            init.invoke(null);
            AnalyticsFacade.logEvent("BeforeConsent");
            GdprConsentManager.setGrantedConsent(false);
            AnalyticsFacade.logEventWithMap("Declined", Collections.singletonMap("k", "v"));
            // Neither the event logged before any grant nor the one logged after a refusal reaches
            // the file.
            assertEquals(Collections.emptyList(), lines());
            GdprConsentManager.setGrantedConsent(true);
            AnalyticsFacade.logEvent("Granted");
            // Only the event logged after consent is granted is written.
            assertEquals(1, lines().size());
        } finally {
            Locale.setDefault(saved);
        }
        // Reads the log again after the locale is restored and checks that the single written line
        // is not the declined event.
        assertFalse(lines().get(0).contains("Declined"));
    }
}
