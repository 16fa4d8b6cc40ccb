/*
 * Decides whether the user falls under GDPR and whether consent was granted, stores both as ints
 * in a named preference store, and derives a ConsentState from the pair. init loads the stored
 * values first. In the main process it then re-detects GDPR status from the locale country,
 * falling back to the SIM country, and computes the state. Later changes come either from the
 * setters or from the preference listener that init registers, which picks up writes to the store.
 * Each change recomputes the state and notifies listeners only when the state actually differs.
 */
package com.pelvinia.app.framework;

import android.content.SharedPreferences;
import android.text.TextUtils;

import lib.common.support.locale.CountryCodeProvider;
import lib.common.support.utils.BackgroundExecutor;
import lib.common.support.utils.PreferenceStore;

import java.util.ArrayList;

public class GdprConsentManager
{
    /**
     * Upper-case codes; isEeaCountry upper-cases its input and then needs an exact match against
     * one of these.
     */
    private static final String[] gdprCountryCodes;
    /**
     * Only addConsentListener adds to this list and nothing in this class removes entries.
     */
    private static final ArrayList<ConsentChangeListener> listeners;

    /**
     * Tri-state: null means no stored decision (stored 0 or missing), true/false come from stored
     * 1/2.
     */
    private static Boolean gdprUser;
    /**
     * Same tri-state encoding as gdprUser, read from the "GrantedState" key.
     */
    private static Boolean grantedConsent;

    /**
     * Never set directly; updateConsentState recomputes it whenever gdprUser or grantedConsent
     * changes.
     */
    private static ConsentState consentState;

    /**
     * The int passed to each constant is discarded by the empty constructor, so only the ordinal
     * carries a number.
     */
    public enum ConsentState
    {
        UNKNOWN(0),
        TO_BE_CONFIRMED(1),
        ACCEPTED(2),
        DECLINED(3);

        ConsentState(int value)
        {
        }
    }

    public enum ConsentDialogStyle
    {
        CONTINUE_STYLE(0),
        AGREE_STYLE(1);

        ConsentDialogStyle(int value)
        {
        }

        /**
         * Any code other than 0 gives AGREE_STYLE, e.g. 1 and also 7 or -1.
         */
        static ConsentDialogStyle fromCode(int value)
        {
            return value == 0 ? CONTINUE_STYLE : AGREE_STYLE;
        }
    }

    public interface ConsentCallback
    {
        void onAccept();
        void onDecline();
    }

    public interface ConsentChangeListener
    {
        void onConsentStateChanged(ConsentState oldConsentState, ConsentState newConsentState);
    }

    static
    {
        gdprCountryCodes = new String[]{"AT", "BE", "BG", "CY", "CZ", "DK", "EE", "FI", "DE", "HR", "FR", "GR", "HU", "IE", "IS",
				"IT", "LI", "LV", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB"};

        listeners = new ArrayList<>();

		gdprUser = null;
        grantedConsent = null;

        consentState = ConsentState.UNKNOWN;
    }

    static Boolean getGdprUser()
    {
        return gdprUser;
    }

    static Boolean getGrantedConsent()
    {
        return grantedConsent;
    }

    public static ConsentState getConsentState()
    {
        return consentState;
    }

    /**
     * Both state keys live in this named store, and the listener registered in init watches this
     * same store.
     */
    static PreferenceStore getPreferences()
    {
        return PreferenceStore.getInstance(AppContext.getContext(), "BFGdprConsent");
    }

    static void init()
    {
        // Loading the stored values first means setGdprUser below only writes and notifies when
        // detection disagrees with what was stored.
        loadGdprUserState();
        loadGrantedState();

        // Other processes keep the stored value and never detect or write it themselves.
        if (AppContext.isMainProcess())
        {
            // Locale wins when it is in the list; otherwise the SIM decides, e.g. locale "US" with
            // SIM "de" gives "DE" and a GDPR user.
            String countryCode = CountryCodeProvider.getInstance().getLocaleCountryCode();
            if (isEeaCountry(countryCode))
            {
                setGdprUser(true);
            }
            else
            {
                countryCode = CountryCodeProvider.getInstance().getSimCountryCode();
                setGdprUser(isEeaCountry(countryCode));
            }
        }

        // Runs even when setGdprUser changed nothing, so consentState always reflects the loaded
        // values after init.
        updateConsentState();

        // Fires on store writes, including the background writes made by the setters; the reload
        // then finds the values already in memory, so the state comparison suppresses a second
        // notification.
        getPreferences().registerOnChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            private void onGdprUserStateChanged()
            {
                ConsentState oldConsentState = consentState;
                loadGdprUserState();
                updateConsentState();
                if (consentState != oldConsentState)
                {
                    notifyConsentChanged(oldConsentState, consentState);
                }
            }

            private void onGrantedStateChanged()
            {
                ConsentState oldConsentState = consentState;
                loadGrantedState();
                updateConsentState();
                if (consentState != oldConsentState)
                {
                    notifyConsentChanged(oldConsentState, consentState);
                }
            }

            @Override
            public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
            {
                if (TextUtils.equals(key, "GdprUserState"))
                {
                    onGdprUserStateChanged();
                }
                else if (TextUtils.equals(key, "GrantedState"))
                {
                    onGrantedStateChanged();
                }
            }
        });
    }

    public static boolean isGdprUser()
    {
        // An undecided (null) status counts as not a GDPR user.
        return gdprUser != null && gdprUser.booleanValue();
    }

    private static void loadGdprUserState()
    {
        // 1 maps to true, 2 to false, and any other value, including the default 0, to null.
        int value = getPreferences().getInt("GdprUserState", 0);
        if (value == 1)
        {
            gdprUser = true;
        }
        else if (value == 2)
        {
            gdprUser = false;
        }
        else
        {
            gdprUser = null;
        }
    }

    private static void loadGrantedState()
    {
        int value = getPreferences().getInt("GrantedState", 0);
        if (value == 1)
        {
            grantedConsent = true;
        }
        else if (value == 2)
        {
            grantedConsent = false;
        }
        else
        {
            grantedConsent = null;
        }
    }

	/**
	 * Undecided status gives UNKNOWN; non-GDPR gives ACCEPTED regardless of consent; GDPR users
	 * map null/true/false consent to TO_BE_CONFIRMED/ACCEPTED/DECLINED.
	 */
	private static void updateConsentState()
	{
		if (gdprUser == null)
		{
			consentState = ConsentState.UNKNOWN;
		}
		else
		{
			if (gdprUser)
			{
				if (grantedConsent == null)
				{
					consentState = ConsentState.TO_BE_CONFIRMED;
				}
				else if (grantedConsent)
				{
					consentState = ConsentState.ACCEPTED;
				}
				else
				{
					consentState = ConsentState.DECLINED;
				}
			}
			else
			{
				// Users outside the GDPR area need no explicit consent
				consentState = ConsentState.ACCEPTED;
			}
		}
	}

    public static void setGrantedConsent(final boolean value)
    {
        // Skips the write and notification when the same decision is already held; a first call
        // always proceeds because null differs from either value.
        if (grantedConsent == null || grantedConsent.booleanValue() != value)
        {
            grantedConsent = value;
            BackgroundExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Reads the field when the task runs rather than the captured argument, so the
                    // latest value is what gets stored.
                    getPreferences().putInt("GrantedState", getGrantedConsent() ? 1 : 2);
                }
            });
            // The in-memory update above happens synchronously, so listeners see the new state
            // before the store write completes.
            ConsentState oldConsentState = consentState;
            updateConsentState();
            if (consentState != oldConsentState)
            {
                notifyConsentChanged(oldConsentState, consentState);
            }
        }
    }

    private static boolean isEeaCountry(String countryCode)
    {
        // countryCode must be non-null; toUpperCase on null throws NullPointerException.
        countryCode = countryCode.toUpperCase();
        for (String testCode : gdprCountryCodes)
        {
            if (TextUtils.equals(countryCode, testCode))
            {
                return true;
            }
        }
        return false;
    }

    private static void setGdprUser(final boolean isGdprUser)
    {
        // Same change-only pattern as setGrantedConsent, persisting to "GdprUserState".
        if (gdprUser == null || gdprUser.booleanValue() != isGdprUser)
        {
            gdprUser = isGdprUser;
            BackgroundExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    getPreferences().putInt("GdprUserState", getGdprUser() ? 1 : 2);
                }
            });
            ConsentState oldConsentState = consentState;
            updateConsentState();
            if (consentState != oldConsentState)
            {
				notifyConsentChanged(oldConsentState, consentState);
            }
        }
    }

    private static void notifyConsentChanged(final ConsentState oldConsentState, final ConsentState newConsentState)
    {
        // Iterates a copy so a listener that registers another listener during the callback does
        // not modify the list being looped over.
        ArrayList<ConsentChangeListener> listenersTemp = new ArrayList<>(listeners);
        for (final ConsentChangeListener listener : listenersTemp)
        {
            listener.onConsentStateChanged(oldConsentState, newConsentState);
        }
    }

    public static void addConsentListener(ConsentChangeListener listener)
    {
        // Duplicates are kept, so a listener added twice is called twice per change.
        listeners.add(listener);
    }
}
