/*
 * Provides country codes from two sources through one shared instance: the default Locale, and the
 * SIM country that TelephonyManager reports through the framework's stored context. A missing
 * value, context or service yields an empty string.
 */
package lib.common.support.locale;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelvinia.app.framework.AppContext;

import java.util.Locale;

/**
 * Country codes of the default locale and of the SIM card; "" when unknown, never null.
 */
public class CountryCodeProvider
{
	private static final CountryCodeProvider instance = new CountryCodeProvider();

	public static CountryCodeProvider getInstance()
	{
		return instance;
	}

	public String getLocaleCountryCode()
	{
		String country = Locale.getDefault().getCountry();
		return country == null ? "" : country;
	}

	public String getSimCountryCode()
	{
		Context context = AppContext.getContext();
		if (context == null)
		{
			return "";
		}
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The SIM value is returned as the service reports it, with no change of case.
		String country = telephonyManager == null ? null : telephonyManager.getSimCountryIso();
		return country == null ? "" : country;
	}
}
