/*
 * Holds the string keys shared by the command Bundles sent through transact. TRANSACT_COMMAND is
 * the key whose value picks the operation, and the COMMAND_ values are those operation names. The
 * PARAM_ keys carry arguments, and PARAM_BOOLEAN carries a yes/no answer. A command works only if
 * the receiving side looks up exactly the same strings.
 */
package dratera;

public class ProxyKeys {
    /**
     * These values are exact strings that must match on both sides. Changing the spelling of one
     * changes which command is sent.
     */
    public static final String COMMAND_CHAPTER_REWARD_CLEAR = "command_chapterrewardmanager_clear";
    public static final String COMMAND_CHAPTER_REWARD_IS_IN_REWARD_TIME = "command_chapterrewardmanager_isinrewardtime";
    public static final String COMMAND_CHAPTER_REWARD_IS_SHOWING = "command_chapterrewardmanager_isshowing";
    public static final String COMMAND_CHAPTER_REWARD_SET_CHAPTER_READ = "command_chapterrewardmanager_setchapterread";
    public static final String COMMAND_READ_AWARD_CLEAR = "command_readawardmanager_clear";
    /**
     * 书籍自动滚屏状态
     */
    public static final String PARAM_IS_AUTO_SCROLLING = "param_is_auto_scrolling";
    /**
     * Sent by getReadTaskInfo, whose caller receives the whole reply bundle.
     */
    public static final String COMMAND_READ_TASK_INFO = "command_read_task_info";
    /**
     * The boolean argument of the entrance-info request, set by requestEntranceInfo.
     */
    public static final String PARAM_IS_REQUEST_REPORT_DATA = "param_is_requestreportdata";
    /**
     * 请求阅读奖励入口信息
     */
    public static final String COMMAND_READ_AWARD_REQUEST_ENTRANCE_INFO = "command_readawardmanager_request_entranceinfo";
    /**
     * 是否正在播放TTS
     */
    public static final String PARAM_IS_PLAYING_TTS = "param_is_playing_tts";
    /**
     * 当前任务时长
     */
    public static final String PARAM_CUR_TASK_TIME = "param_cur_task_time";
    /**
     * 命令key
     */
    public static final String TRANSACT_COMMAND = "transact_command";
    /**
     * 当前的书籍格式化日期
     */
    public static final String PARAM_FORMAT_DATE = "param_format_date";
    public static final String COMMAND_ON_OPEN_HALF_TASK_H5 = "command_onopenhalftaskh5";
    public static final String COMMAND_PAGE_CHANGE_WITHOUT_AD_DIALOG = "command_page_change_without_ad_dialog";

    /**
     * Its int argument goes under PARAM_ON_READ_AWARD_ACTION.
     */
    public static final String COMMAND_READ_AWARD_ON_READ_AWARD_ACTION = "command_readawardmanager_onreadawardaction";
    /**
     * 阅读奖励动作
     */
    public static final String PARAM_ON_READ_AWARD_ACTION = "param_onreadawardaction";
    /**
     * 是否已开始计时
     */
    public static final String COMMAND_READ_AWARD_IS_START_RECORD = "command_readawardmanager_isstartrecord";
    /**
     * 当前任务奖励
     */
    public static final String PARAM_CUR_TASK_COIN = "param_cur_task_coin";
    /**
     * 书籍号
     */
    public static final String PARAM_BOOK_ID = "param_book_id";
    /**
     * 章节号
     */
    public static final String PARAM_CHAPTER_ID = "param_chapter_id";
    /**
     * 书籍名称
     */
    public static final String PARAM_BOOK_NAME = "param_book_name";
    /**
     * 屏幕时长
     */
    public static final String SCREEN_DURATION = "screen_duration";
    public static final String PARAM_BOOK_EFFECT_MODE = "param_book_effect_mode";
    public static final String COMMAND_IS_PLAYING = "command_isplaying";
    /**
     * The key in the reply from which ProxyCommands reads boolean answers. When it is absent, they
     * get false.
     */
    public static final String PARAM_BOOLEAN = "param_boolean";
    /**
     * Plain integer codes from 0 to 9. Each constant equals its own name's suffix.
     */
    public static final int CODE_0 = 0;
    public static final int CODE_1 = 1;
    public static final int CODE_2 = 2;
    public static final int CODE_3 = 3;
    public static final int CODE_4 = 4;
    public static final int CODE_5 = 5;
    public static final int CODE_6 = 6;
    public static final int CODE_7 = 7;
    public static final int CODE_8 = 8;
    public static final int CODE_9 = 9;
}
