/*
 * Supplies fixed string key names, helpers that build composite keys by concatenation, and a
 * time-stamped identifier built from the local clock plus a random suffix.
 */
package analytics;

import android.annotation.SuppressLint;

import java.util.Calendar;
import java.util.Random;

public class KeyUtil {

    public static final String KEY_STATIC_DATA = "staticData";
    public static final String KEY_DATA_POINTS = "dataPoints";
    public static final String KEY_LOGS_DATA = "logsData";
    public static final String KEY_UPLOAD_URL = "uploadUrl";
    public static final String KEY_RESERVE_DAYS = "reserveDays";
    public static final String KEY_MASTER = "master";
    public static final String KEY_SLAVE = "slave";
    public static final String KEY_MESSAGE_SIZE = "messageSize";
    public static final String KEY_UPLOAD_TIME = "uploadTime";
    public static final String KEY_NETWORK_TYPE = "networkType";

    /**
     * Only b and c are separated: joinKey3("x", "y", "z") returns "xy_z", because a and b are
     * joined directly.
     */
    public static String joinKey3(String a, String b, String c) {
        return a + b + "_" + c;
    }

    /**
     * Follows the same rule with one more underscore part: joinKey4("x", "y", "z", "w") returns
     * "xy_z_w".
     */
    public static String joinKey4(String a, String b, String c, String d) {
        return a + b + "_" + c + "_" + d;
    }
    @SuppressLint("DefaultLocale")
    public static String generateTimeId() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added to get the 1–12 month.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        // The Random instance is seeded with the current millisecond, and the value is reduced
        // modulo 1000000 to fit six digits.
        int ms = Math.abs((new Random(System.currentTimeMillis())).nextInt()) % 1000000;
        // Each time field is zero-padded to two digits and the year is cut to its last two digits,
        // so the result is twelve time digits followed by the six-digit random part.
        return String.format("%02d%02d%02d%02d%02d%02d%06d", year % 100, month, day, hour, minute,
                second, ms);
    }
}
