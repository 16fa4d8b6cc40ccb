/*
 * Exercises GdprConsentManager under Robolectric. It covers how init classifies the user from the
 * default locale and then the SIM country, how granting or declining consent maps to a
 * ConsentState, and how both decisions are stored in the "BFGdprConsent" preference store. Stored
 * values are written in the background, so each read of one follows HostTestSupport.flush. The
 * tests change the process-wide default locale, and restoreLocale puts it back after each test so
 * later tests start from the same locale.
 */
package com.pelvinia.app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelvinia.app.HostTestSupport;
import com.pelvinia.app.framework.GdprConsentManager.ConsentState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lib.common.support.utils.PreferenceStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GdprConsentManagerTest {
    /**
     * Captured when the test instance is created, before any test body changes the default locale.
     */
    private final Locale savedLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    /**
     * Sets the SIM country ISO on the shadow TelephonyManager, the fallback init consults when the
     * locale does not mark a GDPR user.
     */
    private static void setSim(String iso) {
        TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso(iso);
    }

    @Test
    public void appStartDecidesGdprUserFromLocaleThenSim() throws Exception {
        // AppContext.onCreate ran init: US locale, no SIM country -> not a GDPR user -> ACCEPTED.
        assertFalse(GdprConsentManager.isGdprUser());
        assertEquals(ConsentState.ACCEPTED, GdprConsentManager.getConsentState());

        Locale.setDefault(Locale.GERMANY);
        GdprConsentManager.init();
        assertTrue(GdprConsentManager.isGdprUser());
        assertEquals(ConsentState.TO_BE_CONFIRMED, GdprConsentManager.getConsentState());
        HostTestSupport.flush();
        // A stored GdprUserState of 1 goes with a GDPR user. The 0 passed here is only the default
        // returned when nothing was stored.
        assertEquals(1, PreferenceStore.getInstance(null, "BFGdprConsent").getInt("GdprUserState", 0));

        // A non-EEA locale falls back to the SIM country, compared case-insensitively.
        Locale.setDefault(Locale.US);
        setSim("fr");
        GdprConsentManager.init();
        assertTrue(GdprConsentManager.isGdprUser());
        setSim("us");
        GdprConsentManager.init();
        assertFalse(GdprConsentManager.isGdprUser());
        HostTestSupport.flush();
        // The last init saw a US locale and a "us" SIM, so the stored GdprUserState is 2, the
        // non-GDPR value.
        assertEquals(2, PreferenceStore.getInstance(null, "BFGdprConsent").getInt("GdprUserState", 0));
    }

    @Test
    public void grantedConsentFollowsTruthTablePersistsAndNotifiesOncePerChange() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        GdprConsentManager.init();
        List<String> changes = new ArrayList<>();
        GdprConsentManager.addConsentListener((o, n) -> changes.add(o + ">" + n));

        GdprConsentManager.setGrantedConsent(true);
        // The repeated identical call must not produce a second listener event, as the change list
        // asserted below shows.
        GdprConsentManager.setGrantedConsent(true);
        HostTestSupport.flush();
        assertEquals(ConsentState.ACCEPTED, GdprConsentManager.getConsentState());
        // GrantedState 1 records the grant.
        assertEquals(1, PreferenceStore.getInstance(null, "BFGdprConsent").getInt("GrantedState", 0));

        GdprConsentManager.setGrantedConsent(false);
        HostTestSupport.flush();
        assertEquals(ConsentState.DECLINED, GdprConsentManager.getConsentState());
        // The preference listener sees the writes too, but the state already matches: no repeats.
        assertEquals(List.of("TO_BE_CONFIRMED>ACCEPTED", "ACCEPTED>DECLINED"), changes);

        // Persisted: a fresh load reads DECLINED back; a non-GDPR user is ACCEPTED whatever was granted.
        GdprConsentManager.init();
        // init reloads the stored grant, so a GDPR user's decline survives a reload.
        assertEquals(ConsentState.DECLINED, GdprConsentManager.getConsentState());
        Locale.setDefault(Locale.US);
        GdprConsentManager.init();
        // With a US locale and the SIM left as the shadow has it, the state is ACCEPTED regardless
        // of the stored decline.
        assertEquals(ConsentState.ACCEPTED, GdprConsentManager.getConsentState());
    }

    @Test
    public void consentWrittenElsewhereReachesListener() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        GdprConsentManager.init();
        HostTestSupport.flush();
        List<ConsentState> seen = new ArrayList<>();
        GdprConsentManager.addConsentListener((o, n) -> seen.add(n));
        // Another writer (e.g. another process's consent dialog) stores the grant directly.
        PreferenceStore.getInstance(null, "BFGdprConsent").putInt("GrantedState", 1);
        // The flush lets the preference-change path run; the listener then gets exactly one
        // ACCEPTED without any setGrantedConsent call.
        HostTestSupport.flush();
        assertEquals(ConsentState.ACCEPTED, GdprConsentManager.getConsentState());
        assertEquals(List.of(ConsentState.ACCEPTED), seen);
    }
}
