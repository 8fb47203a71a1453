/*
 * Works out the weekly read and listen minutes shown in a ReadTimeLayout and keeps them in
 * SPHelperTemp. When Device.getNetType returns -1, it adds local reading and listening time to the
 * stored values, or zeroes them when the stored date falls in another week. Otherwise it takes the
 * figures from BookDigestManager's ReadActivityInfo and stores them, with the current time, for
 * that first path to build on. Minutes are capped at MAX_WEEK_READ_TIME, and resetShelfReadTime
 * puts the stored keys back to their defaults.
 */
package action;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.sign.ReadTimeLayout;
import com.torbedor.iReader.tools.Util;

import java.util.Calendar;
import java.util.Date;

public class ShelfReadTimeHelper {
    // 一周的分钟数, 作为阅读/听书时长的上限
    private static final int MAX_WEEK_READ_TIME = 10080;

    public static void updateReadTimeLayout(ReadTimeLayout layout) {
        if (layout == null) {
            return;
        }

        int shelfReadTimeMin, shelfListenTimeMin, shelfTotalTimeMin;
        // A result of -1 selects the stored branch; any other value selects the branch that reads
        // ReadActivityInfo.
        int currDayReadingTime = Device.getNetType();
        if (currDayReadingTime == -1) {
            shelfReadTimeMin = SPHelperTemp.getInstance().getInt("shelfReadTime", 0);
            shelfListenTimeMin = SPHelperTemp.getInstance().getInt("shelfListenTime", 0);
            shelfTotalTimeMin = SPHelperTemp.getInstance().getInt("shelfTotalTime", -1);
            // With no saved date the current time is used, so a first run counts as the current
            // week.
            long savedDate = SPHelperTemp.getInstance().getLong("shelfReadDate", System.currentTimeMillis());

            final long localReadSec = Util.getLocalAllReadingTime();
            final long localListenSec = Util.getLocalAllListenTime();
            // Seconds become whole minutes. A count too large for an int is replaced by the cap,
            // so the cast cannot overflow.
            int readTimeMin = localReadSec / 60L >= Integer.MAX_VALUE ? MAX_WEEK_READ_TIME : (int) (localReadSec / 60L);
            int listenTimeMin = localListenSec / 60L >= Integer.MAX_VALUE ? MAX_WEEK_READ_TIME : (int) (localListenSec / 60L);
            boolean readDateNeedClean = !isSameWeek(Util.transferLongToDate("MM/dd/yyyy", savedDate));
            // On a new week the layout shows its error state and the stored minutes are zeroed,
            // while the stored date is left as it was.
            if (readDateNeedClean) {
                layout.showReadTimeError();
                SPHelperTemp.getInstance().setInt("shelfReadTime", 0);
                SPHelperTemp.getInstance().setInt("shelfListenTime", 0);
            } else {
                // Local time is added on top of the stored weekly figure: 100 stored minutes plus
                // 1800 local seconds gives 130 minutes shown.
                shelfReadTimeMin += readTimeMin;
                shelfListenTimeMin += listenTimeMin;
                shelfReadTimeMin = shelfReadTimeMin > MAX_WEEK_READ_TIME ? MAX_WEEK_READ_TIME : shelfReadTimeMin;
                shelfListenTimeMin = shelfListenTimeMin > MAX_WEEK_READ_TIME ? MAX_WEEK_READ_TIME : shelfListenTimeMin;
                layout.setReadTimeText(shelfReadTimeMin, shelfListenTimeMin);
            }
        } else {
            ReadActivityInfo recommendData = BookDigestManager.getInstance().getRecDataPublic();
            // Without activity data both counts show as zero and nothing is stored.
            if (recommendData == null) {
                layout.setReadTimeText(0, 0);
                return;
            }

            if (recommendData.weekTime != null) {
                // Negative values from the server are shown as 0.
                shelfReadTimeMin = recommendData.weekTime.readTime < 0 ? 0 : recommendData.weekTime.readTime;
                shelfListenTimeMin = recommendData.weekTime.listenTime < 0 ? 0 : recommendData.weekTime.listenTime;
                if (shelfListenTimeMin > MAX_WEEK_READ_TIME) shelfListenTimeMin = MAX_WEEK_READ_TIME;
            } else {
                // Without a week breakdown, readingTime is used as the read figure and listening
                // is 0.
                shelfReadTimeMin = recommendData.readingTime < 0 ? 0 : recommendData.readingTime;
                shelfListenTimeMin = 0;
            }
            if (shelfReadTimeMin > MAX_WEEK_READ_TIME) shelfReadTimeMin = MAX_WEEK_READ_TIME;

            layout.setReadTimeText(shelfReadTimeMin, shelfListenTimeMin);
            // A totalTime of 0 or less, including the -1 parse default, is stored as the cap.
            shelfTotalTimeMin = recommendData.totalTime > 0 ? recommendData.totalTime : MAX_WEEK_READ_TIME;
            // Saving the date with the minutes lets the stored branch check whether they belong to
            // the current week.
            SPHelperTemp.getInstance().setLong("shelfReadDate", System.currentTimeMillis());
            SPHelperTemp.getInstance().setInt("shelfReadTime", shelfReadTimeMin);
            SPHelperTemp.getInstance().setInt("shelfListenTime", shelfListenTimeMin);
            SPHelperTemp.getInstance().setInt("shelfTotalTime", shelfTotalTimeMin);
        }
    }

    /**
     * True only when dateStr parses as yyyy-MM-dd HH:mm:ss and falls strictly before the
     * server-or-phone time. Text that does not parse gives false.
     */
    public static boolean isBeforeServerTime(String dateStr) {
        Date date = Util.stringToDate(dateStr, "yyyy-MM-dd HH:mm:ss");
        if (date != null) {
            long dateTime = date.getTime();
            long serverTimeOrPhoneTime = Util.getServerTimeOrPhoneTime();
            if (dateTime < serverTimeOrPhoneTime) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null gives false. Otherwise the method compares the week-of-year numbers of now and of date,
     * counting Monday as the first day.
     */
    public static boolean isSameWeek(Date date) {
        if (date == null) {
            return false;
        }

        Calendar nowCalendar = Calendar.getInstance();
        Calendar dateCalendar = Calendar.getInstance();
        // 以周一作为一周的第一天
        nowCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        dateCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        nowCalendar.setTime(new Date());
        dateCalendar.setTime(date);
        return nowCalendar.get(Calendar.WEEK_OF_YEAR) == dateCalendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Sets the same keys back to the defaults the stored branch reads, with total time -1.
     */
    public static void resetShelfReadTime() {
        SPHelperTemp.getInstance().setLong("shelfReadDate", 0);
        SPHelperTemp.getInstance().setInt("shelfReadTime", 0);
        SPHelperTemp.getInstance().setInt("shelfListenTime", 0);
        SPHelperTemp.getInstance().setInt("shelfTotalTime", -1);
    }
}
