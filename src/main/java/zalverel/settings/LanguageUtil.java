/*
 * Maps the current resource locale to simplified Chinese, traditional Chinese or other, and
 * reports whether the traditional case applies.
 */
package zalverel.settings;

import android.content.res.Configuration;

import com.torbedor.iReader.app.APP;

import java.util.Locale;

public class LanguageUtil {
    
    public static final int LANG_SIMPLIFIED = 1;
    public static final int LANG_TRADITIONAL = 2;
    public static final int LANG_OTHER = 3;

    /**
     * Locale.equals compares language, country and variant, so "zh_CN" gives 1, "zh_TW" gives 2,
     * and plain "zh" or "en_US" gives 3.
     */
    public static int getLanguageType() {
        Configuration config = APP.getResources().getConfiguration();
        int type;
        if (config.locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            type = LANG_SIMPLIFIED;
        } else if (config.locale.equals(Locale.TRADITIONAL_CHINESE) || config.locale.equals(Locale.TAIWAN)) {
            type = LANG_TRADITIONAL;
        } else {
            type = LANG_OTHER;
        }
        return type;
    }
    
    /**
     * True only when getLanguageType returns LANG_TRADITIONAL.
     */
    public static boolean isTraditionalChinese() {
        int type = getLanguageType();
        // non-Chinese locales are treated as simplified
        if (type == LANG_OTHER) type = LANG_SIMPLIFIED;
        return type == LANG_TRADITIONAL;
    }
}
