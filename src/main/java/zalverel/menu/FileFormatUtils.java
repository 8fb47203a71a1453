package zalverel.menu;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Texts of the local file list: the names of the time groups a list sorted by time is split into
 * (title chars 1 to 4), and a file's date.
 */
public class FileFormatUtils {

    public static final char TITLE_TODAY = 1;
    public static final char TITLE_WEEK = 2;
    public static final char TITLE_MONTH = 3;
    public static final char TITLE_EARLIER = 4;

    /**
     * The group name for title chars 1 to 4; any other char as itself.
     */
    public static String getTitleName(char title) {
        switch (title) {
            case TITLE_TODAY:
                return "今天";
            case TITLE_WEEK:
                return "一周内";
            case TITLE_MONTH:
                return "一个月内";
            case TITLE_EARLIER:
                return "更早";
            default:
                return String.valueOf(title);
        }
    }

    /** Same as getTitleName, for the group rows of the list. */
    public static String getTitleLabel(char title) {
        return getTitleName(title);
    }

    /**
     * A file time in milliseconds as "yyyy-MM-dd", for example 2016-06-24.
     */
    public static String formatDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
    }
}
