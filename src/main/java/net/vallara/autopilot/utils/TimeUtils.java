/*
 * Checks whether the current time lies inside a daily window given as two "HH:mm" strings.
 * parseTodayTime joins today's date with a time and parses the result with DATE_TIME_FORMAT, and
 * isInTimeSection compares the two parsed bounds with the current time. Both format patterns are
 * public static fields and are read on every call.
 */
package net.vallara.autopilot.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    public static String DATE_FORMAT = "yyyy-MM-dd";

    public static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    public static boolean isInTimeSection(String startTime, String endTime) {
        long sectionStartTime;
        long sectionEndTime;
        long nowTime = System.currentTimeMillis();
        sectionStartTime = parseTodayTime(startTime);
        sectionEndTime = parseTodayTime(endTime);
        // A bound that fails to parse comes back as 0, and then any time counts as inside the
        // window.
        if (sectionStartTime == 0 || sectionEndTime == 0) {
            return true;
        }
        // A section ending before it starts spans midnight
        if (sectionStartTime > sectionEndTime) {
            // For example, "22:00" to "06:00" moves the end to 06:00 tomorrow, so the window runs
            // from 22:00 today until then.
            sectionEndTime += (3600 * 24 * 1000);
        }

        // Both ends are strict, so exactly the start or end time counts as outside; "09:00" to
        // "17:00" checked at 12:00 gives true.
        if (sectionStartTime < nowTime && sectionEndTime > nowTime) {
            AutopilotLog.logDebug("Autopilot:" + "true" + "," + "sectionStartTime：" + sectionStartTime + "\nsectionEndTime" + sectionEndTime + "\nnow time：" + nowTime);
            return true;
        } else {
            AutopilotLog.logDebug("Autopilot:" + "false" + "," + "sectionStartTime：" + sectionStartTime + "\nsectionEndTime" + sectionEndTime + "\nnow time：" + nowTime);
            return false;
        }
    }

    public static long parseTodayTime(String time) {
        long todayTimeMillis = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
            SimpleDateFormat sdfDate = new SimpleDateFormat(DATE_FORMAT);
            String todayDate = sdfDate.format(new Date());
            // For input "08:30", fullTime is today's date in yyyy-MM-dd form followed by " 08:30",
            // parsed in the default time zone.
            String fullTime = todayDate + " " + time;
            Date myDate = sdf.parse(fullTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(myDate);
            todayTimeMillis = calendar.getTimeInMillis();
        } catch (Throwable e) {
        }
        // Any failure, including null or malformed input, returns 0.
        return todayTimeMillis;
    }
}
