/*
 * Declares the shared constants for the ad and reader layers: integer error codes, each with a
 * Chinese message in a matching `_STR` field, and string identifiers for ad positions, command
 * names, parameter keys and stored setting keys. The class holds only static final ints and
 * Strings, so there is no mutable state and no call order to follow. The ints and Strings are
 * compile-time constants. Java copies their values into every class that uses them, so after
 * changing a value, recompile all callers or they keep the old value.
 */
package com.torbedor.iReader.module.idriver.ad;

public class ADConst {
    /**
     * Codes 100 and 101 cover a request that returned but gave no usable ad: nothing was filled,
     * or the data could not be parsed. They are kept apart from the 200-series codes, which
     * describe network, resource and render failures.
     */
    public final static int API_NO_FILL = 100;
    /**
     * Each message is tied to its code only by sharing the name plus a `_STR` suffix, and nothing
     * checks that pairing. A new code needs its own message constant, or callers have no text to
     * show for it.
     */
    public final static String API_NO_FILL_STR = "请求成功，但没有广告填充";
    public final static int API_JSON_ERR = 101;
    public final static String API_JSON_ERR_STR = "请求成功，但是数据解析异常";


    /**
     * Codes 205 and 204 have the same message text. Anything that logs or shows only the message
     * cannot tell them apart, so branch on the int code.
     */
    public final static int AD_ERROR_NO_NATIVE_EXPRES = 205;
    public final static String AD_ERROR_NO_NATIVE_EXPRES_STR = "原生模板广告渲染失败";

    public final static int AD_ERROR_RENDER_FAIL = 204;
    public final static String AD_ERROR_RENDER_FAIL_STR = "原生模板广告渲染失败";

    public final static int AD_ERROR_LOST_RESOURCES = 203;
    public final static String AD_ERROR_LOST_RESOURCES_STR = "资源缺失";

    /**
     * Code 206 is declared in the middle of the list. Together the 200-series codes fill 200
     * through 209 with no gaps, so a check such as `code >= 200 && code <= 209` matches exactly
     * ten of them.
     */
    public final static int AD_ERROR_UNKNOWN = 206;
    public final static String AD_ERROR_UNKNOWN_STR = "未知错误";

    /**
     * At 200 this is the lowest of the 200-series codes, and it is the only one whose message
     * names the network.
     */
    public final static int API_NET_ERR = 200;
    public final static String API_NET_ERR_STR = "网络错误";

    public final static int API_TIMEOUT = 201;
    public final static String API_TIMEOUT_STR = "请求成功，但超时时间已到，不符合显示条件";

    public final static int API_ERROR = 202;
    public final static String API_ERROR_STR = "资源错误";

    public final static int AD_ERROR_RESOURCES_LOAD_TIMEOUT = 207;
    public final static String AD_ERROR_RESOURCES_LOAD_TIMEOUT_STR = "资源加载超时";

    /**
     * Code 209 is declared before 208. Declaration order does not match numeric order, so derive
     * ranges from the values, not from where the fields sit.
     */
    public final static int AD_ERROR_NO_AD = 209;
    public final static String AD_ERROR_NO_AD_STR = "无广告";

    public final static int AD_ERROR_UNSUPPORTED_AD = 208;
    public final static String AD_ERROR_UNSUPPORTED_AD_STR = "不支持此类型广告";

    /**
     * 关闭广告的点击
     */
    public static final int CLICK_AD_CLOSE = -3;

    /**
     * 点击广告时FROM 标记
     */
    public static final String FROM = "from";
    /**
     * Key for an ad position value. Its value is distinct from `PARAM_POSITION`,
     * `COMMAND_PARAM_POSITION` and `PARAM_POSITION_ID`, so it reads a separate entry.
     */
    public static final String AD_POS = "ad_pos";
    /**
     * Holds the same string, "adSource", as `COMMAND_PARAM_ADSOURCE`. Either constant reads and
     * writes the same entry, and changing only one would split them into two keys.
     */
    public static final String AD_SOURCE = "adSource";

    public static final String ACTION_NO_AD_GIFT = "action_no_ad_gift";
    /**
     * The preface and page-patch position values are the same as their constant names, unlike most
     * other position values in this class.
     */
    public static final String AD_POS_READ_PREFACE = "AD_POS_READ_PREFACE";
    public static final String AD_POS_BOOK_DETAIL_PREFACE = "AD_POS_BOOK_DETAIL_PREFACE";
    public static final String AD_POS_PAGE_PATCH = "AD_POS_PAGE_PATCH";
    /**
     * 第一次进入首页
     */
    public static final String FIRST_ENTER_INDEX = "first_enter_index";
    /**
     * The book-store status key and the bookshelf status key below have different values. Each
     * screen can therefore record an account change without clearing the other's flag.
     */
    public static final String STATUS_USER_ACCOUNT_CHANGE = "book_store_user_account_change_status";
    /***书架 user_account_change_status**/
    public static final String STATUS_USER_ACCOUNT_CHANGE_FOR_BK_SHELF = "book_shelf_user_account_change_status";
    public static final String HASLOGO = "hasLogo";
    public static final String LAUNCHMODE = "launchMode";
    public static final String COMMAND_PARAM_FORBID_PRESS = "forbid_press";

    /**
     * 广告公共字段
     */
    public final static String POS_ALL = "POS_ALL"; // 每个广告位都生效的标记
    /**
     * Key for custom countdown text on an ad's skip control, going by its own comment.
     */
    public final static String CUSTOM_VIEW_SKIP = "custom_view_skip"; // 自定义广告倒计时文字

    public final static String PAGE_TYPE_TAG = "insert_page_tag";


    /**
     * Evaluates to 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, which fits in an int. The product is
     * computed in int arithmetic, so 24 days (2,073,600,000) is the largest whole-day count that
     * fits. 25 days would be 2,160,000,000, which is above 2,147,483,647 and would overflow unless
     * one factor is made long.
     */
    public static final int MILLISECOND_THREE_DAY = 3 * 24 * 60 * 60 * 1000;

    public static final String AD_QUIT_READ = "QUIT_READ";

    /**
     * The stored value is spelled "cacheVideoMatrial". Use the constant rather than retyping the
     * text, because lookups match the exact string.
     */
    public static final String CAHEVIDEO = "cacheVideoMatrial";

    public static final String AD_SOURCE_VIVO = "VIVO";

    // ******************************************************广告位定义******************************************************
    public static final String POS_SPLASH = "SCREEN";                           //开屏广告


    /**
     * Position values mix lower case ("video_sign") and upper case ("SCREEN"). `String.equals` is
     * case-sensitive, so a position must be given exactly as declared.
     */
    public static final String POS_SIGN_PAGE = "video_sign";                    //奖励视频激励签到页
    public static final String POS_BOOK_SHELF = "video_bookshelf";              //书架页
    public static final String POS_BOOK_PAGE = "video_book";                    //阅读页
    /**
     * "VIDEO_CHAPTEREND", "VIDEO_CHAPTEREND_FREE" and "VIDEO_CHAPTEREND_PAY" share a prefix. A
     * `startsWith("VIDEO_CHAPTEREND")` test matches all three, and only `equals` picks out one.
     */
    public static final String POS_BOOK_CHAP_END = "VIDEO_CHAPTEREND";          //章末激励视频
    public static final String POS_BOOK_CHAP_END_FREE = "VIDEO_CHAPTEREND_FREE";//解锁下一章(特殊激励页)
    public static final String POS_VIDEO_CHAPTEREND_PAY = "VIDEO_CHAPTEREND_PAY";//付费章末激励页
    public static final String POS_QUIT_READING_BANNER = "QUIT_READING_BANNER";
    public static final String POS_UNLOCK_VIDEO = "UNLOCK_VIDEO";               //解锁后-播放广告的激励页
    public static final String POS_VIDEO_PAGES_PAY = "VIDEO_PAGES_PAY";         //阅读页付费激励页

    public static final String POS_RESET_PAGE_REMIND = "REST_PAGE_REMIND";
    public static final String POS_CHAPTERREWARD_VIDEO = "CHAPTERREWARD_VIDEO";//观看广告 解锁下一章
    public static final String POS_LOCAL_BOOK_CHAP_END = "LOCALBOOK_CHAPTEREND";//本地书章节解锁
    public static final String POS_VIDEO_EXIT_WINDOW = "VIDEO_EXITWINDOW";      //策略页(退出)
    /**
     * Two delayed-screen positions, one for video material and one for image material according to
     * their comments. Each has its own value, so they can be set up and counted separately.
     */
    public static final String POS_VIDEO_SCREEN = "VIDEO_SCREEN";              //延迟屏-视频素材
    public final static String POS_DELAYED_SCREEN = "DELAYED_SCREEN";           //延迟屏-图片素材

    /**
     * "READ_CPT_TEXT", "READ_CPT_TOP" and "READ_CPT_END" share the prefix "READ_CPT_". The reader
     * positions "READ_END", "READ_PAGES" and "READ_TEXT" share the shorter "READ_", so a prefix
     * match on "READ_" catches all six.
     */
    public static final String POS_PARAGRAPHS = "READ_CPT_TEXT";                //章内段落广告
    public static final String POS_PAGES = "PAGES";                             //广告页

    public final static String POS_READ_BOTTOM = "READ_END";                    ///阅读器底部广告
    public final static String POS_READ_PAGES = "READ_PAGES";
    public final static String POS_PAGE_WORD_LINK = "READ_TEXT";                //阅读器词链

    public final static String POS_CHAPTER_START = "READ_CPT_TOP";              //阅读器章头广告位
    public final static String POS_CHAPTER_END = "READ_CPT_END";                //阅读器章尾广告位
    /**
     * The two in-page positions share "INSERTCONTENT_". By their comments, one goes between the
     * title and the first paragraph and the other at the end of the content.
     */
    public final static String POS_PAGE_TOP = "INSERTCONTENT_TOP";              //页面内容上方，标题和段首中间
    public final static String POS_PAGE_BOTTOM = "INSERTCONTENT_BOTTOM";        //页面内容段尾

    public final static String POS_FIRSTSCREEN_PAGES = "FIRSTSCREEN_PAGES";     //第一屏

    /**
     * The value is the String "1", not the int 1. Compare it with `equals` against a string;
     * comparing it with a number never matches.
     */
    public static final String REWARD_POS_ACTION_SHOW = "1";

    /**
     * Evaluates to 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. The leading factor
     * of 1 does not change the result.
     */
    public final static int MILLISECOND_THREE_DAY_TEST = 1 * 24 * 60 * 60 * 1000;


    //综合广告Key
    public final static String PARAM_IS_NEED_SHOW_AD = "is_need_show_ad";

    /**
     * 命令名
     */
    public static final String COMMAND = "transact_command";

    /**
     * 调用解锁章节方法
     */
    public static final String COMMAND_UNLOCK_CHAP = "command_unlock_chap";
    /**
     * These unlock commands sit next to `COMMAND_UNLOCK_CHAP`. Their values differ from one
     * another, so a receiver must check each name on its own.
     */
    public static final String COMMAND_GET_UNLOCK_CHAPTERS_NUM = "command_get_unlock_chapters_num";
    public static final String COMMAND_GET_UNLOCK_TIP = "command_get_unlock_tip";
    public static final String COMMAND_GET_REMAIND_WATCH_NUM = "command_get_remaind_num";
    public static final String COMMAND_LOCK_CHAP_UPLOAD_SHOW = "command_lock_chap_upload_show";

    /**
     * 添加子组件
     */
    public static final String COMMAND_ADD_CHILD = "add_child";
    /**
     * Pairs with `COMMAND_ADD_CHILD` just above. It is the parameter key, not a command name, so
     * it does not select an action by itself.
     */
    public static final String PARAM_ADD_CHILD_SUCCESS = "add_child_success";

    /**
     * 阅读器配置更新
     */
    public static final String COMMAND_READ_CONFIG_CHANGED = "read_config_changed";

    /**
     * 显示阅读器引导层
     */
    public static final String PARAM_IS_SHOW_GUIDE_UI = "is_show_guide_ui";

    /***检查token是否过期的回调**/
    public static final String PARAM_IS_TOKENEXPIRETIME = "is_tokenExpireTime";

    /**
     * tts是否已经播放
     */
    public final static String TTS_ISPLAY = "tts_isplay";

    /**
     * tts播放状态
     */
    public final static String TTS_ISPLAY_STATUS = "tts_isplay_status";

    /**
     * 通知当前翻到哪一页(页码+章节 index)
     */
    public static final String COMMAND_NOTIFY_INDEX = "notify_index";

    /**
     * 显示全屏广告HTML
     */
    public static final String COMMAND_SHOW_AD = "show_ad";

    /**
     * 关闭全屏广告HTML
     */
    public static final String COMMAND_CLOSE_AD = "close_ad";

    /**
     * 全屏广告HTML显示
     */
    public static final String COMMAND_IS_SHOW_AD = "is_show_ad";

    /**
     * 获取Close Ad rect
     */
    public static final String COMMAND_GET_CLOSE_AD_RECT = "get_close_ad_rect";
    /**
     * Parameter key that goes with `COMMAND_GET_CLOSE_AD_RECT` just above, for the rectangle of
     * the close control.
     */
    public static final String PARAM_AD_RECT = "ad_rect";
    /**
     * 预加载广告
     */
    public static final String COMMAND_LOAD_AD = "load_ad";
    /**
     * "is_load_ad" and "load_ad" are separate strings. A query command and a load command never
     * collide, even though one value contains the other.
     */
    public static final String COMMAND_IS_LOAD_AD = "is_load_ad";

    /**
     * Banner广告加载
     */
    public static final String COMMAND_LOAD_BANNER = "load_banner";
    /**
     * Sits after the banner load command but has its own value, so the quit banner can be told
     * apart from an ordinary banner load.
     */
    public static final String COMMAND_QUIT_BANNER_SHOW = "quit_banner_show";

    public static final String COMMAND_GET_FLOAT_AD = "command_get_float_ad";

    /**
     * 获取广告位点击的随机数
     */
    public static final String COMMAND_GET_CLICK_RANDOM = "command_get_click_random";
    /**
     * Parameter key for the random value behind `COMMAND_GET_CLICK_RANDOM`, which is declared just
     * above.
     */
    public static final String PARAM_CLICK_RANDOM = "param_click_random";

    /**
     * 测量View高度
     */
    public static final String COMMAND_GET_HEIGHT = "get_height";
    /**
     * Parameter key for the measured height that goes with `COMMAND_GET_HEIGHT`.
     */
    public static final String PARAM_HEIGHT = "height";

    /**
     * 获取Html数据
     */
    public static final String COMMAND_GET_HTML = "get_html";
    /**
     * Unlike the nearby parameter keys, this value is upper case and the same as its name,
     * "PARAM_HTML". Matching is exact, so "param_html" would not find it.
     */
    public static final String PARAM_HTML = "PARAM_HTML";

    /**
     * 获取广告Tag(ad or book)
     */
    public static final String COMMAND_GET_TAG = "command_get_tag";

    /**
     * 开启翻页(读书页)
     */
    public static final String COMMAND_ENABLE_TURN_PAGE = "enable_turn_page";

    /**
     * 停用翻页(读书页)
     */
    public static final String COMMAND_DISABLE_TURN_PAGE = "disable_turn_page";

    /**
     * 页面重置
     */
    public static final String COMMAND_PAGE_RESET = "notice_read_page_reset";
    /**
     * Page-changed and page-reset share the prefix "notice_read_page_" but are separate commands.
     */
    public static final String COMMAND_PAGE_CHANGED = "notice_read_page_changed";


    /**
     * 页面打开后调用
     */
    public static final String COMMAND_ON_SHOW = "on_show";

    /**
     * 页面隐藏后调用
     */
    public static final String COMMAND_ON_HIDE = "on_hide";

    /**
     * 页面进入前台调用
     */
    public static final String COMMAND_ON_RESUME = "on_resume";

    /**
     * 页面退入后台调用
     */
    public static final String COMMAND_ON_PAUSE = "on_pause";


    /**
     * These command parameter values ("position", "imageUrl", "fromLogo", "adSource") are short
     * bare names, unlike the "param_" prefixed keys further down. Check which form a given call
     * expects.
     */
    public static final String COMMAND_PARAM_POSITION = "position";
    public static final String COMMAND_PARAM_IMAGEURL = "imageUrl";
    /**
     * Holds "fromLogo", the same value as `FROM_LOGO`, so the two constants name one key.
     */
    public static final String COMMAND_PARAM_LOGO_URL = "fromLogo";
    public static final String COMMAND_PARAM_ADSOURCE = "adSource";
    public static final String COMMAND_PUSH_AD = "PUSH_AD";

    /**
     * 点击广告
     */
    public static final String COMMAND_CLICK_AD = "click_ad";
    /**
     * Click and expose commands for banners are separate from `COMMAND_CLICK_AD`. A banner click
     * does not match the general ad click.
     */
    public static final String COMMAND_CLICK_BANNER = "click_banner";

    public static final String COMMAND_EXPOSE_BANNER = "expose_banner";

    /**
     * 事件上报
     */
    public static final String COMMAND_EVENT_REPORT = "commend_event_report";
    /**
     * Both event-report keys use the stored prefix "commend_event_report". The values must be used
     * exactly as written for senders and receivers to line up.
     */
    public static final String COMMAND_EVENT_REPORT_TYPE = "commend_event_report_type";

    /**
     * 打开书籍
     */
    public static final String COMMAND_OPEN_BOOK = "open_book";
    /**
     * 关闭书籍
     */
    public static final String COMMAND_CLOSE_BOOK = "close_book";

    /**
     * 主题变化
     */
    public static final String COMMAND_ON_THEME_CHANGE = "on_theme_change";

    /**
     * 测量View
     */
    public static final String COMMAND_MEASURE_VIEW = "command_measure_view";

    /***章尾视频开关跟付费情况**/
    public static final String COMMAND_CHECKUSERANDBOOKSTATUS_SUCCESS = "checkUserAndBookStatus_Success";
    /**
     * The four status keys after `COMMAND_CHECKUSERANDBOOKSTATUS_SUCCESS` are written in camel
     * case like the fields that hold them. They are grouped under the chapter-end video switch and
     * payment comment.
     */
    public static final String COMMAND_HASGET_BOOKSTATUS = "hasGet_BookStatus";
    public static final String COMMAND_SHOULDSHOWAD_INFEE = "shouldShowAD_InFee";
    public static final String COMMAND_ISFREECHANNELBOOK = "isFreeChannelBook";
    public static final String PARAM_CHAP_END_VIDEO_SWITCH = "chap_end_video_switch";

    //播放 可拖拽截止时间
    public static final String FLOATTIME = "floatTime";

    //检查退出任务弹窗
    public static final String COMMAND_CHECK_QUIT_TASK_DIALOG = "command_check_quit_task_dialog";

    /**
     * 书架金币签到显示与隐藏
     */
    public static final String COMMAND_SHOW_BOOKSHELF_GOLD_SIGN = "COMMAND_SHOW_BOOKSHELF_GOLD_SIGN";
    /**
     * Pairs with the show command just above. Both values are the same as their constant names.
     */
    public static final String COMMAND_HIDE_BOOKSHELF_GOLD_SIGN = "COMMAND_HIDE_BOOKSHELF_GOLD_SIGN";

    /**
     * 初始化可拖拽ViewAd位置
     */
    public static final String COMMAND_INIT_AD_IMGS = "init_ad_imgs";
    //点击可拖拽ViewAd
    public static final String ACTION_CLICK_TYPE_DOWN_AD = "CLICK_TYPE_DOWN_AD";
    //曝光可拖拽ViewAd
    public static final String ACTION_EXPOSE_TYPE_DOWN_AD = "EXPOSE_TYPE_DOWN_AD";

    //点击二楼
    public static final String ACTION_CLICK_TYPE_SEC_FLOOR = "CLICK_TYPE_SEC_FLOOR";

    //曝光二楼
    public static final String ACTION_EXPOSE_TYPE_SEC_FLOOR = "EXPOSE_TYPE_SEC_FLOOR";

    //点击可拖拽ViewAd
    public static final String CLICK_TYPE_DOWN_AD = "CLICK_TYPE_DOWN_AD";

    //曝光可拖拽ViewAd
    public static final String EXPOSE_TYPE_DOWN_AD = "EXPOSE_TYPE_DOWN_AD";

    //点击二楼
    public static final String CLICK_TYPE_SEC_FLOOR = "CLICK_TYPE_SEC_FLOOR";

    //曝光二楼
    public static final String EXPOSE_TYPE_SEC_FLOOR = "EXPOSE_TYPE_SEC_FLOOR";

    /**
     * The click and jump keys for the magazine entry have different values, so a click and a jump
     * can be handled separately.
     */
    public static final String CLICK_U_PLUS_MAGAZINE = "click_u_plus_magazine";
    public static final String JUMP_U_PLUS_MAGAZINE = "jump_u_plus_magazine";


    // 延迟屏视频路径
    public static final String DELAY_SCREEN_VIDEO_PATH = "delayVideoPath";
    /******************************************************多趣视点提供方法名称 *************************************************/
    //fetchData
    public static final String ACTION_FETCH_POLY_EYE_DATA = "fetchData";
    //处理页面JUMP
    public static final String ACTION_HANDLE_POLY_EYE_JUMP = "JUMP";


    //多趣视点上层参数
    public static final String POLY_EYE_SUPPORT = "polyEyeSupport";
    /**
     * The scene value is fixed at "bookshelf", the same for every caller.
     */
    public static final String POLY_EYE_SCENE = "bookshelf";


    /**
     * The value ends with an underscore, so any suffix joined to it comes after that separator to
     * form one key per position.
     */
    public final static String CY_PINPAI_LAST_SHOW_AD_TIME = "cy_pp_last_show_ad_pos_";


    /******************************************************阅读器进入点********************************************/
    public final static String PARAM_IS_DIRECT_READ = "is_direct_read";
    /**
     * Reader entry-point flags, such as direct reading and volume-key paging, going by their
     * names.
     */
    public final static String PARAM_ENABLE_VOLUME_KEY = "param_enable_volume_key";

    /**
     * 是否免费书
     */
    public final static String PARAM_IS_FREE_BOOK = "is_free_book";
    public final static String PARAM_RETURN_BOOLEAN = "param_return_boolean";
    public final static String PARAM_BOOK_ID = "book_id";
    public final static String PARAM_BOOK_NAME = "book_name";
    public final static String PARAM_CHAPTER_NAME = "chapter_name";
    public final static String PARAM_IS_VLAYOUT = "is_vlayout";
    public final static String PARAM_BOOK_VIEW_ID = "book_view_id";
    public final static String PARAM_CHAPTER_SUB_INDEX = "is_chapter_sub_index";
    public final static String PARAM_CHAPTER_INDEX = "chapter_index";
    /**
     * The several last-page, navigation and page-count keys are separate strings. A value written
     * under one is not seen by a read of another.
     */
    public final static String PARAM_IS_LAST_PAGE_IN_CHAPTER_KEY = "param_is_last_page_in_chapter_key";
    public final static String PARAM_IS_NAVIGATION_SUCCESS = "isNavigationSuccess";
    public static final String PARAM_IS_CHAPTER_LAST_PAGE = "is_chapter_last_page";
    public static final String PARAM_IS_OPEN_BOOK = "is_open_book";
    public static final String PARAM_OPEN_SOURCE = "param_open_source";
    public static final String PARAM_PAGE_COUNT = "page_count";
    /**
     * The value "pageMinPercentInChapter" is in camel case, unlike the snake-case keys around it,
     * and must be used exactly as written.
     */
    public static final String PARAM_PAGE_PERCENT_IN_CHAPTER = "pageMinPercentInChapter";
    public static final String PARAM_TYPE = "param_type";

    /**
     * 屏幕展示时长
     */
    public final static String PARAM_SCREEN_DURATION = "screen_duration";

    /**
     * 阅读器是否显示状态栏
     */
    public final static String PARAM_BOOK_ENABLE_SHOWSYSBAR = "book_enable_show_system_bar";
    /**
     * 样式
     */
    public final static String SCREEN_STYLE = "style";
    /**
     * 跳过时间
     */
    public final static String PARAM_SKIP_TIME = "PARAM_SKIP_TIME";
    /**
     * 多趣视点UUID
     */
    public final static String POLY_EYE_UUID = "polyEyeUUID";
    /**
     * 多趣视点间隔
     */
    public final static String POLY_INTERVAL_KEY = "polyInterval";
    /**
     * The value is just "action". It is a common word, so it can clash with another map entry that
     * uses the same key.
     */
    public final static String COMMAND_POLY_EYE_ACTION = "action";

    /****
     * 小程序
     **/
    public static final String LAUNCH_MINI_PROGRAM_STATUS_KEY = "launch_mini_program";
    public static final String RESPONSE_MINI_PROGRAM_STATUS_KEY = "response_mini_program";
    /**
     * The open-screen command value is upper case, "POLYEYESSCREEN", and is matched exactly.
     */
    public static final String COMMAND_EYE_OPEN_SCREEN = "POLYEYESSCREEN";
    //购买VIP 广播
    public static final String BROADCAST_ACTION_BUY_VIP = "broadcast_action_buy_vip";
    /**
     * 会员权限接口
     **/
    public static final String VIP_PRIVILEGE_TYPE_FLIP = "type_flip";
    /**
     * The privilege types (flip, all, tts, download, close ad) are separate values with the
     * "type_" prefix. By its name, "type_all" is one more type, not a mask that combines the
     * others.
     */
    public static final String VIP_PRIVILEGE_TYPE_ALL = "type_all";
    public static final String VIP_PRIVILEGE_TYPE_TTS = "type_tts";
    public static final String VIP_PRIVILEGE_TYPE_DOWNLOAD = "type_download";
    public static final String VIP_PRIVILEGE_TYPE_CLOSE_AD = "type_close_ad";
    /**
     * Command for trying a privilege. The action, result and result-tip keys below carry its input
     * and output.
     */
    public static final String COMMAND_TRY_USE_PRIVILEGE = "command_try_use_privilege";
    public static final String PARAM_ACTION = "param_action";
    public static final String PARAM_RESULT = "param_result";
    public static final String PARAM_RESULT_TIP = "param_result_tip";
    public static final String PARAM_IS_CATALOG_TAIL = "is_catalog_tail";
    public static final String PARAM_IS_CATALOG_FIRST = "is_catalog_first";
    public static final String PARAM_IS_PLAYING_TTS = "is_playing_tts";
    public static final String PARAM_IS_AUTO_SCROLLING = "is_auto_scrolling";
    public static final String PARAM_IS_LOCAL_BOOK = "is_local_book";
    public static final String PARAM_HAS_PREV_CHAPTER = "hasPrevChapter";
    /**
     * Current, new and old chapter indexes use three keys, so a chapter change can carry both ends
     * of the move at once.
     */
    public static final String PARAM_CURR_CHAPTER_INDEX = "curr_chapter_index";
    public static final String PARAM_NEW_CHAPTER_INDEX = "new_chapter_index";
    public static final String PARAM_OLD_CHAPTER_INDEX = "old_chapter_index";
    public static final String PARAM_IS_FINEBOOK = "is_finebook";
    public static final String PARAM_FULL_SCREEN_NEXT_PAGE = "full_screen_next_page";
    /**
     * The new and old page index keys work like the chapter ones and are separate from the general
     * `PARAM_PAGE_INDEX`.
     */
    public static final String PARAM_NEW_PAGE_INDEX = "new_page_index";
    public static final String PARAM_OLD_PAGE_INDEX = "old_page_index";
    public static final String PARAM_IS_NEXT_FLIP = "is_next_flip";
    public static final String PARAM_BOOK_EDGE_WIDTH = "book_edge_width";
    public static final String PARAM_ENABLE_NIGHT = "enableNight";
    public static final String PARAM_FONT_COLOR = "fontColor";
    public static final String PARAM_PAGE_INDEX = "page_index";
    public static final String PARAM_BOOK_CONTAINER_ID = "book_container_id";
    public static final String PARAM_HAS_PREV_CHAP = "hasPrevChap";


    public static final String PARAM_IS_REQUEST_SUCCESS = "is_request_success";
    public static final String PARAM_IS_REJECTADSETTINGSCLOSE = "is_RejectADSettingsClose";
    public static final String PARAM_IS_TIMEFREE = "is_timefree_book";
    /**
     * `PARAM_IS_FREE` holds "is_free_book", the same value as `PARAM_IS_FREE_BOOK`, so the two
     * name one entry.
     */
    public static final String PARAM_IS_FREE = "is_free_book";

    /**
     * 参数key
     ***/
    public static final String COMMAND_PARAM_KEY = "key";

    public static final String PARAM_IS_SHOW_DETAIL_READ_PREFACE = "is_show_detail_read_preface";

    /**
     * 目录索引
     ***/
    public static final String PARAM_CATALOG_INDEX = "catalog_index";
    /**
     * Key for the path of an animated WebP image for an ad, going by its comment.
     */
    public static final String PARAM_AD_WEBP_PATH = "webp_path";//广告WebP动态图片路径
    public static final String PARAM_BOOK_EFFECT_MODE = "book_effect_mode";
    public static final String PARAM_IS_ADD_BOOK_SHELF = "is_add_book_shelf";

    /**
     * Same value as `COMMAND_PARAM_LOGO_URL`, so both refer to one key.
     */
    public static final String FROM_LOGO = "fromLogo";

    /**
     * "mark" and "msg" are short general keys with no prefix, shared by whatever uses them.
     */
    public static final String MARK = "mark";
    public static final String MSG = "msg";

    // 健康预警间隔时间
    public final static String GET_WARM_INTERVAL_TIME = "get_warm_interval_time";

    /**
     * Data key in camel case, "localBookVideo". The receiving side must match this exact spelling.
     */
    public static final String JS_DATA_KEY_LOCAL_BOOK_VIDEO = "localBookVideo";


    /**************************************品牌广告*****************************************************/
    public final static String CY_PINPAI_POS = "bookShelfPolyEye";

    /*************************************广告平台 appid 配置*******************************************************/
    public final static String SP_KEY_SIGMOB_APPID = "sp_key_sigmob_appid";
    /**
     * The app id and app key for one network are stored under two keys, so each can be read on its
     * own.
     */
    public final static String SP_KEY_SIGMOB_APPKEY = "sp_key_sigmob_appkey";
    public final static String SP_KEY_VIVO_BRAND_APPID = "sp_key_vivo_brand_appid";
    //启动页时长
    public final static String POLY_SCREEN_TIME_OUT = "polyScreenTimeOut";
    //是否跳过
    public final static String POLY_IS_SKIP = "polySkip";
    //是否进入广告
    public final static String POLY_IS_ENTER_AD = "polyEnterAd";
    //视屏链接
    public final static String DOWN_URL = "downUrl";
    //图片链接
    public final static String DOWN_PIC = "downPic";
    //开屏图片
    public final static String OPEN_PIC = "openPic";
    //开屏链接
    public final static String OPEN_SCREEN_URL = "openScreenPicUrl";
    /****************************************************************************************************/
    public static final String PARAM_BOOK_MEASURE_HEIGHT = "book_measure_height"; //阅读屏幕高度
    /**
     * Keys for screen size, open channel, open page and chapter count. Width and height use
     * separate keys.
     */
    public static final String PARAM_OPEN_CHANNEL = "param_open_channel"; //打开渠道
    public static final String PARAM_OPEN_PAGE = "param_open_page"; //阅读器进入页面
    public static final String PARAM_BOOK_MEASURE_WIDTH = "book_measure_width"; //阅读屏幕宽度
    public static final String PARAM_BOOK_CHAPTER_NUM = "book_chapter_num"; //章节总数

    /***************************************订制化广告功能**************************************************/
    public static final String SEC_FLOOR_PIC = "secFloorPic";
    /**
     * The second-floor picture, picture URL and video URL are three separate keys, so each asset
     * can be present or missing independently.
     */
    public static final String SEC_FLOOR_PICURL = "secFloorPicUrl";
    public static final String SEC_FLOOR_VIDEO_URL = "secFloorVideoUrl";
    public static final String PARAM_IS_HAS_ASSET = "is_has_asset"; //是否拥有图书资源
    /**
     * Key for the number of the first chapter in the catalogue, going by its comment.
     */
    public static final String PARAM_CATALOG_FIRST_CHAPTER_NUM = "catalog_first_chapter_num"; //目录首章节编号
    /****************************************************************************************************/

    public final static String COMMAND_CHAP_END_COIN_REWARD_GET_HTML = "chap_end_coin_reward_get_html";

    /**
     * The show and load flags have different values, so loading an ad and showing it are tracked
     * separately.
     */
    public static final String PARAM_IS_SHOW_AD = "param_is_show_ad";
    public static final String PARAM_IS_LOAD_AD = "param_is_load_ad";
    public final static String PARAM_POS_FOR_SO = "pos_for_so";
    /**
     * Command asking whether a chapter needs locking, separate from `COMMAND_UNLOCK_CHAP`.
     */
    public static final String COMMAND_NEED_LOCK_CHAP = "command_need_lock_chap";
    /*****************************章末锁章*******************************************/
    public static final String COMMAND_CHAP_END_ISSHOWN = "chap_end_isshown";
    /**
     * Pairs with `COMMAND_CHAP_END_ISSHOWN` just above and carries whether the chapter-end item
     * was shown.
     */
    public static final String PARAM_CHAP_END_ISSHOWN = "param_chap_end_isshown";
    //配置开关
    public final static String SP_KEY_BD_APPID = "sp_key_bd_appid";
    /**
     * Each ad network's app id is stored under its own "sp_key_" prefixed key, and the values are
     * all different. Adding a network means adding a new key, not reusing one of these.
     */
    public final static String SP_KEY_VIVO_UNION_BANNER_APPID = "sp_key_vivo_union_banner_appid";
    public final static String SP_KEY_VIVO_UNION_APPID = "sp_key_vivo_union_appid";
    public final static String SP_KEY_OPPO_UNION_APPID = "sp_key_oppo_union_appid";
    public final static String SP_KEY_OPPO_BRAND_APPID = "sp_key_oppo_brand_appid";
    public final static String SP_KEY_FENGLAN_APPID = "sp_key_fenglan_appid";
    public final static String SP_KEY_APPIC_APPID = "sp_key_appic_appid";
    public final static String SP_KEY_AQY_APPID = "sp_key_aqy_appid";
    public final static String SP_KEY_CSJ_APPID = "sp_key_csj_appid";
    public final static String SP_KEY_GDT_APPID = "sp_key_gdt_appid";
    public final static String SP_KEY_KS_APPID = "sp_key_ks_appid";
    public final static String SP_KEY_OPPO_APPID = "sp_key_oppo_appid";
    public final static String SP_KEY_QTT_APPID = "sp_key_qtt_appid";
    public final static String SP_KEY_YKY_APPID = "sp_key_yky_appid";
    public final static String SP_KEY_ZY_APPID = "sp_key_zy_appid";
    /**
     * Holds "param_position", which differs from "position" (`COMMAND_PARAM_POSITION`) and
     * "position_id" (`PARAM_POSITION_ID`). Each of these three keys reads a different entry.
     */
    public static final String PARAM_POSITION = "param_position";
    /**
     * 广告点击相关参数
     */
    public static final String PARAM_AD_ID = "param_ad_id";
    /**
     * Can-click and not-click use two separate keys, not one boolean under a single key.
     */
    public static final String PARAM_AD_CAN_CLICK = "param_ad_can_click";
    public static final String PARAM_AD_NOT_CLICK = "param_ad_not_click";
    /**
     * 事件透传
     */
    public final static String PARAM_TRANSFER_EVENT = "param_transfer_event";
    /**
     * 广告位 id
     */
    public final static String PARAM_POSITION_ID = "position_id";
    /**
     * Sets forced passing-on of events, which goes with `PARAM_TRANSFER_EVENT` above.
     */
    public static final String COMMAND_SET_FORCE_TRANSFER_EVENT = "set_force_transfer_event";
    /**
     * Command to preload the ad wall.
     */
    public final static String COMMAND_AD_WALL_PRELOAD = "command_ad_wall_preload";

    /**
     * Key for book detail data, going by its comment.
     */
    public static final String PARAM_BOOK_DETAIL_DATA = "book_detail_data"; //书籍详情数据
}
