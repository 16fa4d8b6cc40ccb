/*
 * Helpers for the build flag, network state, dates and the device language. isDebuggable caches
 * its first answer in a static field. The date helpers work in the default time zone through
 * Calendar, and getLanguageTag turns the default locale into a short language tag.
 * sendBroadcastSafely and isNetworkConnected catch exceptions and print them instead of throwing.
 */
package net.vallara.autopilot.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    /**
     * null until the first call with a context; the manifest flag is fixed for the life of the
     * process, so one lookup is enough.
     */
    private static Boolean cachedDebuggable = null;

    public static boolean isDebuggable(Context context) {
        if (cachedDebuggable != null) {
            return cachedDebuggable;
        }

        if (context == null) {
            // Not cached, so a later call with a context still reads the real flag.
            return false;
        }

        cachedDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        return cachedDebuggable;
    }

    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            try {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // No active network gives false, and so does any exception, such as a
                // SecurityException without the network-state permission.
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    return networkInfo.isConnected();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean isSameDay(long timeMillis1, long timeMillis2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(timeMillis1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(timeMillis2);

        // Compares year and day of year in the default time zone: 23:59 and 00:01 the next day
        // give false although they are two minutes apart.
        if (calendar2.get(Calendar.YEAR) == calendar1.get(Calendar.YEAR)
                && calendar2.get(Calendar.DAY_OF_YEAR) == calendar1.get(Calendar.DAY_OF_YEAR)) {
            return true;
        }
        return false;
    }

    private static final List<String> chineseRegions = Collections.unmodifiableList(
            Arrays.asList("HK", "MO", "TW")
    );

    public static String getLanguageTag() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            return "";
        }

        // Java's Locale keeps the old codes in, iw and ji for Indonesian, Hebrew and Yiddish; they
        // are mapped to the current codes below.
        String lang = locale.getLanguage().toLowerCase();
        switch (lang) {
            case "in":
                return "id";

            case "iw":
                return "he";

            case "ji":
                return "yi";

            case "zh":
                // Locale.getScript exists only from API 21, so older devices go straight to the
                // region check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String script = locale.getScript();

                    if (!TextUtils.isEmpty(script)) {
                        // For example, zh with script Hant gives "zh-Hant".
                        return lang + "-" + script;
                    }
                }

                String country = locale.getCountry().toUpperCase();
                // With no script, Hong Kong, Macau and Taiwan get Traditional Chinese, and any
                // other or empty country gets Simplified: zh_TW gives "zh-Hant", while zh_CN or
                // plain zh gives "zh-Hans".
                if (chineseRegions.contains(country)) {
                    return lang + "-" + "Hant";
                } else {
                    return lang + "-" + "Hans";
                }

            default:
                break;
        }

        return lang;
    }

    static {
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {}

            @Override
            public void onServiceDisconnected(ComponentName componentName) {}
        };
    }

    public static void sendBroadcastSafely(Context context, Intent intent) {
		try {
			// Exceptions from sendBroadcast are printed and dropped, so the caller cannot tell
			// whether the intent was sent.
			context.sendBroadcast(intent);
        } catch (Exception e) {
			e.printStackTrace();
		}
    }
	
    /**
     * Counts calendar-date changes, not 24-hour spans. For example, 23:00 to 01:00 the next day
     * gives 1. The result is negative when end is before start. The span is rounded, since a day
     * with a daylight-saving change is 23 or 25 hours long.
     */
    public static long daysBetween(long startTimeStamp, long endTimeStamp) {
        Calendar startDate = toDayStartCalendar(startTimeStamp);
        Calendar endDate = toDayStartCalendar(endTimeStamp);
        // Both values are local midnights, so the difference is whole days except for a
        // daylight-saving hour.
        long daysBetween = endDate.getTimeInMillis() - startDate.getTimeInMillis();

        return Math.round((double) daysBetween / TimeUnit.DAYS.toMillis(1));
    }

    private static Calendar toDayStartCalendar(long timeStamp) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);

        Calendar dayStartCalendar = Calendar.getInstance();
        // clear() zeroes the hour, minute, second and millisecond fields that set(year, month,
        // day) leaves alone, so 15:42 on a given day becomes 00:00 on that day.
        dayStartCalendar.clear();
        dayStartCalendar.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );

        return dayStartCalendar;
    }
}
