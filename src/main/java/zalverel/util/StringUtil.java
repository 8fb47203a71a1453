package zalverel.util;

/**
 * Checks of strings that may be null.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** True for null, "" and strings of white space only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
