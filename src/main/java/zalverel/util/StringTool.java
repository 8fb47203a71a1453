package zalverel.util;

import app.util2.StringUtils;

/**
 * String checks of the serialized EPUB code.
 */
public class StringTool {

    /** True for null, blank and the text "null". */
    public static boolean isNullString(String s) {
        return StringUtils.isNullString(s);
    }
}
