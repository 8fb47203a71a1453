package com.torbedor.iReader.tools;

import com.torbedor.iReader.core.drm.DRMHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text in the phone's time zone.
 */
public class DATE {

    public static final String YMD = "yyyy-MM-dd";

    public static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    /**
     * Now, as the server's clock tells it once synced.
     */
    public static long getFixedTimeStamp() {
        return DRMHelper.getServerTime();
    }

    public static String getDateYMD() {
        return getDateYMD(System.currentTimeMillis());
    }

    public static String getDateYMD(long time) {
        return format(YMD, time);
    }

    public static String getDateYMDHM(long time) {
        return format("yyyy-MM-dd HH:mm", time);
    }

    public static String getDateYMDHMS(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    public static String getDateYMDHMS(Date date) {
        return getDateYMDHMS(date.getTime());
    }

    public static String getDateYMDHMSSSS(long time) {
        return format("yyyy-MM-dd HH:mm:ss.SSS", time);
    }

    public static String getDateHM() {
        return format("HH:mm", System.currentTimeMillis());
    }

    /**
     * The hour, 0 to 23, without a leading zero.
     */
    public static String getDateH() {
        return format("H", System.currentTimeMillis());
    }

    /**
     * Today as the number yyyyMMdd.
     */
    public static int currDate() {
        return Integer.parseInt(format("yyyyMMdd", System.currentTimeMillis()));
    }

    /**
     * Days from date2 to date1, both yyyy-MM-dd; 0 for the same day, and for text that can't be
     * read it is 1.
     */
    public static int compareYMD(String date1, String date2) {
        try {
            SimpleDateFormat format = new SimpleDateFormat(YMD, Locale.US);
            long d1 = format.parse(date1).getTime();
            long d2 = format.parse(date2).getTime();
            return (int) Math.round((d1 - d2) / (24 * 60 * 60 * 1000.0));
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Midnight at the start of the time's day.
     */
    public static long getDayBegin(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static boolean isSameDayOfMillis(long time1, long time2) {
        return getDayBegin(time1) == getDayBegin(time2);
    }
}
