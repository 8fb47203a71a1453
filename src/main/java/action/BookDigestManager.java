/*
 * Keeps the bookshelf header's rotating digest cards and the daily sign-in state in one shared
 * instance, fetches both over HTTP and pushes changes to a TimerControl view listener. Digest
 * lists come through requestDigests, either from its cache check or from the network response in
 * DigestHttpCallback. nextDigest walks a list with two indices: savedIndex, which
 * advanceDigestIndex moves on and persists, and digestIndex, which nextDigest copies from
 * savedIndex when a refresh is due. Sign data is loaded from the database and preferences in init,
 * refreshed by requestSignData and held in signData. Network callbacks and worker threads write
 * these shared fields, while listener updates are posted to the main looper as numbered states;
 * the remaining methods build exposure and click events for analytics.
 */
package action;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.BlockRes;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.sign.Task20OtherData;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.CacheChecker;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.task.TaskExecutor;
import zalverel.account.BaseLoginTask;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.account.AccountSync;
import zalverel.net2.UrlParams;
import analytics.EventReporter;
import app.bookshelf.links.PriceRemindManager;
import app.plugin.PageRouter;
import app.util2.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Reached through getInstance; destroy clears the instance, so the next call builds a new one that
 * rereads its state from preferences.
 */
public class BookDigestManager {
    /**
     * Minimum gap in milliseconds between digest fetches, so 300000 is five minutes;
     * isDigestRequestDue compares the time since the saved request time against it.
     */
    public static final int digestRequestInterval = 300000;
    public static final String signControllerName = "SignController";
    public static final String defaultBookDigestKey = "default_bookdigest";
    /**
     * Preference holding savedIndex, so the next digest to show survives restarts; the constructor
     * reads it and advanceDigestIndex writes it.
     */
    private static final String KEY_DIGEST_SHOW_NUMBER = "KEY_DIGEST_SHOW_NUMBER";
    /**
     * Written after every non-empty digest response and read by isDigestRequestDue.
     */
    private static final String KEY_LAST_REQUEST_DIGEST_TIME = "KEY_LAST_REQUEST_DIGEST_TIME";
    /**
     * This key and the next four are written together by saveSignData and read back by
     * loadSignFromCache, so a key changed in one place must change in the other.
     */
    private static final String KEY_SIGN_BUTTON_TXT = "KEY_SIGN_BUTTON_TXT";
    private static final String KEY_SIGN_BUTTON_ICON_URL = "KEY_SIGN_BUTTON_ICON_URL";
    private static final String KEY_SIGN_BUTTON_URL = "KEY_SIGN_BUTTON_URL";
    private static final String KEY_SIGN_BUTTON = "KEY_SIGN_BUTTON";
    private static final String KEY_SIGN_TIP = "KEY_SIGN_TIP";
    /**
     * Time of the last successful sign response, the point isRedPointDue measures from.
     */
    private static final String KEY_SHOW_REWARD_TIME = "key_last_show_reward_time";
    /**
     * Red point interval in milliseconds read from preferences; isRedPointDue uses 1200000, twenty
     * minutes, when it is absent.
     */
    private static final String KEY_DEFAULT_RED_POINT_SHOW_INTERVAL = "bookstoreRedPointInterval";
    /**
     * Holds the formatted day of the last successful digest fetch, which isNewDay compares
     * against.
     */
    private static final String KEY_LAST_REQUEST_DAY = "KEY_LAST_REQUEST_DAY";
    private static BookDigestManager instance;
    public static final String shelfReadTimeKey = "shelfReadTime";
    public static final String shelfTotalTimeKey = "shelfTotalTime";
    public static final String shelfListenTimeKey = "shelfListenTime";
    public static final String shelfReadDateKey = "shelfReadDate";
    public static final String showSignDateKey = "showSignDate";
    /**
     * Guards currentDigest and the digestList reads in nextDigest, getCurrentDigest, the find
     * methods and getDigestAt; the other methods touch these fields without taking it.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Replaced as a whole by each non-empty response or accepted cache parse and never merged;
     * removeStreamer and clearRecBook edit it in place.
     */
    private List<DigestData> digestList;
    /**
     * Last read time data parsed by requestReadTime from cache or network; null when parsing gave
     * nothing.
     */
    private ReadActivityInfo recData;
    /**
     * Mirrors the shelf header recommend switch; while false, requests are skipped and string
     * responses are dropped.
     */
    private boolean enabled;
    /**
     * Position of the digest being shown; nextDigest copies savedIndex into it when
     * shouldRefreshDigest allows.
     */
    private volatile int digestIndex = 0;
    /**
     * Position of the digest to show next, moved on by advanceDigestIndex and persisted; equal to
     * digestIndex while nothing is pending.
     */
    private volatile int savedIndex = 0;
    /**
     * While true, advanceDigestIndex does nothing and shouldRefreshDigest reports a refresh.
     */
    private boolean isPaused;
    private SignData signData;
    /**
     * Set when a fresh list or a default state has just been signalled; nextDigest skips its
     * due-request check once while it is set, then clears it.
     */
    private boolean needReload;
    private DigestData currentDigest;
    /**
     * One-shot flag set by markForceRefresh and consumed by the next shouldRefreshDigest call.
     */
    private boolean pendingRefresh;
    private TimerControl viewListener;
    /**
     * Set at the start of every requestDigests call; isNotLoading reports its inverse.
     */
    private boolean loading;
    /**
     * Created lazily by getDefaultDigest; its defaultType records which path led to the default
     * being shown.
     */
    private DigestData defaultDigest;
    private boolean hasLoaded;
    /**
     * Keeps requestRecBookDesc to one request in flight.
     */
    private boolean recRequesting;
    private BroadcastReceiver timeReceiver;
    /**
     * Uptime of the last sign exposure report, used to limit reportSignExpose to one report per
     * ten seconds.
     */
    private long lastExposeTime;
    /**
     * Bound to the main looper, so listener and callback work posted from network threads runs on
     * the UI thread.
     */
    private Handler mainHandler;
    /**
     * Set after the user is sent to a sign page; requestSignIfPending uses it to refresh the sign
     * state on return, and a sign response clears it.
     */
    private boolean signJumped;
    /**
     * Appended to every sign and task URL that the sign button opens.
     */
    public static final String clientPunchParam = "&pk=client_ShfDe_Punch";

    /**
     * Creates the instance lazily, with a second check inside the class lock, so two threads
     * racing the first call do not both construct it.
     */
    public static BookDigestManager getInstance() {
        if (instance == null) {
            synchronized (BookDigestManager.class) {
                if (instance == null) {
                    instance = new BookDigestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Restores the header switch and the persisted show position; on a new day the calendar flag
     * is cleared and both indices go back to zero.
     */
    public BookDigestManager() {
        enabled = SPHelper.getInstance().getBoolean("bksh_head_recommend_switch", true);
        mainHandler = new Handler(Looper.getMainLooper());
        savedIndex = SPHelper.getInstance().getInt(KEY_DIGEST_SHOW_NUMBER, 0);
        digestIndex = savedIndex;
        if (isNewDay()) {
            SPHelper.getInstance().setBoolean("calendar_show", false);//每天弹一次日历
            // resetIndex changes only the in-memory indices; the stored position is overwritten
            // the next time advanceDigestIndex runs.
            resetIndex();
        }
    }

    /**
     * Routes one channel's HTTP events by the request type fixed at construction: sign responses
     * update signData and digest responses replace digestList. It may run off the main thread, so
     * it reaches the view only through notifyListener, which posts.
     */
    public class DigestHttpCallback implements HttpEventCallback {
        private int requestType;
        private int extraArg;

        public static final int TYPE_SIGN = 0;
        public static final int TYPE_DIGEST = 1;
        public static final int TYPE_NONE = 2;

        public DigestHttpCallback(int type) {
            this(type, -1);
        }

        public DigestHttpCallback(int type, int extra) {
            requestType = type;
            extraArg = extra;
        }

        @Override
        public void onHttpEvent(HttpRequest request, int what, Object msg) {
            switch (what) {
                case PluginRely.HTTP_EVENT_ON_ERROR:
                    // Only digest requests react to errors: the shared default digest gets
                    // defaultType 1 and the view is told to reload so that it shows the default.
                    if (TYPE_DIGEST == requestType) {
                        SignInManager.saveSignData("从服务端获取书摘发生网络错误 ");
                        getDefaultDigest().defaultType = 1;//网络原因，加载预置书架新人书摘
                        needReload = true;
                        notifyDigestChanged();
                    }
                    break;
                case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                    // Non-string results are ignored, and so is every result once the feature is
                    // disabled, even if the request started while it was enabled.
                    if (!(msg instanceof String)) return;
                    if (!enabled) return;
                    if (TYPE_SIGN == requestType) {
                        // A null parse leaves the previous signData in place.
                        SignData data = SignInManager.parseSignData((String) msg);
                        if (data != null) {
                            signData = data;
                            // The parsed data is written to the database and preferences before
                            // the field is replaced by what attachSignTip returns; the listener
                            // then gets state 4.
                            DBAdapter.getInstance().insertSignData(signData);
                            saveSignData(signData);
                            signData = PriceRemindManager.getInstance().attachSignTip(data);
                            notifyListener(4);
                            saveRewardTime();
                            reportSignExpose(data);
                        }
                        // Cleared whatever the parse gave, so a later requestSignIfPending does
                        // not repeat the request.
                        signJumped = false;
                    } else if (TYPE_DIGEST == requestType) {
                        // Clears the modified flag that makes the cache check reject cached
                        // content, so the next cache check can accept it again.
                        ShelfNewUserRepository.getInstance().clearSourceModified();
                        List<DigestData> list = DigestData.parseBookDigestList((String) msg);
                        if (list != null && list.size() > 0) {
                            // A non-empty list replaces the old one and stamps both the request
                            // time and the request day, which keeps isDigestRequestDue and
                            // isNewDay from forcing another fetch.
                            digestList = list;
                            needReload = true;
                            notifyDigestChanged();
                            saveDigestRequestTime();
                            saveLastRequestDay();
                        } else {
                            // An empty or unparsable response keeps the old list; the view is told
                            // to reload only when there is no list or the list holds a type 6
                            // streamer entry.
                            getDefaultDigest().defaultType = 2;
                            if ((digestList == null || digestList.size() == 0) || hasStreamerDigest()) {
                                needReload = true;
                                notifyDigestChanged();
                            }
                        }
                    }
                    break;
                case 10:
                    // Event 10 carries the response headers, from which the server time is set.
                    Util.setServerTimeFromHeader(msg);
                    break;
            }
        }
    }

    /**
     * Logged-in users are sent to the sign and task pages, to the main page in free mode, or to a
     * fallback URL; everyone else is sent to login. A click event is reported in both cases.
     */
    public void onSignButtonClick() {
        if (isLoggedIn()) {
            ArrayList<String> urls = new ArrayList<>();
            String firstUrl = null;
            Bundle bundle = null;
            int initPos = -1;

            // getSignDataOrDefault stores a default in signData when none was loaded, so later
            // checks see that default.
            SignData digest = getSignDataOrDefault();
            if (digest != null) {
                bundle = new Bundle();
                if (digest.sign != null) {
                    String curUrl = digest.sign.url;
                    if (!TextUtils.isEmpty(curUrl)) {
                        curUrl = URL.appendURLParam(curUrl);
                        // Each URL gets the common params and the punch marker. When both sign and
                        // task URLs exist, the list holds both and firstUrl ends up as the task
                        // URL, which is the page opened.
                        firstUrl = curUrl + clientPunchParam;
                        urls.add(firstUrl);
                    }
                    // init_index selects the first entry with a reward: 0 when the sign has one,
                    // else 1 when the task has one, else 0. For example, sign rewardNum 0 and task
                    // rewardNum 3 give 1.
                    if (digest.sign.rewardNum > 0) {
                        initPos = 0;
                    }
                }
                if (digest.task != null) {
                    String curUrl = digest.task.url;
                    if (!TextUtils.isEmpty(curUrl)) {
                        curUrl = URL.appendURLParam(curUrl);
                        firstUrl = curUrl + clientPunchParam;
                        urls.add(firstUrl);
                    }
                    if (initPos < 0 && digest.task.rewardNum > 0) {
                        initPos = 1;
                    }
                    bundle.putInt("task_reward_num", digest.task.rewardNum);
                }
            }
            bundle.putInt("init_index", initPos >= 0 ? initPos : 0);

            // Free mode takes precedence over any URL found above and opens the main page with
            // argument 2.
            if (FreeControl.getInstance().isCurrentFreeMode() && APP.getCurrActivity() != null) {
                PluginRely.jumpToMainPage(APP.getCurrActivity(), 2);
            } else if (urls.size() > 0) {
                bundle.putStringArrayList("urls", urls);
                PageRouter.openUrl(APP.getCurrActivity(), firstUrl, bundle);
            } else {
                // With no sign or task URL, the server's button URL is opened only if it contains
                // one of the two sign or task page paths; any other URL goes to the default sign
                // URL, and a missing one goes there too outside free mode.
                String buttonUrl = signData != null && !TextUtils.isEmpty(signData.buttonUrl) ? signData.buttonUrl : null;
                if (TextUtils.isEmpty(buttonUrl)) {
                    if (FreeControl.getInstance().isCurrentFreeMode()) {
                        PageRouter.openUrl(APP.getCurrActivity(), URL.URL_FREE_MODE_SIGN_JUMP_DEFAULT, bundle);
                    } else {
                        OnlineNavigator.openUrlInCurrentActivity(URL.appendURLParam(URL.URL_SIGN_JUMP_DEFAULT) + clientPunchParam, "");
                    }
                } else {
                    if (buttonUrl.contains("zycl/newsign/index") || buttonUrl.contains("zycl/newtask/index")) {
                        PageRouter.openUrl(APP.getCurrActivity(), buttonUrl, bundle);
                    } else {
                        OnlineNavigator.openUrlInCurrentActivity(URL.appendURLParam(URL.URL_SIGN_JUMP_DEFAULT) + clientPunchParam, "");
                    }
                }
            }
            // Lets requestSignIfPending refresh the sign state once the user comes back.
            signJumped = true;
        } else {
            // Starts login for a result with the person launcher type and a slide-in from the
            // bottom.
            final Activity activity = APP.getCurrActivity();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("LauncherBy", LauncherByType.Person);
            activity.startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);
            Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
        }
        reportSignClick();
    }

    /**
     * Starts the view timer, logging the popup event only if the timer was not already running,
     * and records today under the same key that showSignDateKey names.
     */
    private void dismissSignPanel() {
        if (viewListener != null) {
            boolean running = viewListener.isRunning();
            if (!running) {
                BEvent.event("bookRecAU_popup");
            }
            viewListener.start();
        }
        SPHelperTemp.getInstance().setString("showSignDate", SignInManager.getToday());
    }

    /**
     * Returns the enabled flag as it stands.
     */
    public boolean isEnabledAfterFlush() {
        String today = SignInManager.getToday();
        return enabled;
    }

    /**
     * Refreshes whenever enabled; requestSignIfPending adds the condition that the user was sent
     * to a sign page, and requestSignIfUnsigned the condition that no signed data is held.
     */
    public void refreshSignData() {
        if (enabled) {
            requestSignData();
        }
    }

    public void requestSignIfPending() {
        if (enabled && signJumped) {
            requestSignData();
        }
    }

    public void requestSignIfUnsigned() {
        // signData may be the default from getSignDataOrDefault, in which case that default's
        // is_signed decides.
        if (enabled && (signData == null || !signData.is_signed)) {
            requestSignData();
        }
    }

    /**
     * Disabling stops the view timer at once; enabling starts no requests, so callers must ask for
     * them.
     */
    public void setEnabled(boolean isSetting) {
        enabled = isSetting;
        if (!isSetting) {
            viewListener.stop();
        }
    }

    /**
     * Fetches the digest list in the background; the cache check may serve a stored list first,
     * and the response lands in DigestHttpCallback as TYPE_DIGEST. A new day forces the reload
     * variant, which passes 10 instead of 13 to fetchString.
     */
    public void requestDigests(boolean isReload) {
        // Set before the enabled check, so a call while disabled still counts as loading.
        loading = true;
        if (isNewDay()) {
            isReload = true;
        }
        final int cloudNavCafId = isReload ? 10 : 13;
        if (!enabled) return;
        final HttpChannel channel = new HttpChannel();
        channel.setListener(new DigestHttpCallback(DigestHttpCallback.TYPE_DIGEST));

        SignInManager.saveSignData("开始获取书摘");
        // The cache check parses the stored response and sets the current digest from digestIndex
        // when it is in range. It rejects the cache when the source was modified, when no current
        // digest is set or when the list has no type 0 entry; once accepted, it notifies the view,
        // or starts a reload instead when five minutes have passed since the last fetch.
        channel.setCacheChecker(new CacheChecker() {
            @Override
            public boolean isCacheAvailable(String content) {
                if (ShelfNewUserRepository.getInstance().isSourceModified()) {
                    return false;
                }
                digestList = DigestData.parseBookDigestList(content);
                if (digestList != null && digestList.size() > 0 && digestIndex < digestList.size()) {
                    setCurrentDigest(digestList.get(digestIndex));
                }
                if (getCurrentDigest() == null) {
                    return false;
                }
                DigestData digest = findBookDigest();
                if (digest == null) return false;
                ShelfReadTimeHelper.isBeforeServerTime(digest.mEndTime);
                if (isDigestRequestDue()) {
                    requestDigests(true);
                } else {
                    notifyDigestChanged();
                }
                return true;
            }
        });
        // Starts at 0 for each request; an error later sets 1 and an empty result 2.
        getDefaultDigest().defaultType = 0;
        // URL signing runs on a named thread; signParams fills the sign and timestamp entries that
        // are read back below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> urlParams = new HashMap<>();
                urlParams.put("", Account.getInstance().getUserName());
                BaseLoginTask.signParams(urlParams);
                String url = URL.appendURLParam(URL.URL_BOOKSHELF_REC_DIGEST_NEW) + "&sign=" + urlParams.get("sign")
                        + "&timestamp=" + urlParams.get("timestamp");
                // appType is 2 in lite mode and 1 otherwise.
                String appType = FreeControl.getInstance().isCurrentLiteMode() ? "2" : "1";
                url += "&appType=" + appType;
                channel.fetchString(url, cloudNavCafId, 2);
            }
        }, "requestBookDigest").start();
    }

    /**
     * Posts the signed account params as a form; DigestHttpCallback handles the result as
     * TYPE_SIGN. There is no enabled check here because the public callers make it.
     */
    private void requestSignData() {
        final HttpChannel channel = new HttpChannel();
        channel.setListener(new DigestHttpCallback(DigestHttpCallback.TYPE_SIGN));
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("", Account.getInstance().getUserName());
        BaseLoginTask.signParams(urlParams);
        String urlRq = URL.appendURLParam(URL.URL_SIGN_DATA);
        channel.postFormAsync(urlRq, urlParams);
    }

    /**
     * Called on each successful sign response; isRedPointDue measures from this time.
     */
    private void saveRewardTime() {
        SPHelper.getInstance().setLong(KEY_SHOW_REWARD_TIME, System.currentTimeMillis());
    }

    /**
     * Must use the same formatter as isNewDay so that the stored and current strings compare equal
     * within one day.
     */
    private void saveLastRequestDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("");
        Date date = new Date(System.currentTimeMillis());
        String currentTime = sdf.format(date);
        SPHelper.getInstance().setString(KEY_LAST_REQUEST_DAY, currentTime);
    }

    private boolean isLoggedIn() {
        return !TextUtils.isEmpty(Account.getInstance().getUserName());
    }

    /**
     * deltaHour is in milliseconds. With no stored time the difference from 0 exceeds 300000, so
     * the first request is due.
     */
    private boolean isDigestRequestDue() {
        long lastRequestTime = SPHelper.getInstance().getLong(KEY_LAST_REQUEST_DIGEST_TIME, 0);
        long deltaHour = System.currentTimeMillis() - lastRequestTime;
        return deltaHour > digestRequestInterval;
    }

    /**
     * 是否到了红点可以展示的时间。
     */
    public boolean isRedPointDue() {
        long interval = SPHelper.getInstance().getLong(KEY_DEFAULT_RED_POINT_SHOW_INTERVAL, 1200000);
        // Example: with no stored interval and a last reward 25 minutes ago, 1500000 exceeds
        // 1200000, so the red point is due.
        long delta = System.currentTimeMillis() - getLastRewardShowTime();
        return delta > interval;
    }

    private long getLastRewardShowTime() {
        return SPHelper.getInstance().getLong(KEY_SHOW_REWARD_TIME, 0);
    }

    private void saveDigestRequestTime() {
        SPHelper.getInstance().setLong(KEY_LAST_REQUEST_DIGEST_TIME, System.currentTimeMillis());
    }

    /**
     * True when the formatted current day differs from the day saved by the last successful digest
     * fetch; the constructor and requestDigests use it.
     */
    private boolean isNewDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("");
        Date date = new Date(System.currentTimeMillis());
        String currentTime = sdf.format(date);
        String oldTime = SPHelper.getInstance().getString(KEY_LAST_REQUEST_DAY, "");
        return !currentTime.equals(oldTime);
    }

    /**
     * Leaves the persisted show number unchanged.
     */
    private void resetIndex() {
        digestIndex = 0;
        savedIndex = 0;
    }

    /**
     * Moves the pending position on by one, wrapping, and persists it; it does nothing while
     * paused, in free mode or without a list.
     */
    public void advanceDigestIndex() {
        if (isPaused) {
            return;
        }
        if (FreeControl.getInstance().isCurrentFreeMode()) {
            return;
        }
        if (digestList == null) {
            return;
        }
        if (savedIndex != digestIndex) return;//防止调用过快
        // Once advanced, savedIndex differs from digestIndex until nextDigest copies it, so a
        // second call is ignored. Example: both at 1 with three digests gives savedIndex 2, and
        // another call before nextDigest changes nothing.
        savedIndex = nextIndex(savedIndex);
        SPHelper.getInstance().setInt(KEY_DIGEST_SHOW_NUMBER, savedIndex);
    }

    /**
     * Returns index plus one, or 0 at the last position or without a list. With three digests, 1
     * gives 2 and 2 gives 0; with one digest, 0 gives 0.
     */
    private int nextIndex(int index) {
        int nextIndex = 0;
        if (digestList != null) {
            if (index < digestList.size() - 1) {
                nextIndex = index + 1;
            }
        }
        return nextIndex;
    }

    /**
     * A pending force refresh returns true once and is cleared. Otherwise the result is false only
     * when the indices match, nothing is paused and the list is absent or holds more than one
     * digest; a single-digest list, a paused state or a moved savedIndex each return true.
     */
    public boolean shouldRefreshDigest() {
        if (pendingRefresh) {
            pendingRefresh = false;
            return true;
        }
        //savedIndex == digestIndex.防止调用advance过快
        if (savedIndex == digestIndex && !isPaused && (digestList == null || digestList.size() > 1)) {
            return false;
        }
        return true;
    }

    /**
     * Makes the next shouldRefreshDigest call return true even when the indices are equal.
     */
    public void markForceRefresh() {
        pendingRefresh = true;
    }

    /**
     * Picks the digest to show under the lock, may start a fetch, and falls back to the default
     * digest when none is chosen. With an empty list, the previous currentDigest is kept.
     */
    public DigestData nextDigest() {
        try {
            lock.lock();
            // A fresh response sets needReload, which skips this check once so the new list is not
            // fetched again right away.
            if (isDigestRequestDue() && !needReload) {
                requestDigests(true);//在这里触发下服务端书摘拉取的请求
            }
            if (shouldRefreshDigest()) {
                digestIndex = savedIndex;
            }
            if (digestList != null && digestList.size() > 0) {
                // Guards against a stored position beyond the end of a shorter new list.
                if (digestIndex >= digestList.size()) {
                    resetIndex();
                }
                currentDigest = digestList.get(digestIndex);
                if (currentDigest != null) {
                    // A type 1 entry is skipped when the calendar flag is set: both indices move
                    // on by one and wrap. Example: three digests, position 2 of type 1 and the
                    // flag set give position 3, which resets to 0.
                    if (currentDigest.mDataType == 1
                            && SPHelper.getInstance().getBoolean("calendar_show", false)) {
                        digestIndex++;
                        savedIndex = digestIndex;
                        if (digestIndex >= digestList.size()) {
                            resetIndex();
                        }
                        currentDigest = digestList.get(digestIndex);
                    }
                    prefetchDigestIcon();
                }
                // A type 4 entry at the head pins the display to position 0, whatever the indices
                // were.
                if (digestList.get(0).mDataType == 4) {
                    digestIndex = 0;
                    savedIndex = 0;
                    currentDigest = digestList.get(0);
                }
            }
            if (currentDigest == null) {
                currentDigest = getInstance().getDefaultDigest();
            }
        } finally {
            lock.unlock();
            // needReload is cleared after the lock is released, on every path.
            needReload = false;
        }
        return currentDigest;
    }

    public DigestData getCurrentDigest() {
        try {
            lock.lock();
            return currentDigest;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the first type 0 entry, or null; the cache check needs one before it accepts cached
     * content.
     */
    public DigestData findBookDigest() {
        try {
            lock.lock();
            if (digestList != null) {
                if (digestList.size() > 0) {
                    for (int k = 0, len = digestList.size(); k < len; k++) {
                        if (digestList.get(k) != null) {
                            if (digestList.get(k).mDataType == 0) {
                                return digestList.get(k);
                            }
                        }
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        return null;
    }

    /**
     * Returns the first type 1 entry, the type nextDigest skips while the calendar flag is set.
     */
    public DigestData findCalendarDigest() {
        try {
            lock.lock();
            if (digestList != null && !digestList.isEmpty()) {
                for (int k = 0, len = digestList.size(); k < len; k++) {
                    if (digestList.get(k) != null && digestList.get(k).mDataType == 1) {
                        return digestList.get(k);
                    }
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Created once and shared, so a defaultType set on any path is seen by every holder of the
     * default.
     */
    public DigestData getDefaultDigest() {
        if (defaultDigest == null) {
            defaultDigest = SignInManager.createDefaultDigest();
        }
        return defaultDigest;
    }

    /**
     * Null for a missing or empty list, or for a position outside 0 to size minus one.
     */
    public DigestData getDigestAt(int position) {
        try {
            lock.lock();
            if (digestList != null) {
                if (digestList.size() > 0) {
                    if (position >= 0 && position <= digestList.size() - 1) {
                        return digestList.get(position);
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sends one booth exposure block with two resources: the rec data's type and name first, its
     * id second.
     */
    public void reportBoothExpose(DigestData data) {
        if (data == null || data.mBookShelfHeaderRecData == null)
            return;
        EventMapData em = new EventMapData();
        em.page_type = "bookshelf";
        em.page_name = "";
        em.cli_res_type = "expose";

        List<ExposeBlock> blocks = new ArrayList<>();
        ExposeBlock block = new ExposeBlock();
        blocks.add(block);
        block.id = "";
        block.name = "";
        block.type = "booth";
        block.pos = "";

        block.res = new ArrayList<>();
        BlockRes res = new BlockRes();
        block.res.add(res);
        res.id = data.mBookShelfHeaderRecData.type;
        res.name = data.mBookShelfHeaderRecData.name;
        res.type = "magic_rec";
        res.pos = "";

        BlockRes res1 = new BlockRes();
        block.res.add(res1);
        res1.id = data.mBookShelfHeaderRecData.id;
        res1.name = "";
        res1.type = "";
        res1.pos = "";

        em.blocks = blocks;
        em.ext = new JSONObject();
        em.station_uid = "";
        Util.showEvent(em);
    }

    /**
     * Runs on the main thread and treats the reward tip's remainCount as a countdown. Each call
     * takes one; at zero or below the tip is removed and state 4 is posted, and the tip list is
     * saved either way. Example: remainCount 1 becomes 0, so the tip is removed.
     */
    public void consumeRewardTip() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (signData == null) return;
                SignData.TipInfo tipInfo = signData.getRewardTip();
                if (tipInfo != null) {
                    tipInfo.remainCount--;
                    if (tipInfo.remainCount <= 0) {
                        signData.removeRewardTip();
                        notifyListener(4);
                    }
                    // Saved under the key loadSignFromCache reads, so the countdown carries over
                    // to the next load.
                    SPHelper.getInstance().setString(KEY_SIGN_TIP, JSON.toJSONString(signData.tipList));
                }
            }
        });
    }

    /**
     * Registers the receiver, loads today's sign data for this user key from the database with the
     * cached button fields laid over it, and requests sign data if it is not signed. The digest
     * request waits until login is ready, and both read time variants are started.
     */
    public void init(Context context) {
        registerTimeReceiver(context);
        String today = SignInManager.getToday();
        String key = SignInManager.getSignUserKey();
        signData = DBAdapter.getInstance().querySignData(key, today);
        loadSignFromCache(signData);
        reportSignExpose(signData);
        if (signData == null || !signData.is_signed) {//开始静默去签到
            requestSignIfUnsigned();
        }
        if (Account.getInstance().isLoginReady()) {//开始静默去获取图书书摘
            requestDigests(false);
        }
        // Both variants are requested, passing 13 and then 10 to fetchString.
        requestReadTime(false);
        requestReadTime(true);
    }

    /**
     * Reports at most once per ten seconds of uptime and only when the data holds a reward tip;
     * the timestamp is taken only after a report is sent.
     */
    private void reportSignExpose(SignData data) {
        if (data == null) return;
        long time = SystemClock.uptimeMillis() - lastExposeTime;
        if (time < 10 * 1000) {
            return;
        }
        SignData.TipInfo tipInfo = data.getRewardTip();
        if (tipInfo == null)
            return;
        EventMapData em = new EventMapData();
        em.page_type = "bookshelf";
        em.page_name = "";
        em.cli_res_type = "expose";

        HashMap<String, String> extMap = new HashMap<>();
        EventReporter.addCommonParams(extMap, "video_bookshelf");
        em.ext = extMap;
        List<ExposeBlock> rewardBlockList = new ArrayList<>();
        ExposeBlock rewardBlock = new ExposeBlock();
        rewardBlockList.add(rewardBlock);
        rewardBlock.name = "";
        rewardBlock.type = "";
        rewardBlock.id = "";
        em.blocks = rewardBlockList;
        Util.showEvent(em);
        lastExposeTime = SystemClock.uptimeMillis();
    }

    /**
     * Overwrites the record's button fields with the values saveSignData stored, marks the record
     * isCache and rebuilds its tips and buttons from the stored strings.
     */
    private void loadSignFromCache(SignData signData) {
        if (signData == null) return;
        signData.buttonIconUrl = SPHelper.getInstance().getString(KEY_SIGN_BUTTON_ICON_URL, "");
        signData.buttonText = SPHelper.getInstance().getString(KEY_SIGN_BUTTON_TXT, "");
        signData.buttonUrl = SPHelper.getInstance().getString(KEY_SIGN_BUTTON_URL, "");

        String tipListStr = SPHelper.getInstance().getString(KEY_SIGN_TIP, "");
        String btnListStr = SPHelper.getInstance().getString(KEY_SIGN_BUTTON, "");

        signData.isCache = true;

        SignInManager.parseTipList(signData, tipListStr, btnListStr);
    }

    /**
     * Writes the five display values under the keys that loadSignFromCache reads.
     */
    private void saveSignData(SignData data) {
        if (data == null) return;
        SPHelper.getInstance().setString(KEY_SIGN_BUTTON_ICON_URL, data.buttonIconUrl);
        SPHelper.getInstance().setString(KEY_SIGN_BUTTON_TXT, data.buttonText);
        SPHelper.getInstance().setString(KEY_SIGN_BUTTON_URL, data.buttonUrl);
        SPHelper.getInstance().setString(KEY_SIGN_TIP, data.tipListStr);
        SPHelper.getInstance().setString(KEY_SIGN_BUTTON, data.btnListStr);
    }

    /**
     * Posted to the main thread, so the index after digestIndex is read when the task runs; only a
     * type 0 entry with a picture is downloaded, to the path the download config gives for it.
     */
    private void prefetchDigestIcon() {
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int index = nextIndex(digestIndex);
                    if (digestList == null || index < 0 || index > digestList.size() - 1)
                        return;
                    DigestData data = digestList.get(index);
                    if (data == null) return;
                    if (data.mDataType == 0
                            && !StringUtils.isNullString(data.mPic)) {
                        String fullIconPath = FileDownloadConfig.getDownloadFullIconPath(data.mPic);
                        VolleyLoader.getInstance().get(data.mPic, fullIconPath, null);
                    }
                }
            });
        }
    }

    /**
     * Does the same load as init without the exposure report; requestSignIfUnsigned then decides
     * whether to ask the server.
     */
    public void reloadSignFromDb() {
        String today = SignInManager.getToday();
        String key = SignInManager.getSignUserKey();
        signData = DBAdapter.getInstance().querySignData(key, today);
        loadSignFromCache(signData);
        requestSignIfUnsigned();
    }

    /**
     * ACTION_TIME_TICK arrives once a minute and drives scheduleMidnightRefresh; the app's network
     * change broadcast rechecks default sign and digest data when a network type is known.
     */
    private void registerTimeReceiver(Context context) {
        timeReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_TIME_TICK.equals(action)) {
                    scheduleMidnightRefresh();
                } else if ("com.torbedor.iReader.net.change".equals(action)) {
                    if (isNetworkAvailable()) checkSignState();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("com.torbedor.iReader.net.change");
        context.registerReceiver(timeReceiver, filter);
    }

    private boolean isNetworkAvailable() {
        // A last net type of -1 counts as no network.
        return DeviceInfor.getLastNetType(APP.getAppContext()) != -1;
    }

    /**
     * Unregistering a receiver that is not registered throws; the exception is logged and
     * swallowed.
     */
    private void unregisterTimeReceiver(Context context) {
        if (timeReceiver != null) {
            try {
                context.unregisterReceiver(timeReceiver);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    private void scheduleMidnightRefresh() {
        // 每天0:10起，随机延时后重置签到数据和当前书摘
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(DATE.getFixedTimeStamp());
        // Ticks arrive once a minute, so normally one tick a day matches: the one at 00:10 by the
        // fixed timestamp.
        if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 10) {
            // The delay is random between 0 and 600000 ms, up to ten minutes; the task clears
            // signData and the current digest and sets state 15 on the listener directly.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SignInManager.saveSignData("");
                    signData = null;
                    setCurrentDigest(null);
                    if (viewListener != null) {
                        viewListener.setState(15);
                    }
                }
            }, (long) (Math.random() * 10 * 60 * 1000));
        }
    }

    public void setPaused(boolean isPaused) {
        this.isPaused = isPaused;
    }

    /**
     * Runs when the network returns: missing or default sign data triggers requestSignIfUnsigned,
     * and a missing or default current digest triggers a reload.
     */
    private void checkSignState() {
        if (signData == null || signData.isDefault) {
            requestSignIfUnsigned();
        }

        if (getCurrentDigest() == null || getCurrentDigest().isDefault) {
            requestDigests(true);
        }
    }

    private void setCurrentDigest(DigestData digest) {
        try {
            lock.lock();
            currentDigest = digest;
        } finally {
            lock.unlock();
        }
    }

    /**
     * State 1 is the digest change signal used throughout the class.
     */
    private void notifyDigestChanged() {
        notifyListener(1);
    }

    /**
     * Posting means the listener is called on the main thread, and viewListener is read when the
     * task runs, so a listener set in between still receives the state.
     */
    private void notifyListener(final int state) {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (viewListener != null) {
                    viewListener.setState(state);
                }
            }
        });
    }

    /**
     * Stores the created default in signData, so after this call getSignData no longer returns
     * null and the default's is_signed drives requestSignIfUnsigned.
     */
    public SignData getSignDataOrDefault() {
        if (signData == null) {
            signData = SignInManager.createDefaultSignData();
        }
        return signData;
    }

    /** The day's sign-in data, null before any was loaded. */
    public SignData getSignData() {
        return signData;
    }

    public SignData getCurrentSignData() {
        return signData;
    }

    /** Stores the changed sign-in data off the main thread and shows it. */
    public void saveSignDataAsync(SignData data) {
        updateSignData(data);
    }

    /** The shelf's recommendation entry shows the sign-in button (its text, icon and link). */
    public SignData getShelfRecConfig() {
        return getSignDataOrDefault();
    }

    /** The user signed in on a web page: the sign-in state is asked again. */
    public void onSigned() {
        refreshSignData();
    }

    /**
     * Drops user-specific state through reset.
     */
    public void onLogout() {
        reset();
    }

    /** The shelf tab was left: the next digest is shown when it comes back. */
    public void onLeaveShelf() {
        advanceDigestIndex();
    }

    /** A digest waits to be shown on the shelf. */
    public boolean hasPending() {
        return pendingRefresh || savedIndex != digestIndex;
    }

    /**
     * Only posts state 1; the listener decides what to redraw.
     */
    public void showPending() {
        notifyDigestChanged();
    }

    public boolean isNotLoading() {
        return !loading;
    }

    public boolean isDigestEnabled() {
        return enabled;
    }

    /**
     * Click event for the booth; ext is a fastjson object here, unlike the org.json objects in the
     * exposure reports.
     */
    public void reportMagicRecClick(DigestData data) {
        if (data == null || data.mBookShelfHeaderRecData == null) return;
        EventMapData em = new EventMapData();
        em.page_type = "bookshelf";
        em.page_name = "";
        em.cli_res_type = "magic_rec";
        em.cli_res_id = data.mBookShelfHeaderRecData.type;
        em.cli_res_name = data.mBookShelfHeaderRecData.name;
        em.cli_res_pos = "";
        em.block_type = "booth";
        em.block_name = "";
        em.block_id = "";
        em.block_pos = "";
        em.station_uid = "";
        em.ext = new com.alibaba.fastjson.JSONObject();
        ((com.alibaba.fastjson.JSONObject) em.ext).put("", data.mBookShelfHeaderRecData.id);
        Util.clickEvent(em);
    }

    /**
     * Mode 5 sends a bookshelf page click; other modes send an event with a signed flag of 1 or 0
     * plus a digest page click. Both name the button text, or the unsigned string when no sign
     * data is held.
     */
    private void reportSignClick() {
        if (FreeControl.getInstance().getCurrentMode() != 5) {
            String status = signData != null && signData.is_signed ? "1" : "0";
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("", status);
            BEvent.event("bookRecDe", params);

            Map<String, String> clickParams = new ArrayMap<>();
            clickParams.put("page_type", "digest");
            clickParams.put("cli_res_type", "sign_in");
            clickParams.put("cli_res_name", signData != null ? signData.buttonText : APP.getString(R.string.sign_unsigned));
            BEvent.clickEvent(clickParams, true, null);
        } else {
            Map<String, String> params = new ArrayMap<>();
            params.put("page_type", "bookshelf");
            params.put("page_name", "");
            params.put("page_key", "");
            params.put("", "");
            params.put("cli_res_name", signData != null ? signData.buttonText : APP.getString(R.string.sign_unsigned));
            params.put("cli_res_pos", "");
            params.put("block_type", "");
            params.put("block_id", "");
            params.put("block_name", "");
            params.put("block_pos", "");
            BEvent.clickEvent(params, true, null);
        }
    }

    /**
     * Exposure for digests of any type not handled separately in reportDigestShown, identified by
     * mID and card title; the block name matches the one in reportBookDigestClick.
     */
    public void reportBookDigestExpose(DigestData data) {
        if (data == null) return;
        EventMapData em = new EventMapData();
        em.page_type = "bookshelf";
        em.page_name = "";
        em.cli_res_type = "expose";

        List<ExposeBlock> blocks = new ArrayList<>();
        ExposeBlock block = new ExposeBlock();
        blocks.add(block);
        block.id = "";
        block.name = "书架推书卡片文摘";
        block.type = "rec_book";
        block.pos = "";

        block.res = new ArrayList<>();
        BlockRes res = new BlockRes();
        block.res.add(res);
        res.id = data.mID;
        res.name = data.mCardTitle;
        res.type = "";
        res.pos = "";

        em.blocks = blocks;
        em.ext = new JSONObject();
        em.station_uid = "";
        Util.showEvent(em, false);
    }

    /**
     * Calendar block exposure on the digest page; it takes no digest.
     */
    public void reportCalendarExpose() {
        ExposeBlock block = new ExposeBlock();
        block.id = "";
        block.name = "";
        block.type = "calendar";
        block.pos = "";

        List<ExposeBlock> blocks = new ArrayList<>();
        blocks.add(block);

        EventMapData em = new EventMapData();
        em.page_type = "digest";
        em.page_name = "";
        em.page_key = "";
        em.cli_res_type = "expose";
        em.blocks = blocks;
        Util.showEvent(em);
    }

    /**
     * Click counterpart of reportBookDigestExpose, with the same block type and name.
     */
    public void reportBookDigestClick(DigestData data) {
        if (data == null)
            return;
        EventMapData em = new EventMapData();
        em.page_type = "bookshelf";
        em.page_name = "";
        em.cli_res_type = "sec";

        em.cli_res_id = data.mID;
        em.cli_res_name = data.mCardTitle;
        em.cli_res_pos = "";

        em.block_type = "rec_book";
        em.block_name = "书架推书卡片文摘";
        em.block_id = "";
        em.block_pos = "";

        em.station_uid = "";
        Util.clickEvent(em, false);
    }

    /**
     * Acts only when the current digest carries manor info: it empties the shared list in place,
     * drops the current digest, marks the default with defaultType 2 and asks the view to reload.
     */
    public void clearRecBook() {
        if (currentDigest == null || currentDigest.mBookShelfManorInfo == null) return;
        digestList.clear();
        currentDigest = null;
        getDefaultDigest().defaultType = 2;
        needReload = true;
        notifyDigestChanged();
    }

    public void reportRecBookClick(DigestData data) {
        if (data == null || data.mBookShelfHeaderRecData == null || data.mBookShelfHeaderRecData.book == null)
            return;
        EventMapData em = new EventMapData();
        em.page_type = "bookshelf";
        em.page_name = "";
        em.cli_res_type = "";
        em.cli_res_id = String.valueOf(data.mBookShelfHeaderRecData.book.id);
        em.cli_res_name = String.valueOf(data.mBookShelfHeaderRecData.book.bookName);
        em.cli_res_pos = "";
        em.block_type = "rec_book";
        em.block_name = "";
        em.block_id = "";
        em.block_pos = "";
        em.station_uid = "";
        Util.clickEvent(em, false);
    }

    /**
     * Same fields as reportRecBookClick except that cli_res_type is read.
     */
    public void reportRecBookRead(DigestData data) {
        if (data == null || data.mBookShelfHeaderRecData == null || data.mBookShelfHeaderRecData.book == null)
            return;
        EventMapData em = new EventMapData();
        em.page_type = "bookshelf";
        em.page_name = "";
        em.cli_res_type = "read";

        em.cli_res_id = String.valueOf(data.mBookShelfHeaderRecData.book.id);
        em.cli_res_name = String.valueOf(data.mBookShelfHeaderRecData.book.bookName);
        em.cli_res_pos = "";

        em.block_type = "rec_book";
        em.block_name = "";
        em.block_id = "";
        em.block_pos = "";
        em.station_uid = "";
        Util.clickEvent(em, false);
    }

    /**
     * Exposure used for type 3 digests in reportDigestShown.
     */
    public void reportBookRecExpose(DigestData data) {
        if (data == null || data.mBookShelfHeaderRecData == null || data.mBookShelfHeaderRecData.book == null)
            return;
        EventMapData em = new EventMapData();
        em.page_type = "bookshelf";
        em.page_name = "";
        em.cli_res_type = "expose";

        List<ExposeBlock> blocks = new ArrayList<>();
        ExposeBlock block = new ExposeBlock();
        blocks.add(block);
        block.id = "";
        block.name = "";
        block.type = "rec_book";
        block.pos = "";

        block.res = new ArrayList<>();
        BlockRes res = new BlockRes();
        block.res.add(res);
        res.id = String.valueOf(data.mBookShelfHeaderRecData.book.id);
        res.name = String.valueOf(data.mBookShelfHeaderRecData.book.bookName);
        res.type = "";
        res.pos = "";

        em.blocks = blocks;
        em.ext = new JSONObject();
        em.station_uid = "";
        Util.showEvent(em, false);
    }

    /**
     * Clears sign data and indices, refreshes digests and read time, and asks for sign data, then
     * posts dismissSignPanel to the current handler, which starts the timer and records today's
     * show date.
     */
    public void reset() {
        signData = null;
        resetIndex();
        refreshAll();
        // signData is null at this point, so the request goes out whenever the feature is enabled.
        requestSignIfUnsigned();
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                dismissSignPanel();
            }
        });
    }

    /**
     * Resets the shelf read time, then starts a digest reload and the reload read time request.
     */
    private void refreshAll() {
        ShelfReadTimeHelper.resetShelfReadTime();
        requestDigests(true);
        requestReadTime(true);
    }

    /**
     * Reads the bookshelf read time summary into recData; a true argument passes 10 to fetchString
     * and false passes 13, as in requestDigests.
     */
    public void requestReadTime(boolean last) {
        if (!enabled) return;
        HttpChannel channel = new HttpChannel();
        channel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int what, Object msg) {
                if (what == PluginRely.HTTP_EVENT_ON_FINISH_STRING && enabled) {
                    if (msg instanceof String) {
                        recData = ReadActivityInfo.parse((String) msg);
                        if (recData != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (viewListener != null) {
                                        viewListener.setState(2);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        final int please = last ? 10 : 13;
        // The cache check accepts every cached string, parsing it into recData without notifying
        // the view; only a network result posts state 2.
        channel.setCacheChecker(new CacheChecker() {
            @Override
            public boolean isCacheAvailable(String content) {
                recData = ReadActivityInfo.parse(content);
                return true;
            }
        });
        TaskExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String url = URL.appendURLParam(URL.URL_BOOKSHELF_DIGEST_READTIME);
                // Today's string hash is passed as the last argument, so the value changes from
                // one day to the next.
                channel.fetchString(url, please, SignInManager.getToday().hashCode());
            }
        });
    }

    public ReadActivityInfo getRecDataPublic() {
        return recData;
    }

    public void releaseListeners() {
    }

    /**
     * Clearing instance makes the next getInstance build a fresh manager from preferences; the old
     * object keeps its receiver field.
     */
    public void destroy(Context context) {
        unregisterTimeReceiver(context);
        instance = null;
    }

    /**
     * Fresh means stored within the last 86400000 ms, 24 hours. A stale time that was once set
     * triggers resetRecBook, while a never-set 0 counts as stale but resets nothing.
     */
    public boolean isRecBookFresh() {
        final long time = SPHelperTemp.getInstance().getLong("sp_rec_book_time", 0);
        boolean fresh = (System.currentTimeMillis() - time) < 24 * 60 * 60 * 1000;
        if (!fresh && time != 0) {
            AccountSync.resetRecBook();
        }
        return fresh;
    }

    public void setViewListener(TimerControl viewListener) {
        this.viewListener = viewListener;
    }

    /**
     * Both methods are called from a task posted to the main thread.
     */
    public interface RecDescCallback {
        void onRecDescLoaded(String title, String content, Task20OtherData o);

        void onFail();
    }

    /**
     * Single-flight: a call made while a request is in flight is dropped without a callback. A
     * negative type becomes 0 and is stored as the rec book type.
     */
    public void requestRecBookDesc(final int bookId, int type, final RecDescCallback callback) {
        if (recRequesting) return;
        if (type < 0) {
            SPHelperTemp.getInstance().setInt("sp_rec_book_type", 0);
            type = 0;
        }
        recRequesting = true;
        final HttpChannel channel;
        channel = new HttpChannel();
        channel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int what, Object msg) {
                if (PluginRely.HTTP_EVENT_ON_ERROR == what) {
                    notifyFail(callback);
                    recRequesting = false;
                } else if (PluginRely.HTTP_EVENT_ON_FINISH_STRING == what) {
                    try {
                        JSONObject data = new JSONObject((String) msg);
                        // A non-zero code, a missing body or an exception while parsing each
                        // report onFail.
                        if (data.optInt("code") != 0) {
                            notifyFail(callback);
                            recRequesting = false;
                            return;
                        }
                        JSONObject body = data.optJSONObject("body");
                        if (body == null) {
                            notifyFail(callback);
                            recRequesting = false;
                            return;
                        }
                        final String desc = body.optString("des");
                        final String desc2 = body.optString("");
                        // The whole body is also mapped onto Task20OtherData with fastjson.
                        final Task20OtherData otherData = JSON.parseObject(body.toString(), Task20OtherData.class);
                        if (callback != null && mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onRecDescLoaded(desc, desc2, otherData);
                                    }
                                }
                            });
                        }
                        recRequesting = false;
                    } catch (Exception e) {
                        notifyFail(callback);
                    }
                }
                // Cleared after every event the channel delivers, whatever its kind.
                recRequesting = false;
            }
        });
        // The signed params are encoded as a query after the base URL before the common params are
        // appended.
        StringBuilder url = new StringBuilder(URL.URL_REC_BOOK_DESC);
        HashMap<String, String> kv = new HashMap<>();
        kv.put("", PluginRely.getUserName());
        kv.put("bookId", String.valueOf(bookId));
        kv.put("type", String.valueOf(type));
        kv.put("txt", "2");
        PluginRely.addSignParam(kv);
        String s = UrlParams.buildQuery(kv, "");
        url.append(s);
        String finalUrl = URL.appendURLParam(url.toString());
        channel.fetchString(finalUrl, 2, 1);
    }

    /**
     * Posts onFail to the main thread; nothing happens without a callback or handler.
     */
    private void notifyFail(final RecDescCallback callback) {
        if (callback != null && mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFail();
                    }
                }
            });
        }
    }

    /**
     * True when any entry has type 6; it decides whether an empty digest response still refreshes
     * the view.
     */
    private boolean hasStreamerDigest() {
        if (digestList == null || digestList.size() <= 0) return false;
        for (DigestData digestData : digestList) {
            if (digestData != null && digestData.mDataType == 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scanning from the end, removes the first entry whose streamer room matches, and notifies
     * only when the current digest is that room's streamer; a room id that StringUtils treats as
     * null returns at once.
     */
    public void removeStreamer(String roomId, String pUrl) {
        if (StringUtils.isNullString(roomId)) return;
        if (digestList != null && !digestList.isEmpty()) {
            for (int i = digestList.size() - 1; i >= 0; i--) {
                DigestData digestData = digestList.get(i);
                if (digestData != null && digestData.mDataType == 6) {
                    if (digestData.mBookShelfRecStreamer != null && roomId.equals(digestData.mBookShelfRecStreamer.roomId)) {
                        digestList.remove(i);
                        break;
                    }
                }
            }
        }
        DigestData currentDigest = getCurrentDigest();
        if (currentDigest != null && currentDigest.mDataType == 6) {
            if (currentDigest.mBookShelfRecStreamer != null && currentDigest.mBookShelfRecStreamer.roomId.equals(roomId)) {
                notifyDigestChanged();
            }
        }
    }

    /**
     * 设置庄园信息中，user性别
     */
    public void setManorSex(int sex) {
        // Changes the shared object in place without notifying the listener.
        if (currentDigest != null && currentDigest.mBookShelfManorInfo != null) {
            currentDigest.mBookShelfManorInfo.sex = sex;
        }
    }

    /**
     * Unlike the sign response path, it neither attaches the price tip nor updates the reward
     * time; a worker task persists the data and posts state 4.
     */
    public void updateSignData(final SignData data) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (data != null) {
                    signData = data;
                    DBAdapter.getInstance().insertSignData(signData);
                    saveSignData(signData);
                    notifyListener(4);
                }
            }
        });
    }

    /**
     * Default digests are only logged. Type 2 goes to booth exposure and type 3 to rec book
     * exposure, both requiring rec data; type 4 reports nothing, and any other type uses the
     * digest exposure.
     */
    public void reportDigestShown(DigestData digest) {
        LOG.i("书摘上报了布点mCardTitle为" + (digest.isDefault ? "" : digest.getTitle()));
        if (!digest.isDefault) {
            switch (digest.mDataType) {
                case 2:
                    if (digest.mBookShelfHeaderRecData == null)
                        return;
                    getInstance().reportBoothExpose(digest);
                    break;
                case 3:
                    if (digest.mBookShelfHeaderRecData == null)
                        return;
                    getInstance().reportBookRecExpose(digest);
                    break;
                case 4:
                    break;
                default:
                    getInstance().reportBookDigestExpose(digest);
                    break;
            }
        }
    }
}
