/*
 * Gathers the free-mode constants in one place: int codes for status, mode and open/close actions,
 * string keys, broadcast action names, and two timing and event numbers. The class has no behavior
 * of its own. Of these, only HTTP_EVENT_RESPONSE is read in the code here: FreeModeFetcher's
 * listeners match it to treat the event data as the response body string.
 * CONNECTIVITY_CHANGE_ACTION is the standard Android connectivity broadcast action, and
 * SHOW_DELAY_MS of 5000 means five seconds.
 */
package app.freemode;

/**
 * 免费模式（Free Mode）相关常量
 */
public class FreeModeConstants {

    // ========== 免费模式状态 ==========

    /** 免费模式关闭 */
    public static final int STATUS_CLOSED = 0;

    /** 免费模式开启 */
    public static final int STATUS_OPENED = 1;

    /** 免费广告模式 */
    public static final int MODE_FREE_AD = 2;

    /** 奖励视频模式 */
    public static final int MODE_VIDEO = 2;

    /** 试用模式 */
    public static final int MODE_TRIAL = 3;

    /**
     * Modes are plain int values rather than an enum, so nothing stops a caller from passing some
     * other int, and code that branches on them compares by number alone.
     */
    public static final int MODE_RESERVED = 4;

    // ========== 广播 ==========

    /** 免费模式广播Action */
    public static final String FREE_MODE_BROADCAST_ACTION = "com.torbedor.iReader.free.FreeModeBroadCast";

    /** 免费广告广播Action */
    public static final String FREE_AD_BROADCAST_ACTION = "com.torbedor.iReader.free.FreeAdBroadCast";

    /** 免费广告地址KEY */
    public static final String FREE_AD_URL = "free_ad_url";

    /** 退出弹窗时间 */
    public static final String EXIT_DIALOG_TIME = "exit_dialog_time";

    /** 免费广告奖励时间 */
    public static final String FREE_AD_REWARD_TIME = "free_ad_reward_time";

    // ========== 免费模式 ==========

    /** 免费模式 */
    public static final String FREE_MODE = "free_mode";

    /** 推荐弹窗时间 */
    public static final String RECOMMEND_DIALOG_TIME = "recommend_dialog_time";

    /** 免费模式到期时间 */
    public static final String EXPIRE_DATE_FREE_MODE = "expire_date_free_mode";

    // ========== 免费广告 ==========

    /** 免费广告弹窗地址 */
    public static final String FREE_AD_DIALOG_URL = "free_ad_dialog_url";

    /** 免费广告奖励激励视频展示间隔 */
    public static final String FREE_AD_REWARD_VIDEO_SHOW_INTERNAL = "free_ad_reward_video_show_interval";

    /** 免费广告 */
    public static final String FREE_AD = "free_ad";

    /** 免费模式到期日期字符串 */
    public static final String EXPIRE_DATE_FREE_MODE_STR = "expire_date_free_mode_str";

    /** 当前免费模式 */
    public static final String CURRENT_FREE_MODE = "current_free_mode";

    /**
     * Held as a String, not an int, so a caller that needs a numeric request code has to parse it
     * first.
     */
    public static final String FREE_MODE_REQUEST_CODE = "73";

    // ========== 从广告词进入免费模式 ==========

    /** 是否从广告词进入免费模式的标记 */
    public static final String FROM_AD_WORD_LINK = "FROM_AD_WORD_LINK";

    /** Intent跳转原因 */
    public static final String INTENT_CHANGE_REASON = "intentChangeReason";

    /** 跳转免费模式额外参数 */
    public static final String INTENT_FREE_MODE = "intentFreeMode";

    // ========== 其他常量 ==========

    /** 网络状态监听广播Action */
    public static final String CONNECTIVITY_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /** 广告广播来源参数 */
    public static final String AD_BROADCAST_FROM_EXTRA = "com.torbedor.iReader.free.AdBroadCast.from";

    /** 动作：开启免费模式 */
    public static final int ACTION_OPEN_FREE = 1;

    /** 动作：关闭免费模式 */
    public static final int ACTION_CLOSE_FREE = 0;

    /** HTTP响应事件码 */
    public static final int HTTP_EVENT_RESPONSE = 5;

    /** 延迟展示时间（毫秒） */
    public static final int SHOW_DELAY_MS = 5000;
}
