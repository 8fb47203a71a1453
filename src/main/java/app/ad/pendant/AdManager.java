/*
 * Decides whether reading-screen ads may be shown and keeps per-user and per-book ad state in
 * AdUserBookPrefs. requestUserBookAd asks the server about the current user's group and one book,
 * and httpListener stores the answer through applyUserAndBookInfo. Query methods such as
 * canChargeBook then read only those stored values. Each save writes a freeze timestamp, so a book
 * is not re-queried within three hours and a user outside the group not within a day.
 * requestPendant separately loads the pop-menu items into pendantData and passes them to an
 * optional callback.
 */
package app.ad.pendant;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import app.localstore.AdUserBookPrefs;
import app.tts.SleepTimerHelper;
import zalverel.account.BaseLoginTask;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.tts.TtsPlaybackController;

import java.util.HashMap;
import java.util.Map;

public class AdManager {

    /**
     * 3 h = 10,800,000 ms; while the user is in the group, a book is not queried again within this
     * time after its last save.
     */
    public static final long BOOK_FREEZE_MS = 3 * 60 * 60 * 1000;
    /**
     * 24 h = 86,400,000 ms, which still fits in int before widening to long.
     */
    public static final long USER_FREEZE_MS = 24 * 3600 * 1000;
    public static final int GROUP_FLAG_TRUE = 1;
    private static final int NO_LIMIT = -1;

    /**
     * These keys are prefixes: user keys get the account name appended and book keys the book id,
     * so state is kept per account and per book.
     */
    public static final String KEY_USER_IN_GROUP = "USER_IS_IN_GROUP";
    public static final String KEY_USER_GROUP_FREEZE_TIME = "USER_IS_IN_GROUP_FREEZE_TIME";
    public static final String KEY_BOOK_CHARGE_BEGIN = "BOOK_CHARGEBEGIN";
    public static final String KEY_BOOK_CHARGE_FREEZE_TIME = "BOOK_CHARGEBEGIN_FREEZE_TIME";

    /**
     * Set when requestUserBookAd sends and cleared after any event reaches httpListener, so only
     * one user/book request runs at a time.
     */
    public boolean loading;
    public final String tag = AdManager.class.getSimpleName();
    public boolean enabled = true;
    public PendantData pendantData;

    /**
     * The holder is initialised on first access, so the instance is created lazily and once, with
     * the JVM guarding concurrent first calls.
     */
    public static class InstanceHolder {
        public static final AdManager INSTANCE = new AdManager();

        public static AdManager getInstance() {
            return INSTANCE;
        }
    }

    public static AdManager getInstance() {
        return InstanceHolder.getInstance();
    }

    private long getNow() {
        return DATE.getFixedTimeStamp();
    }

    public interface PendantCallback {

        void onResult(PendantData data);
    }

    /**
     * Handles the reply to requestUserBookAd; a parse error or an unsuccessful result only logs
     * and leaves stored state unchanged.
     */
    public PluginRely.IPluginHttpListener httpListener = new PluginRely.IPluginHttpListener() {

        @Override
        public void onHttpEvent(int msgType, Object obj, Object... objArr) {
            // 0：网络错误，5：请求成功
            switch (msgType) {
                case PluginRely.HTTP_EVENT_ON_ERROR:
                    LOG.E(tag + "_net_error", "net_error");
                    break;
                case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                    if (null == obj) {
                        break;
                    }

                    if (obj instanceof String) {
                        QueryResult<UserBookAdInfo> result = null;
                        try {
                            result = JSON.parseObject((String) obj, new TypeReference<QueryResult<UserBookAdInfo>>() {
                            });
                        } catch (Exception e) {
                            LOG.E("chapGift", e.toString());
                        }
                        if (result != null && result.isSuccess()) {
                            LOG.E(tag + "_result", result.body.toString());
                            applyUserAndBookInfo(result.body);
                        }
                    }
                    break;
            }

            // Runs for every event type, errors included, so a failed request does not block later
            // ones.
            loading = false;
        }
    };

    public void requestPendantData(String bookId) {
        requestPendant(bookId,null);
    }

    /**
     * Skips the request when one is in flight, the id is "0", free mode is on, or the freeze from
     * the last answer has not run out.
     */
    public void requestUserBookAd(String bookId) {
        if (!loading && !"0".equals(bookId) && !FreeControl.getInstance().isCurrentFreeMode() && isAdAllowed(bookId)) {
            loading = true;

            String url = new SignedUrlBuilder(URL.URL_AD_USER_AND_BOOK)
                    .addParam("bookId", bookId)
                    .build();

            PluginRely.getUrlString(HttpChannel.CacheMode.NET_ONLY.getRequstType(), url,
                    httpListener, null);
        }
    }

    /**
     * Has no loading guard, so concurrent calls each send a request and the last success sets
     * pendantData. The callback runs only on success, never on error, parse failure or a failed
     * result.
     */
    public void requestPendant(String bookId, PendantCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("widget", "popMenu");
        BaseLoginTask.signParams(params);

        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest paramHttpRequest, int paramInt,
                                    Object paramObject) {

                switch (paramInt) {
                    case 5:
                        if (null == paramObject) {
                            return;
                        }

                        if (paramObject instanceof String) {
                            QueryResult<PendantData> result = null;
                            try {
                                result = JSON.parseObject((String) paramObject,
                                        new TypeReference<QueryResult<PendantData>>() {
                                        });
                            } catch (Exception e) {
                                LOG.E("getPendantData", e.toString());
                            }

                            if (result == null || !result.isSuccess()) {
                                return;
                            }

                            LOG.E(tag + "_result", result.body.toString());
                            pendantData = result.body;

                            if(callback != null){
                                callback.onResult(pendantData);
                            }
                        }
                        break;
                }
            }
        });
        httpChannel.getUrlString(URL.appendURLParam(URL.URL_PENDANT + Util.getUrledParamStr(params, "usr")));
    }

    @VersionCode(7190000)
    public boolean hasBookChargeBegin(String bookId) {
        // True only for a user stored as in the group and a book whose saved charge-begin is not
        // the Integer.MIN_VALUE "no value" marker.
        return isUserInGroup() && Integer.MIN_VALUE != getChargeBeginCount(bookId);
    }

    /**
     * Negates isReadingModeBlocked, so true when some reading state blocks ads or ads are
     * disabled.
     */
    public boolean isBlocked(TtsPlaybackController ttsController, LayoutCore layout, boolean isLongClick) {
        return !isReadingModeBlocked(ttsController,layout,isLongClick);
    }

    private boolean isUserInGroup() {
        return AdUserBookPrefs.getInstance().getBoolean(KEY_USER_IN_GROUP + PluginRely.getUserName(), false);
    }

    private int getChargeBeginCount(String bookId) {
        return AdUserBookPrefs.getInstance().getInt(KEY_BOOK_CHARGE_BEGIN + bookId, Integer.MIN_VALUE);
    }

    public PendantData getPendantData() {
        return pendantData;
    }

    /**
     * Example: a user stored as outside the group at time T gets false at T+10 h and true from
     * T+24 h; a user in the group is checked against the book's 3 h freeze instead.
     */
    private boolean isAdAllowed(String bookId) {
        if (isUserInGroup()) {
            return isBookFree(bookId);
        } else {
            return isUserFreezeExpired();
        }
    }

    private boolean isUserFreezeExpired() {
        long time = AdUserBookPrefs.getInstance().getLong(KEY_USER_GROUP_FREEZE_TIME + PluginRely.getUserName(), 0);

        if (0 == time) {
            return true;
        } else {
            if ((getNow() - time) < USER_FREEZE_MS) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when no freeze time is stored or BOOK_FREEZE_MS has passed; saved at T, it is false at
     * T+2 h and true at T+3 h.
     */
    private boolean isBookFree(String bookId) {
        long time = AdUserBookPrefs.getInstance().getLong(KEY_BOOK_CHARGE_FREEZE_TIME + bookId, 0);

        if (0 == time) {
            return true;
        } else {
            if ((getNow() - time) < BOOK_FREEZE_MS) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only the first book is stored; user and book parts are saved independently, so either may be
     * absent.
     */
    private void applyUserAndBookInfo(UserBookAdInfo info) {
        if (null != info.user) {
            saveUserGroup(info.user);
        }

        if (null != info.books && !info.books.isEmpty() && null != info.books.get(0)) {
            saveBookInfo(info.books.get(0));
        }
    }

    /**
     * Only a flag of 1 counts as in the group; membership clears the freeze time, otherwise now is
     * stored and starts the 24 h wait.
     */
    private void saveUserGroup(UserBookAdInfo.UserInfo user) {
        boolean isInGroup = (GROUP_FLAG_TRUE == user.group);

        AdUserBookPrefs.getInstance().putBoolean(KEY_USER_IN_GROUP + PluginRely.getUserName(), isInGroup);

        if (isInGroup) {
            AdUserBookPrefs.getInstance().putLong(KEY_USER_GROUP_FREEZE_TIME + PluginRely.getUserName(), 0);
        } else {
            AdUserBookPrefs.getInstance().putLong(KEY_USER_GROUP_FREEZE_TIME + PluginRely.getUserName(), getNow());
        }
    }

    /**
     * Keyed by the id in the reply. When showAd is not 1, Integer.MIN_VALUE is stored, which makes
     * canChargeBook and isBookChargeBeginSet false.
     */
    private void saveBookInfo(UserBookAdInfo.BookInfo book) {
        AdUserBookPrefs.getInstance().putInt(KEY_BOOK_CHARGE_BEGIN + book.id,
                book.isShowAd() ? book.chargeBegin : Integer.MIN_VALUE);
        AdUserBookPrefs.getInstance().putLong(KEY_BOOK_CHARGE_FREEZE_TIME + book.id, getNow());
    }

    /**
     * Ad show and click logs go to the ad module's report (app.ad.AdManager).
     */
    public void reportLog(android.content.Context context, int action, Map<String, String> params) {
        app.ad.AdManager.getInstance().reportLog(context, action, params);
    }

    public void enable() {
        this.enabled = true;
    }

    public boolean isBookChargeBeginSet(String bookId) {
        return isUserInGroup() && Integer.MIN_VALUE != getChargeBeginCount(bookId);
    }

    /**
     * 目前总是返回 true
     */
    public boolean allowAd(String bookId, int chapterId) {
        return true;
    }

    /**
     * Example: chargeBegin 20 passes chapter 19 and rejects 20; -1 passes every chapter; an
     * unsaved book reads Integer.MIN_VALUE, which no chapter is below, so it fails.
     */
    public boolean canChargeBook(String bookId, int chapterId) {
        if (!isUserInGroup()) {
            return false;
        }

        int chargeBegin = getChargeBeginCount(bookId);
        return NO_LIMIT == chargeBegin || chapterId < chargeBegin;
    }

    public boolean canChargeBookClamped(String bookId, int chapterId) {
        // Negative ids are tested as chapter 0; chapterId -3 with chargeBegin 5 tests 0 < 5 and
        // passes.
        if (chapterId < 0) chapterId = 0;
        return canChargeBook(bookId,chapterId);
    }

    /**
     * @return true-当前阅读状态不阻止广告且广告已启用
     */
    public boolean isReadingModeBlocked(TtsPlaybackController ttsController, LayoutCore layout, boolean isLongClick) {
        boolean isTtsActive = (null != ttsController) && ttsController.isActive();
        boolean isSleepMode = SleepTimerHelper.isRunning();
        // On a long click only TTS and the sleep timer can block; every layout and effect check
        // below is gated by this flag.
        boolean isCondBlock = !isLongClick;
        boolean isOritationLand = isCondBlock && (ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1);
        boolean isVLayout = isCondBlock && ConfigMgr.getInstance().getReadConfig().mIsVLayout;
        boolean isEnableTwoPage = isCondBlock && ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        // Short-circuit means layout is read only when not a long click, so a null layout is
        // tolerated just in that case.
        boolean isAutoScrolling = isCondBlock && layout.mIsAutoScrolling;
        boolean isProgCurl = isCondBlock && ConfigMgr.getInstance().getReadConfig().mCustomReadProgStyle == 1;
        boolean isWallpaper = isCondBlock && ConfigMgr.getInstance().getReadConfig().mBookEffectMode == 3;

        boolean isBlocked = isTtsActive || isOritationLand || isVLayout || isEnableTwoPage || isAutoScrolling || isProgCurl || isWallpaper || isSleepMode;

        return !isBlocked && enabled;
    }
}
