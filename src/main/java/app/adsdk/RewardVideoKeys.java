/*
 * Holds the shared Bundle keys and one action code for requests that ask the ad proxy for a reward
 * video. RewardVideoPreloader fills actionKey, positionKey and preLoadKey, and optionally
 * codeIdKey.
 */
package app.adsdk;

/**
 * 激励视频传参 key
 */
public class RewardVideoKeys {

    /**
     * Written with putInt under actionKey in every preload request.
     */
    public static final int actionCode = 100;
    public static final String actionKey = "reward_video_action";
    public static final String positionKey = "reward_video_position";
    public static final String bookIdKey = "reward_video_book_id";
    public static final String bookNameKey = "reward_video_book_name";
    public static final String chapterIndexKey = "reward_video_chapter_index";
    public static final String chapterGapKey = "reward_video_chapter_gap";
    public static final String signDateKey = "reward_video_sign_date";

    /**
     * None of the keys from here down are written by RewardVideoPreloader's requests.
     */
    public static final String successKey = "reward_video_success";
    public static final String taskIdKey = "reward_video_task_id";
    public static final String logSourceKey = "reward_video_log_source";
    public static final String h5ParamExtKey = "reward_video_h5_param_ext";
    public static final String isReadPageKey = "reward_video_is_read_page";
    public static final String codeIdKey = "reward_video_code_id";
    public static final String preLoadKey = "reward_video_pre_load";
}
