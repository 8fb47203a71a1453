package com.torbedor.iReader.voice.util;

import java.util.Calendar;
import java.util.Locale;

/**
 * Times as the listening pages show them.
 */
public class TimeUtils {

    /**
     * Whether the two times (milliseconds) fall on the same calendar day.
     */
    public static boolean isSameDate(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Milliseconds as "mm:ss", or "hh:mm:ss" from an hour on.
     */
    public static String timeToMediaString(long millis) {
        long seconds = millis / 1000;
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Seconds of reading as "N分钟", or "N小时" for whole hours.
     */
    public static String getTimeString(int seconds) {
        int minutes = seconds / 60;
        if (minutes >= 60 && minutes % 60 == 0) {
            return minutes / 60 + "小时";
        }
        return minutes + "分钟";
    }
}
