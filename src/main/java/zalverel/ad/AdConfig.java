/*
 * Holds shared ad constants: type codes as strings and integers, an array pairing the default type
 * with the unit type, switch values for disabled and enabled, a minimum interval in minutes and a
 * broadcast action name.
 */
package zalverel.ad;

/**
 * 广告相关配置
 *    6: 解锁章节
 */
public class AdConfig {

    public static final String chapterUnlockType = "6";

    public static final String adTypeFour = "4";

    public static final int adUnitType = 29;

    /**解锁广告业务*/
    public static final int defaultAdType = 6;

    /**
     * The default type comes first, followed by the unit type 29.
     */
    public static final int[] supportedAdTypes = new int[]{defaultAdType, adUnitType};

    /** 模块开关:禁用和启用 */
    public static final int modeDisabled = 0, modeEnabled = 1;
    public static final int[] switchModes = new int[]{modeDisabled, modeEnabled};

    public static final String[] adTypeNames = new String[]{chapterUnlockType};

    /**
     * The interval is in minutes.
     */
    public static final int MIN_INTERVAL_MINUTES = 60;

    public static final String ACTION_SCHEDULE_UPDATE = "com.torbedor.ad.schedule.update";

}
