package com.torbedor.iReader.app;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;

/**
 * The server addresses that requests are built from. The bases default to the online servers;
 * EnvConfig.initEnv sets them for the chosen environment (a custom_host setting points them at
 * another host), and initUrls then builds every endpoint on them. Endpoints name their handler
 * as app.php?ca=Module.Action, or a path under /zyapi; ones that callers complete end in the
 * parameter they append ("...&bid=").
 */
public final class URL {

    // ---- bases, set by EnvConfig ----

    public static String URL_BASE_PHP = "http://ah2.reading.example";
    public static String URL_BASE_PHP_WEB_ROOT = "http://webboot.reading.example";
    public static String URL_BASE_R = "http://ah2.reading.example";
    public static String URL_MSG_BASE = "http://msg.reading.example";
    public static String URL_SYS_BASE = "http://sys.reading.example";
    public static String URL_BASE_CLOUD = "http://cloud.reading.example";
    public static String URL_BASE_PUSH = "https://push.reading.example";
    public static String URL_BASE_EXP = "http://exp.reading.example";
    public static String URL_UC_BASE = "http://uc.books.example";
    public static String URL_UC_HTTPS_BASE = "https://uc.books.example";
    public static String URL_BASE_CPS = "http://ah2.reading.example";
    public static String URL_LOG_BASE = "http://log.books.example";
    public static String URL_AD_API_BASE = "http://mad.books.example";
    public static String URL_SHARE_BASE = "http://m.reading.example";
    public static String URL_BASE_NEW = "https://taiji.books.example";
    public static String URL_CHAP_BASE = "http://ah2.reading.example";
    public static String URL_UC_REPORT = "https://uc.books.example";
    public static String URL_DOWN_NOTEBOOK_BASE = "http://cloud.reading.example";

    /** The online page the reader goes to next; set while the reader hands over to a web page. */
    public static String URL_NAVI_BOOKBROWSER_2_ONLINE = "";

    // ---- endpoints, built by initUrls ----

    public static String BARCODE_URL;
    public static String EYES_PROTECT_INTRODUCTION_URL;
    public static String PUSH_CID_BIND_URL;
    public static String URL_ACCOUNT_AUTH;
    public static String URL_ACCOUNT_AUTHCODE_LOGIN;
    public static String URL_ACCOUNT_AUTHOPEN_CODE;
    public static String URL_ACCOUNT_AUTHOPEN_TOKEN;
    public static String URL_ACCOUNT_AUTH_CODE;
    public static String URL_ACCOUNT_FAST_LOGIN;
    public static String URL_ACCOUNT_NEW_PHONE_BIND;
    public static String URL_ACCOUNT_PASSWORD_REST;
    public static String URL_ACCOUNT_PCODE_GET;
    public static String URL_ACCOUNT_PHONENUM_LOGIN;
    public static String URL_ACCOUNT_PLATFORM_LOGIN;
    public static String URL_ACCOUNT_PWD_CHANGE_PWD;
    public static String URL_ACCOUNT_PWD_CHANGE_SID;
    public static String URL_ACCOUNT_PWD_LOGIN;
    public static String URL_ACCOUNT_QR_LOGIN;
    public static String URL_ACCOUNT_REGIST;
    public static String URL_ACCOUNT_SHARE_RESULT;
    public static String URL_ACCOUNT_SMS_LOGIN;
    public static String URL_ACCOUNT_USERDATA;
    public static String URL_ACCOUNT_USER_INFO;
    public static String URL_ACCOUNT_ZYEID;
    public static String URL_AD_USER_AND_BOOK;
    public static String URL_AGREEMENT;
    public static String URL_APKREPORT_DOWNLOAD_INFO;
    public static String URL_AUTO_REGISTER;
    public static String URL_AVATAR_FRAME;
    public static String URL_AVATAR_FRAME_INDEX;
    public static String URL_BACKUP;
    public static String URL_BKSHELF_RECOMMEND_STATE;
    public static String URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT;
    public static String URL_BOOKLIST_CHANNEL;
    public static String URL_BOOKLIST_CHANNEL_MORE;
    public static String URL_BOOKLIST_DELETE_BOOK;
    public static String URL_BOOKLIST_DETAIL_PHP;
    public static String URL_BOOKLIST_DO_LIKE;
    public static String URL_BOOKLIST_ISBN_BOOK0;
    public static String URL_BOOKLIST_ISBN_BOOK1;
    public static String URL_BOOKLIST_ISBN_BOOK2;
    public static String URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT;
    public static String URL_BOOKLIST_REPLENISH2_DETELE;
    public static String URL_BOOKLIST_REPLENISH2_DOLIKE;
    public static String URL_BOOKLIST_REPLENISH2_MORE;
    public static String URL_BOOKLIST_REPLENISH_MORE;
    public static String URL_BOOKLIST_SEARCH_TAG;
    public static String URL_BOOKLIST_SHARE;
    public static String URL_BOOKLIST_TAG_MORE;
    public static String URL_BOOKLIST_UPDATE_INFO;
    public static String URL_BOOKSHELF_DIGEST_READTIME;
    public static String URL_BOOKSHELF_DOWNLOAD;
    public static String URL_BOOKSHELF_DOWNLOAD_BOOK;
    public static String URL_BOOKSHELF_REC_DIGEST_NEW;
    public static String URL_BOOKSHELF_REC_VIDEO;
    public static String URL_BOOKSHELF_SEND_BOOK;
    public static String URL_BOOKSHELF_UPLOAD;
    public static String URL_BOOK_BBS;
    public static String URL_BOOK_DETAIL;
    public static String URL_BOOK_DETAIL_CHAPTER;
    public static String URL_BOOK_EXTRA_INFO;
    public static String URL_BOOK_FREE_STATUS;
    public static String URL_BOOK_ONLINE_DETAIL;
    public static String URL_BOOK_ONLINE_DETAIL0;
    public static String URL_BOOK_ONLINE_DETAIL1;
    public static String URL_BOOK_ONLINE_DETAIL2;
    public static String URL_BOOK_ONLINE_DETAIL3;
    public static String URL_BOOK_REPORT;
    public static String URL_BOOK_REWARD;
    public static String URL_BUTTONINFO;
    public static String URL_CARTOON_ASSET;
    public static String URL_CARTOON_CHAPLIST_UPDATE;
    public static String URL_CARTOON_DANMU;
    public static String URL_CARTOON_DANMU_COUNT;
    public static String URL_CARTOON_DANMU_PUBLISH;
    public static String URL_CARTOON_ORDER_CREATEBATCH;
    public static String URL_CHANGE_UPDATE_NOTIFY;
    public static String URL_CHANNEL_CARTOON;
    public static String URL_CHANNEL_LISTEN_BOOK;
    public static String URL_CHANNEL_NAV;
    public static String URL_CHANNEL_VIP;
    public static String URL_CHAPTER_GIFT;
    public static String URL_CHAPTER_UPDATE;
    public static String URL_CHAP_FEE;
    public static String URL_CHAP_FEE_PREVIEW;
    public static String URL_CHAP_GIFT;
    public static String URL_CHAP_LIST_NEW;
    public static String URL_CHAP_PAGE_ADVERTISE;
    public static String URL_CHAP_VOTE;
    public static String URL_CIRCLE_RECENT_COUNT;
    public static String URL_CLIENT_PLUGIN;
    public static String URL_CLOUDBOOKLIST;
    public static String URL_CLOUDBOOKLIST_ALL;
    public static String URL_CLOUD_DEL;
    public static String URL_CLOUD_DELBOOK;
    public static String URL_CLOUD_DELRESERVE;
    public static String URL_CLOUD_DEL_ALBUM;
    public static String URL_CLOUD_MY_NOTEBOOK;
    public static String URL_CLOUD_NOTEBOOK;
    public static String URL_CLOUD_NOTEBOOK_DEL;
    public static String URL_CLOUD_RESERVE;
    public static String URL_COMMENT_DETAIL;
    public static String URL_COMMENT_DETAIL_REPLY;
    public static String URL_COMMENT_DO_DETELE;
    public static String URL_COMMENT_DO_LIKE;
    public static String URL_COMMENT_LIST;
    public static String URL_COMMENT_SUBMIT_REPLY;
    public static String URL_COVER_DOWNLOAD;
    public static String URL_CPS_BOOK_RECOMEND;
    public static String URL_CREATE_SUPPOSITIONAL_BOOKLIST;
    public static String URL_DRM_CHAP_TOKEN_DOWNLOAD;
    public static String URL_DRM_PACK_TOKEN_DOWNLOAD;
    public static String URL_DRM_TIMESTAMP;
    public static String URL_DRM_TOKEN_DOWNLOAD;
    public static String URL_EBK3_KEY_DOWNLOAD;
    public static String URL_EDITOR_EMOT;
    public static String URL_EDITOR_EMOT_ASSET;
    public static String URL_EDITOR_EMOT_IMG;
    public static String URL_EDITOR_IMG_UPLOAD;
    public static String URL_EPUB_HEADER_DOWNLOAD;
    public static String URL_EPUB_PUB_RES_DOWNLOAD;
    public static String URL_EPUB_ZIP_DOWNLOAD;
    public static String URL_EXIST_ASSET_BOOK;
    public static String URL_FILE_DOWNLOAD_LIST;
    public static String URL_FIND_ERROR;
    public static String URL_FREE_GET;
    public static String URL_FREE_MODE_SIGN_JUMP_DEFAULT;
    public static String URL_FREE_SET;
    public static String URL_FREE_SHELF_REC_BOOK;
    public static String URL_GET_ANCHOR_LIVE;
    public static String URL_GET_BOOK_CLASSFY_V721;
    public static String URL_GET_CHAP_VOTE_COUNT;
    public static String URL_GET_DOWN_ONE_BOOK_INFO;
    public static String URL_GET_MSG_NUM_NEW;
    public static String URL_GET_SEARCH_KEYS;
    public static String URL_GET_SELECTED_CLASSFY_V7800;
    public static String URL_GET_UPDATE_NOTIFY;
    public static String URL_GLOBAL_DIALOG;
    public static String URL_HEADER_DOWNLOAD;
    public static String URL_HELPER_CENTER;
    public static String URL_IDEA_LIST_PARAGRAPH_V720;
    public static String URL_IDEA_LIST_PERCENT;
    public static String URL_IDEA_NOTE_LIST;
    public static String URL_IDEA_NUM_PARAGRAPH;
    public static String URL_IDEA_NUM_PERCENT;
    public static String URL_IDEA_OTHER_DETAIL;
    public static String URL_IDEA_OWNER_DETAIL;
    public static String URL_INIT_MSG_TASK;
    public static String URL_INSERT_PAGE;
    public static String URL_LAUNCH_REPORT;
    public static String URL_LIVE_TAB_TOP_ROOM;
    public static String URL_LIVING_STREAMER_STATUS;
    public static String URL_LOG_AGENT;
    public static String URL_MAGAZINE_BOOK_RECOMEND;
    public static String URL_MAGAZINE_ORDER;
    public static String URL_MARKET;
    public static String URL_MORE_BOOK;
    public static String URL_MORE_BOOK_NEW;
    public static String URL_MY_FEEDBACK;
    public static String URL_NEW_USER;
    public static String URL_NEW_USER_PROMOTE;
    public static String URL_NORREVO_TOKEN;
    public static String URL_NOTIFY_PUSH_CLICK;
    public static String URL_OLD_USER;
    public static String URL_ONLINE_CATEGORY;
    public static String URL_ONLINE_HOMEPAGE;
    public static String URL_ONLINE_SHOP_ENTRANCE;
    public static String URL_ONLINE_SHOP_GET_PRODUCTS_COUNT;
    public static String URL_PACKORDER;
    public static String URL_PENDANT;
    public static String URL_POP_BOOK;
    public static String URL_POSTAL_PEM_URL_GET;
    public static String URL_PRAISE_IDEA;
    public static String URL_PRIVACY;
    public static String URL_READ_BOOK;
    public static String URL_READ_RECOMMEND;
    public static String URL_READ_REPORT;
    public static String URL_READ_SECRET;
    public static String URL_READ_WITH_AUDIO;
    public static String URL_REC_BOOK;
    public static String URL_REC_BOOK_DESC;
    public static String URL_RELATION;
    public static String URL_RESTORE;
    public static String URL_SATISFATION;
    public static String URL_SAVE_USER_CHANNEL_NAV;
    public static String URL_SERVICE_NOTICE;
    public static String URL_SET_PREFERENCE;
    public static String URL_SHARE_CLUB_DETAIL;
    public static String URL_SHARE_NOTE_CHECK;
    public static String URL_SIGN_DATA;
    public static String URL_SIGN_JUMP_DEFAULT;
    public static String URL_SYS_INIT;
    public static String URL_THEME;
    public static String URL_UNBIND_PAGE;
    public static String URL_UPLOAD_BOOK_CLASSFY_V6700;
    public static String URL_UPLOAD_BOOK_CLASSFY_V71000;
    public static String URL_UPLOAD_READ_TIME;
    public static String URL_USER_GIFT;
    public static String URL_USER_INFO;
    public static String URL_USER_INFOR;
    public static String URL_UUID_YUNBA;
    public static String URL_VERSION;
    public static String URL_VOICE_ASSET;
    public static String URL_VOICE_BATCH_FEE;
    public static String URL_VOICE_CHAPTER_LIST;
    public static String URL_VOICE_COVER;
    public static String URL_VOICE_READ_EBK3;
    public static String URL_WEIXIN_SHARE;
    public static String URL_WONDERFUL_NOTES;
    public static String URL_WEBVIEW_CACHE;
    public static String URL_SOFT_UPDATE;

    static {
        initUrls();
    }

    private URL() {
    }

    /** Builds every endpoint on the current bases. */
    public static void initUrls() {
        BARCODE_URL = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Barcode.Index";
        EYES_PROTECT_INTRODUCTION_URL = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Eyes.ProtectIntroduction";
        PUSH_CID_BIND_URL = URL_BASE_PUSH + "/zyapi/push/cid/bind";
        URL_ACCOUNT_AUTH = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.Auth";
        URL_ACCOUNT_AUTHCODE_LOGIN = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.AuthcodeLogin";
        URL_ACCOUNT_AUTHOPEN_CODE = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.AuthopenCode";
        URL_ACCOUNT_AUTHOPEN_TOKEN = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.AuthopenToken";
        URL_ACCOUNT_AUTH_CODE = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.AuthCode";
        URL_ACCOUNT_FAST_LOGIN = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.FastLogin";
        URL_ACCOUNT_NEW_PHONE_BIND = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.NewPhoneBind";
        URL_ACCOUNT_PASSWORD_REST = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.PasswordRest";
        URL_ACCOUNT_PCODE_GET = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.PcodeGet";
        URL_ACCOUNT_PHONENUM_LOGIN = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.PhonenumLogin";
        URL_ACCOUNT_PLATFORM_LOGIN = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.PlatformLogin";
        URL_ACCOUNT_PWD_CHANGE_PWD = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.PwdChangePwd";
        URL_ACCOUNT_PWD_CHANGE_SID = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.PwdChangeSid";
        URL_ACCOUNT_PWD_LOGIN = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.PwdLogin";
        URL_ACCOUNT_QR_LOGIN = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.QrLogin";
        URL_ACCOUNT_REGIST = URL_UC_BASE + "/zybook3/app/app.php?ca=Account.Regist";
        URL_ACCOUNT_SHARE_RESULT = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.ShareResult";
        URL_ACCOUNT_SMS_LOGIN = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.SmsLogin";
        URL_ACCOUNT_USERDATA = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.Userdata";
        URL_ACCOUNT_USER_INFO = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.UserInfo";
        URL_ACCOUNT_ZYEID = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=Account.Zyeid";
        URL_AD_USER_AND_BOOK = URL_AD_API_BASE + "/zybook3/app/app.php?ca=Ad.UserAndBook";
        URL_AGREEMENT = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Agreement.Index";
        URL_APKREPORT_DOWNLOAD_INFO = URL_BASE_PHP + "/zyapi/apkreport/download/info";
        URL_AUTO_REGISTER = URL_UC_BASE + "/zybook3/app/app.php?ca=Auto.Register";
        URL_AVATAR_FRAME = URL_BASE_PHP + "/zybook3/app/app.php?ca=Avatar.Frame";
        URL_AVATAR_FRAME_INDEX = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Avatar.FrameIndex";
        URL_BACKUP = URL_BASE_CLOUD + "/zybook3/app/app.php?ca=Backup.Index";
        URL_BKSHELF_RECOMMEND_STATE = URL_BASE_PHP + "/zyapi/bkshelf/recommend/state";
        URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.AddBooklistToCollect";
        URL_BOOKLIST_CHANNEL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.Channel";
        URL_BOOKLIST_CHANNEL_MORE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.ChannelMore";
        URL_BOOKLIST_DELETE_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.DeleteBook";
        URL_BOOKLIST_DETAIL_PHP = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.DetailPhp";
        URL_BOOKLIST_DO_LIKE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.DoLike";
        URL_BOOKLIST_ISBN_BOOK0 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.IsbnBook0&bids=";
        URL_BOOKLIST_ISBN_BOOK1 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.IsbnBook1&bids=";
        URL_BOOKLIST_ISBN_BOOK2 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.IsbnBook2&bids=";
        URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.RemoveBooklistToCollect";
        URL_BOOKLIST_REPLENISH2_DETELE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.Replenish2Detele";
        URL_BOOKLIST_REPLENISH2_DOLIKE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.Replenish2Dolike";
        URL_BOOKLIST_REPLENISH2_MORE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.Replenish2More";
        URL_BOOKLIST_REPLENISH_MORE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.ReplenishMore";
        URL_BOOKLIST_SEARCH_TAG = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.SearchTag";
        URL_BOOKLIST_SHARE = URL_SHARE_BASE + "/zybook3/app/app.php?ca=Booklist.Share&id=";
        URL_BOOKLIST_TAG_MORE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.TagMore";
        URL_BOOKLIST_UPDATE_INFO = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.UpdateInfo";
        URL_BOOKSHELF_DIGEST_READTIME = URL_BASE_PHP + "/zybook3/app/app.php?ca=Bookshelf.DigestReadtime";
        URL_BOOKSHELF_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/app.php?ca=Bookshelf.Download";
        URL_BOOKSHELF_DOWNLOAD_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Bookshelf.DownloadBook&bid=";
        URL_BOOKSHELF_REC_DIGEST_NEW = URL_BASE_PHP + "/zybook3/app/app.php?ca=Bookshelf.RecDigestNew";
        URL_BOOKSHELF_REC_VIDEO = URL_BASE_PHP + "/zybook3/app/app.php?ca=Bookshelf.RecVideo";
        URL_BOOKSHELF_SEND_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Bookshelf.SendBook";
        URL_BOOKSHELF_UPLOAD = URL_BASE_PHP + "/zybook3/app/app.php?ca=Bookshelf.Upload";
        URL_BOOK_BBS = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Book.Bbs&bid=";
        URL_BOOK_DETAIL = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Book.Detail";
        URL_BOOK_DETAIL_CHAPTER = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.DetailChapter&";
        URL_BOOK_EXTRA_INFO = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.ExtraInfo&bids=";
        URL_BOOK_FREE_STATUS = URL_BASE_PHP + "/zybook3/app/app.php?ca=Book.FreeStatus&";
        URL_BOOK_ONLINE_DETAIL = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Book.OnlineDetail&bid=";
        URL_BOOK_ONLINE_DETAIL0 = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Book.OnlineDetail0&bid=";
        URL_BOOK_ONLINE_DETAIL1 = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Book.OnlineDetail1&bid=";
        URL_BOOK_ONLINE_DETAIL2 = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Book.OnlineDetail2&bid=";
        URL_BOOK_ONLINE_DETAIL3 = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Book.OnlineDetail3&bid=";
        URL_BOOK_REPORT = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Book.Report";
        URL_BOOK_REWARD = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Book.Reward&bid=";
        URL_BUTTONINFO = URL_BASE_PHP + "/zybook3/app/app.php?ca=Buttoninfo.Index&bid=";
        URL_CARTOON_ASSET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.Asset&";
        URL_CARTOON_CHAPLIST_UPDATE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.ChaplistUpdate";
        URL_CARTOON_DANMU = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.Danmu";
        URL_CARTOON_DANMU_COUNT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.DanmuCount";
        URL_CARTOON_DANMU_PUBLISH = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.DanmuPublish";
        URL_CARTOON_ORDER_CREATEBATCH = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cartoon.OrderCreatebatch";
        URL_CHANGE_UPDATE_NOTIFY = URL_BASE_PHP + "/zybook3/app/app.php?ca=Change.UpdateNotify";
        URL_CHANNEL_CARTOON = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Channel.Cartoon";
        URL_CHANNEL_LISTEN_BOOK = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Channel.ListenBook";
        URL_CHANNEL_NAV = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Nav";
        URL_CHANNEL_VIP = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Channel.Vip";
        URL_CHAPTER_GIFT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Chapter.Gift";
        URL_CHAPTER_UPDATE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Chapter.Update";
        URL_CHAP_FEE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Chap.Fee&bid=";
        URL_CHAP_FEE_PREVIEW = URL_BASE_PHP + "/zybook3/app/app.php?ca=Chap.FeePreview&bid=";
        URL_CHAP_GIFT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Chap.Gift";
        URL_CHAP_LIST_NEW = URL_CHAP_BASE + "/zybook3/app/app.php?ca=Chap.ListNew";
        URL_CHAP_PAGE_ADVERTISE = URL_AD_API_BASE + "/zyapi/chap/page/advertise";
        URL_CHAP_VOTE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Chap.Vote&";
        URL_CIRCLE_RECENT_COUNT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Circle.RecentCount";
        URL_CLIENT_PLUGIN = URL_BASE_PHP + "/zyapi/client/plugin";
        URL_CLOUDBOOKLIST = URL_BASE_CLOUD + "/zyapi/cloudbooklist";
        URL_CLOUDBOOKLIST_ALL = URL_BASE_CLOUD + "/zybook3/app/app.php?ca=Cloudbooklist.All";
        URL_CLOUD_DEL = URL_BASE_CLOUD + "/zybook3/app/app.php?ca=Cloud.Del";
        URL_CLOUD_DELBOOK = URL_BASE_CLOUD + "/zybook3/app/app.php?ca=Cloud.Delbook";
        URL_CLOUD_DELRESERVE = URL_BASE_CLOUD + "/zybook3/app/app.php?ca=Cloud.Delreserve";
        URL_CLOUD_DEL_ALBUM = URL_BASE_CLOUD + "/zybook3/app/app.php?ca=Cloud.DelAlbum&";
        URL_CLOUD_MY_NOTEBOOK = URL_BASE_CLOUD + "/zybook3/app/app.php?ca=Cloud.MyNotebook";
        URL_CLOUD_NOTEBOOK = URL_BASE_CLOUD + "/zybook3/app/app.php?ca=Cloud.Notebook";
        URL_CLOUD_NOTEBOOK_DEL = URL_BASE_CLOUD + "/zybook3/app/app.php?ca=Cloud.NotebookDel";
        URL_CLOUD_RESERVE = URL_BASE_CLOUD + "/zybook3/app/app.php?ca=Cloud.Reserve";
        URL_COMMENT_DETAIL = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.Detail";
        URL_COMMENT_DETAIL_REPLY = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.DetailReply";
        URL_COMMENT_DO_DETELE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.DoDetele";
        URL_COMMENT_DO_LIKE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.DoLike";
        URL_COMMENT_LIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.List";
        URL_COMMENT_SUBMIT_REPLY = URL_BASE_PHP + "/zybook3/app/app.php?ca=Comment.SubmitReply";
        URL_COVER_DOWNLOAD = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cover.Download&bid=";
        URL_CPS_BOOK_RECOMEND = URL_BASE_CPS + "/zybook3/app/app.php?ca=Cps.BookRecomend";
        URL_CREATE_SUPPOSITIONAL_BOOKLIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=Create.SuppositionalBooklist";
        URL_DRM_CHAP_TOKEN_DOWNLOAD = URL_CHAP_BASE + "/zybook3/app/app.php?ca=Drm.ChapTokenDownload";
        URL_DRM_PACK_TOKEN_DOWNLOAD = URL_CHAP_BASE + "/zybook3/app/app.php?ca=Drm.PackTokenDownload";
        URL_DRM_TIMESTAMP = URL_CHAP_BASE + "/zybook3/app/app.php?ca=Drm.Timestamp";
        URL_DRM_TOKEN_DOWNLOAD = URL_CHAP_BASE + "/zybook3/app/app.php?ca=Drm.TokenDownload";
        URL_EBK3_KEY_DOWNLOAD = URL_CHAP_BASE + "/zybook3/app/app.php?ca=Ebk3.KeyDownload&bid=";
        URL_EDITOR_EMOT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Editor.Emot";
        URL_EDITOR_EMOT_ASSET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Editor.EmotAsset&ids=";
        URL_EDITOR_EMOT_IMG = URL_BASE_PHP + "/zybook3/app/app.php?ca=Editor.EmotImg&emotId=";
        URL_EDITOR_IMG_UPLOAD = URL_BASE_PHP + "/zybook3/app/app.php?ca=Editor.ImgUpload&circleId=";
        URL_EPUB_HEADER_DOWNLOAD = URL_CHAP_BASE + "/zybook3/app/app.php?ca=Epub.HeaderDownload&bid=";
        URL_EPUB_PUB_RES_DOWNLOAD = URL_CHAP_BASE + "/zybook3/app/app.php?ca=Epub.PubResDownload";
        URL_EPUB_ZIP_DOWNLOAD = URL_CHAP_BASE + "/zybook3/app/app.php?ca=Epub.ZipDownload&bid=";
        URL_EXIST_ASSET_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Exist.AssetBook";
        URL_FILE_DOWNLOAD_LIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=File.DownloadList&type=";
        URL_FIND_ERROR = URL_BASE_PHP + "/zybook3/app/app.php?ca=Find.Error";
        URL_FREE_GET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Free.Get";
        URL_FREE_MODE_SIGN_JUMP_DEFAULT = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Free.ModeSignJumpDefault";
        URL_FREE_SET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Free.Set";
        URL_FREE_SHELF_REC_BOOK = URL_BASE_PHP + "/zyapi/free/shelf/rec/book";
        URL_GET_ANCHOR_LIVE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Get.AnchorLive";
        URL_GET_BOOK_CLASSFY_V721 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Get.BookClassfyV721&";
        URL_GET_CHAP_VOTE_COUNT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Get.ChapVoteCount";
        URL_GET_DOWN_ONE_BOOK_INFO = URL_BASE_PHP + "/zybook3/app/app.php?ca=Get.DownOneBookInfo&bid=";
        URL_GET_MSG_NUM_NEW = URL_MSG_BASE + "/zybook3/app/app.php?ca=Get.MsgNumNew";
        URL_GET_SEARCH_KEYS = URL_BASE_PHP + "/zybook3/app/app.php?ca=Get.SearchKeys";
        URL_GET_SELECTED_CLASSFY_V7800 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Get.SelectedClassfyV7800";
        URL_GET_UPDATE_NOTIFY = URL_BASE_PHP + "/zybook3/app/app.php?ca=Get.UpdateNotify";
        URL_GLOBAL_DIALOG = URL_BASE_PHP + "/zybook3/app/app.php?ca=Global.Dialog";
        URL_HEADER_DOWNLOAD = URL_CHAP_BASE + "/zybook3/app/app.php?ca=Header.Download&bid=";
        URL_HELPER_CENTER = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Helper.Center";
        URL_IDEA_LIST_PARAGRAPH_V720 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.ListParagraphV720";
        URL_IDEA_LIST_PERCENT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.ListPercent";
        URL_IDEA_NOTE_LIST = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Idea.NoteList&bid=%s&cid=%s&pid=%s";
        URL_IDEA_NUM_PARAGRAPH = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.NumParagraph";
        URL_IDEA_NUM_PERCENT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Idea.NumPercent";
        URL_IDEA_OTHER_DETAIL = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Idea.OtherDetail&id=%s&circleId=%s&bid=%s&unique=%s";
        URL_IDEA_OWNER_DETAIL = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Idea.OwnerDetail&id=%s&unique=%s";
        URL_INIT_MSG_TASK = URL_SYS_BASE + "/zyapi/init/msg/task";
        URL_INSERT_PAGE = URL_AD_API_BASE + "/zybook3/app/app.php?ca=Insert.Page&";
        URL_LAUNCH_REPORT = URL_LOG_BASE + "/zybook3/app/app.php?ca=Launch.Report";
        URL_LIVE_TAB_TOP_ROOM = URL_BASE_PHP + "/zybook3/app/app.php?ca=Live.TabTopRoom&tabId=";
        URL_LIVING_STREAMER_STATUS = URL_BASE_PHP + "/zybook3/app/app.php?ca=Living.StreamerStatus&roomId=";
        URL_LOG_AGENT = URL_LOG_BASE + "/zybook3/app/app.php?ca=Log.Agent";
        URL_MAGAZINE_BOOK_RECOMEND = URL_BASE_PHP + "/zybook3/app/app.php?ca=Magazine.BookRecomend";
        URL_MAGAZINE_ORDER = URL_BASE_PHP + "/zyapi/magazine/order";
        URL_MARKET = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Market.Index";
        URL_MORE_BOOK = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=More.Book&bid=";
        URL_MORE_BOOK_NEW = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=More.BookNew";
        URL_MY_FEEDBACK = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=My.Feedback";
        URL_NEW_USER = URL_BASE_PHP + "/zybook3/app/app.php?ca=New.User";
        URL_NEW_USER_PROMOTE = URL_BASE_PHP + "/zybook3/app/app.php?ca=New.UserPromote&";
        URL_NORREVO_TOKEN = URL_BASE_PHP + "/zybook3/app/app.php?ca=Norrevo.Token";
        URL_NOTIFY_PUSH_CLICK = URL_MSG_BASE + "/zybook3/app/app.php?ca=Notify.PushClick";
        URL_OLD_USER = URL_BASE_PHP + "/zybook3/app/app.php?ca=Old.User";
        URL_ONLINE_CATEGORY = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Online.Category";
        URL_ONLINE_HOMEPAGE = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Online.Homepage";
        URL_ONLINE_SHOP_ENTRANCE = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Online.ShopEntrance&usr=";
        URL_ONLINE_SHOP_GET_PRODUCTS_COUNT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Online.ShopGetProductsCount&usr=";
        URL_PACKORDER = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Packorder.Index";
        URL_PENDANT = URL_AD_API_BASE + "/zybook3/app/app.php?ca=Pendant.Index&";
        URL_POP_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Pop.Book";
        URL_POSTAL_PEM_URL_GET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Postal.PemUrlGet";
        URL_PRAISE_IDEA = URL_BASE_PHP + "/zybook3/app/app.php?ca=Praise.Idea";
        URL_PRIVACY = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Privacy.Index";
        URL_READ_BOOK = URL_BASE_PHP + "/zyapi/read/book";
        URL_READ_RECOMMEND = URL_BASE_PHP + "/zybook3/app/app.php?ca=Read.Recommend&";
        URL_READ_REPORT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Read.Report";
        URL_READ_SECRET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Read.Secret";
        URL_READ_WITH_AUDIO = URL_BASE_PHP + "/zybook3/app/app.php?ca=Read.WithAudio&";
        URL_REC_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=Rec.Book";
        URL_REC_BOOK_DESC = URL_BASE_PHP + "/zybook3/app/app.php?ca=Rec.BookDesc";
        URL_RELATION = URL_BASE_PHP + "/zybook3/app/app.php?ca=Relation.Index";
        URL_RESTORE = URL_BASE_CLOUD + "/zybook3/app/app.php?ca=Restore.Index";
        URL_SATISFATION = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Satisfation.Index";
        URL_SAVE_USER_CHANNEL_NAV = URL_BASE_PHP + "/zybook3/app/app.php?ca=Save.UserChannelNav";
        URL_SERVICE_NOTICE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Service.Notice";
        URL_SET_PREFERENCE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Set.Preference&";
        URL_SHARE_CLUB_DETAIL = URL_SHARE_BASE + "/zybook3/app/app.php?ca=Share.ClubDetail&id=";
        URL_SHARE_NOTE_CHECK = URL_SHARE_BASE + "/zybook3/app/app.php?ca=Share.NoteCheck";
        URL_SIGN_DATA = URL_BASE_PHP + "/zybook3/app/app.php?ca=Sign.Data";
        URL_SIGN_JUMP_DEFAULT = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Sign.JumpDefault";
        URL_SYS_INIT = URL_SYS_BASE + "/zybook3/app/app.php?ca=Sys.Init";
        URL_THEME = URL_BASE_PHP + "/zybook3/app/app.php?ca=Theme.Index";
        URL_UNBIND_PAGE = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=Unbind.Page";
        URL_UPLOAD_BOOK_CLASSFY_V6700 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Upload.BookClassfyV6700";
        URL_UPLOAD_BOOK_CLASSFY_V71000 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Upload.BookClassfyV71000&sign=";
        URL_UPLOAD_READ_TIME = URL_BASE_PHP + "/zybook3/app/app.php?ca=Upload.ReadTime";
        URL_USER_GIFT = URL_BASE_PHP + "/zybook3/app/app.php?ca=User.Gift";
        URL_USER_INFO = URL_BASE_PHP_WEB_ROOT + "/zybook3/app/app.php?ca=User.Info";
        URL_USER_INFOR = URL_UC_HTTPS_BASE + "/zybook3/app/app.php?ca=User.Infor";
        URL_UUID_YUNBA = URL_BASE_PUSH + "/zybook3/app/app.php?ca=Uuid.Yunba";
        URL_VERSION = URL_BASE_PHP + "/zyapi/version";
        URL_VOICE_ASSET = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.Asset";
        URL_VOICE_BATCH_FEE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.BatchFee";
        URL_VOICE_CHAPTER_LIST = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.ChapterList&";
        URL_VOICE_COVER = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.Cover&bid=";
        URL_VOICE_READ_EBK3 = URL_BASE_PHP + "/zybook3/app/app.php?ca=Voice.ReadEbk3";
        URL_WEIXIN_SHARE = URL_SHARE_BASE + "/zybook3/app/app.php?ca=Weixin.Share";
        URL_WONDERFUL_NOTES = URL_BASE_PHP + "/zybook3/app/app.php?ca=Wonderful.Notes";
        URL_WEBVIEW_CACHE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Webview.Cache";
        URL_SOFT_UPDATE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Soft.Update";
    }

    /** Where the app asks whether a newer version exists. */
    public static String getUpdateURl() {
        return URL_SOFT_UPDATE;
    }

    // ---- parameters ----

    private static String separator(String url) {
        if (url.endsWith("?") || url.endsWith("&")) {
            return "";
        }
        return url.indexOf('?') >= 0 ? "&" : "?";
    }

    /** The account's session and the device parameters every request carries. */
    private static String getCommonParams() {
        StringBuilder sb = new StringBuilder();
        String session = Account.getInstance().getSessionParams();
        if (!TextUtils.isEmpty(session)) {
            sb.append(session).append('&');
        }
        sb.append("p2=").append(Device.PLATFORM_ID);
        sb.append("&p3=").append(Device.APP_UPDATE_VERSION);
        sb.append("&p4=").append(DeviceInfor.urlEncode(Device.p4));
        sb.append("&p5=").append(DeviceInfor.getLCDType());
        sb.append("&p16=").append(DeviceInfor.urlEncode(DeviceInfor.mModelNumber));
        sb.append("&p26=").append(android.os.Build.VERSION.SDK_INT);
        sb.append("&channel_id=").append(Device.CHANNEL_ID);
        if (!TextUtils.isEmpty(Device.envParam)) {
            sb.append(Device.envParam);
        }
        return sb.toString();
    }

    /**
     * The parameters to put after url, with the separator it needs; sign adds the account's
     * signature.
     */
    public static String getAppendURLParams(String url, boolean sign) {
        StringBuilder sb = new StringBuilder();
        sb.append(separator(url == null ? "" : url));
        String params = getCommonParams();
        sb.append(params);
        if (sign) {
            String signature = Account.getInstance().computeSign(params);
            if (!TextUtils.isEmpty(signature)) {
                sb.append("&sign=").append(signature);
            }
        }
        return sb.toString();
    }

    /** url with the common parameters and the signature. */
    public static String appendURLParam(String url) {
        if (url == null) {
            return null;
        }
        return url + getAppendURLParams(url, true);
    }

    /** url with the common parameters, unsigned. */
    public static String appendURLParamNoSign(String url) {
        if (url == null) {
            return null;
        }
        return url + getAppendURLParams(url, false);
    }

    /** Sets key to value in url's query, adding it when missing. */
    public static String replaceUrlParam(String url, String key, String value) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            return url;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return url + "?" + key + "=" + value;
        }
        String[] pairs = url.substring(q + 1).split("&");
        StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
        boolean found = false;
        for (String pair : pairs) {
            if (pair.isEmpty()) {
                continue;
            }
            if (sb.charAt(sb.length() - 1) != '?') {
                sb.append('&');
            }
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            if (k.equals(key)) {
                sb.append(key).append('=').append(value);
                found = true;
            } else {
                sb.append(pair);
            }
        }
        if (!found) {
            if (sb.charAt(sb.length() - 1) != '?') {
                sb.append('&');
            }
            sb.append(key).append('=').append(value);
        }
        return sb.toString();
    }

    /**
     * url without the parameters that change from one session to the next (session id and
     * signature), so that the same request keeps one cache key.
     */
    public static String toConversion(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url.substring(0, q));
        char sep = '?';
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            String k = eq >= 0 ? pair.substring(0, eq) : pair;
            if (pair.isEmpty() || "sign".equals(k) || "zysid".equals(k) || "timestamp".equals(k)) {
                continue;
            }
            sb.append(sep).append(pair);
            sep = '&';
        }
        return sb.toString();
    }

    /** True when url goes to one of the app's own servers. */
    public static boolean isIreaderHost(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        String[] bases = {URL_BASE_PHP, URL_BASE_PHP_WEB_ROOT, URL_BASE_R, URL_MSG_BASE, URL_SYS_BASE, URL_BASE_CLOUD,
                URL_BASE_PUSH, URL_BASE_EXP, URL_UC_BASE, URL_UC_HTTPS_BASE, URL_BASE_CPS, URL_LOG_BASE,
                URL_AD_API_BASE, URL_SHARE_BASE, URL_BASE_NEW, URL_CHAP_BASE, URL_UC_REPORT, URL_DOWN_NOTEBOOK_BASE};
        for (String base : bases) {
            if (base != null && host.equalsIgnoreCase(Uri.parse(base).getHost())) {
                return true;
            }
        }
        return false;
    }
}
