/*
 * Shows a live-streaming entry on the main tab's bottom bar. It asks the server for the current
 * streamer at most once per ten-minute cooldown, then loads that streamer's avatar into the live
 * tab icon. Once the avatar loads, it shows a text tip above the bottom bar. The tip rotates
 * through fixed texts, appears at most once per day, and does not appear within three days of the
 * stored last-watched time. State lives in a lazily created singleton, and timestamps and the tip
 * index are persisted through SPHelperTemp. Call loadLiveSwitch first, because nothing runs until
 * liveEnabled is true. The fragment used for binding comes from setMainTabFragment or
 * showTipIfEligible.
 */
package zalverel.live;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;

import app.ui.anim.IconAvatarView;
import app.core.EnvConfig;
import zalverel.newuser.OldUserReturnManager;
import app.util2.StringUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 直播视频管理类
 */
public class TabLiveManager {

    public static final String LOG_TAG = "TabLiveManager ";

    /**
     * Set when every other tip condition passed but the bottom bar was hidden, so the tip can be
     * tried again later. Cleared when a tip is actually scheduled.
     */
    public boolean tipPending;

    public static void log(String msg) {
        LOG.E(LOG_TAG, msg);
    }

    /**
     * getTabId picks one of these ids by EnvConfig.urlType and appends it to the request URL.
     */
    public static final String TAB_ID_1 = "zy4a7949";
    public static final String TAB_ID_2 = "zyef18ce";
    public static final String TAB_ID_DEFAULT = "zye5b814";

    /**
     * Stored time of the last shown tip, used by the once-per-day check. The index key holds the
     * next tip text to use. The last-watched time is only read here, to suppress tips for three
     * days.
     */
    public static final String TIP_TIME_STAMP_KEY = "SP_KEY_TAB_SHOW_LIVE_TIP_TIME_STAMP";
    public static final String TIP_INDEX_KEY = "SP_KEY_TAB_SHOW_LIVE_TIP_INDEX";
    public static final String LAST_WATCHED_KEY = "last_watched_live_time";

    /**
     * 600000 ms is ten minutes between streamer requests.
     */
    public static final int REQUEST_INTERVAL_MS = 600000;

    //直播上次请求时间
    public static final String REQUEST_TIME_KEY = "SP_KEY_TAB_LIVE_REQUEST_STREAMER";

    //直播总开关
    public static final String LIVE_SWITCH_KEY = "SP_KEY_MAIN_TAB_BOTTOM_LIVE_STREAMING_SWITCH";

    /**
     * Blocks a second request while one is in flight. Cleared on the error and string-finish
     * events, and by reset.
     */
    public boolean requesting;
    /**
     * Weak, so the singleton does not keep a fragment alive after it is destroyed.
     */
    public WeakReference<MainTabFragment> mainTabRef;
    /**
     * Both strings are empty after resetState. An empty value makes showTipIfEligible return
     * early.
     */
    public String avatarUrl;
    public String streamerId;
    /**
     * Set once bindAvatar finds the live tab view. bindAvatarIfReady skips binding while it is
     * set.
     */
    public boolean iconBound;
    /**
     * Handle of the last request, cancelled by reset.
     */
    public PluginRely.HttpChannelContainer requestContainer;
    /**
     * Built once in scheduleTip and reused by later tips until reset drops it.
     */
    public LinearLayout tipView;
    public final static String[] TIP_TEXTS = {"风里雨里，直播间等你", "唠这个我可就不困了", "仙女下凡，直播间见", "在逃公主calling you", "你的小甜心正在直播", "我怎么这么好看"};
    public static final String[] MOCK_RESPONSES = {"{\n    \"msg\": \"success\",\n    \"body\": {\n       \n    },\n    \"code\": 0\n}", "{\n    \"msg\": \"success\",\n    \"body\": {\n        \"avatar\":\"http://img1.example/idc_1/group61/M00/C2/2D/CmQUOF8lUEWEXiS9AAAAAPLQWfM764333988.jpg?v=TwwG2HnD&t=CmQUOF8lUKE.\n\n\",\n        \"streamerId\":\"i1000000001\"\n    },\n    \"code\": 0\n}", "{\n    \"msg\": \"success\",\n    \"body\": {\n        \"avatar\":\"https://img2.example/idc_1/group61/M00/88/C3/CmQUOF8eRD-EEfOvAAAAAK4ZRXk323967153.png?v=iWj8Dal3&t=CmQUOF8eRD8.\n\n\",\n        \"streamerId\":\"i1000000002\"\n    },\n    \"code\": 0\n}",};
    public static int tipCounter = 0;
    /**
     * Index into TIP_TEXTS of the text being shown. It is advanced and persisted after each show.
     */
    public int tipIndex;
    /**
     * Copied from the stored switch by loadLiveSwitch and false until then, so isLiveEnabled fails
     * before that call.
     */
    public boolean liveEnabled;
    /**
     * True from scheduling until hideTipView, so a second scheduleTip call does not stack another
     * tip.
     */
    public boolean tipShowing;

    public static String[] getTipTexts() {
        return TIP_TEXTS;
    }


    /**
     * Zeroing the stored request time means the first requestStreamer after the singleton is
     * created is never in cooldown.
     */
    public TabLiveManager() {
        resetState();
        SPHelperTemp.getInstance().setLong(REQUEST_TIME_KEY, 0);

    }

    public static TabLiveManager instance;

    /**
     * Double-checked lazy creation: the lock is taken only while no instance exists.
     */
    public static TabLiveManager getInstance() {
        if (instance == null) {
            synchronized (TabLiveManager.class) {
                if (instance == null) {
                    instance = new TabLiveManager();
                }
            }
        }
        return instance;
    }

    /**
     *  如果开关异常，就永远不请求直播相关接口
     */
    private boolean isLiveBlocked() {
        return MainTabConfig.isLiveDisabled();
    }

    /**
     * For example, urlType 1 gives TAB_ID_1, and 0 or any value other than 1 or 2 gives
     * TAB_ID_DEFAULT.
     */
    public String getTabId() {
        switch (EnvConfig.urlType) {
            case 1:
                return TAB_ID_1;
            case 2:
                return TAB_ID_2;
            default:
                return TAB_ID_DEFAULT;

        }
    }

    /**
     * 记录SP 请求数据时间
     */
    public void requestStreamer() {

        // Each guard returns silently: live must be enabled, no request may be in flight, the
        // cooldown must have passed, and the config block must be off.
        if (!isLiveEnabled()) {
            return;
        }

        if (requesting) {
            return;
        }

        if (isRequestCoolingDown()) {
            return;
        }

        if(isLiveBlocked()){
            return;
        }

        // Set before the request starts, so calls arriving before the response return at the guard
        // above.
        requesting = true;
        String url = URL.URL_LIVE_TAB_TOP_ROOM + getTabId();
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int msgType, Object data, Object... args) {

                switch (msgType) {
                    // An error does not record a request time, so the next call can retry at once.
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        requesting = false;
                        return;

                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:

                        log("请求数据成功");
                        try {
                            // The finally block records the time even when parsing throws. A
                            // malformed response therefore still starts the ten-minute cooldown.
                            parseStreamer((String) data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            SPHelperTemp.getInstance().setLong(REQUEST_TIME_KEY, System.currentTimeMillis());
                        }
                        requesting = false;
                        break;
                }
            }
        };

        // Kept so reset can cancel an in-flight request.
        requestContainer = PluginRely.getUrlString(false, PluginRely.appendURLParam(url), listener, null);

    }

    private boolean isRequestCoolingDown() {
        // Example: last request stored at T; at T+300000 the gap 300000 is below 600000, so it is
        // cooling down, while at T+600000 it is not. A stored 0 gives a gap far above the
        // interval.
        long requestTime = SPHelperTemp.getInstance().getLong(REQUEST_TIME_KEY, 0);
        return System.currentTimeMillis() - requestTime < REQUEST_INTERVAL_MS;
    }

    private void parseStreamer(String jsonStr) throws JSONException {

        // Only code 0 is handled. A missing "code" makes getInt throw, which the listener catches.
        // A missing body is treated as empty, so optString yields "" for both fields.
        org.json.JSONObject jsonObject = new org.json.JSONObject(jsonStr);
        if (jsonObject.getInt("code") == 0) {
            org.json.JSONObject bodyJson = jsonObject.optJSONObject("body");
            if (bodyJson == null) {
                bodyJson = new JSONObject();
            }
            String newStreamerId = bodyJson.optString("streamerId");

            String newAvatHerUrl = bodyJson.optString("avatar");

            // Only a changed id rebinds. Example: old id "x" and new id "" sets both fields to "",
            // and bindAvatar then clears the icon.
            if (!newStreamerId.equals(streamerId)) {
                streamerId = newStreamerId;
                avatarUrl = newAvatHerUrl;
                // bindAvatar touches views, so it is posted to the application handler rather than
                // run inside the HTTP callback.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        bindAvatar();
                    }
                });
            }
        }
    }

    public void setMainTabFragment(MainTabFragment mainTabFragment) {

        mainTabRef = new WeakReference<>(mainTabFragment);
    }

    /**
     * Binds only once per binding cycle. resetIconBinding or reset re-allows it.
     */
    public void bindAvatarIfReady() {
        if (!isLiveEnabled()) {
            return;
        }

        if (iconBound) {
            return;
        }
        bindAvatar();
    }

    /**
     * Runs after an avatar loads, using whichever fragment was last stored.
     */
    private void showTipForCurrentFragment() {
        if (mainTabRef == null || mainTabRef == null || mainTabRef.get() == null) {
            return;
        }
        MainTabFragment mainTabFragment = mainTabRef.get();
        showTipIfEligible(mainTabFragment);
    }

    /**
     * 直播理论上可以展示的条件，不包括tip时间戳
     */
    public boolean isLiveEnabled() {
        // Needs the stored switch on and the app in lite or free mode.
        return liveEnabled
                && (FreeControl.getInstance().isCurrentLiteMode() || FreeControl.getInstance().isCurrentFreeMode());
    }

    /**
     * 判断tip不在显示并加载了avatar
     */
    public void showTipIfEligible(MainTabFragment mainTabFragment) {
        if (mainTabFragment == null) {
            return;
        }

        if(isLiveBlocked()){
            return;
        }

        // The fragment is stored before the later checks, so a later bindAvatar can use it even
        // when no tip is shown now.
        if (mainTabRef == null || mainTabRef.get() != mainTabFragment) {
            mainTabRef = new WeakReference<MainTabFragment>(mainTabFragment);
        }

        if (OldUserReturnManager.getInstance().posting) {
            return;
        }

        if (!isLiveEnabled()) {
            return;
        }
        // Both values must come from a successful parse with non-empty fields.
        if (StringUtils.isNullString(avatarUrl) || StringUtils.isNullString(streamerId)) {
            return;
        }

        long now = System.currentTimeMillis();

        // A stored 0 makes the gap below huge, so the three-day check passes.
        long lastWatchedLiveTmp = SPHelperTemp.getInstance().getLong(LAST_WATCHED_KEY, 0);

        log("lastWatchedLiveTmp:" + lastWatchedLiveTmp + " getDayBeginNow:" + DATE.getDayBegin(now));

        //3天内点击过直播，不出tip
        if (DATE.getDayBegin(now) - lastWatchedLiveTmp < 3 * 24 * 3600 * 1000) {
            return;
        }

        // Returns when Util.compareToday matches now against the last tip time, limiting tips to
        // once a day.
        if (Util.compareToday(now, SPHelperTemp.getInstance().getLong(TIP_TIME_STAMP_KEY, 0))) {
            return;
        }

        // The tip is shown only while this fragment is the top of the cover fragment stack.
        if (mainTabFragment.getCoverFragmentManager() == null
                || mainTabFragment.getCoverFragmentManager().getTopFragment() != mainTabFragment) {
            return;
        }

        if (!mainTabFragment.isBottomBarShown()) {
            tipPending = true;
            return;
        }

        tipPending = false;

        scheduleTip(mainTabFragment.getBottomBar());

    }


    /**
     * 显示tip的接口
     *
     * @param bottomBar
     */
    private void scheduleTip(final View bottomBar) {

        // tipShowing is set before posting, so repeated calls made before the posted run executes
        // do not queue a second tip.
        if (tipShowing) {
            return;
        }

        if (mainTabRef == null || mainTabRef.get() == null) {
            return;
        }

        final MainTabFragment mainTabFragment = mainTabRef.get();

        if (bottomBar == null || mainTabFragment == null || mainTabFragment.getView() == null) {
            return;
        }

        tipShowing = true;

        // Posted through the bottom bar so the work runs on its UI thread after the current
        // message, with measured sizes available.
        bottomBar.post(new Runnable() {
            @Override
            public void run() {
                if (mainTabFragment == null || mainTabFragment.getView() == null) {
                    return;
                }

                if (mainTabFragment.getCoverFragmentManager() == null
                        || !(mainTabFragment.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment)) {
                    return;
                }

                // A stored index past the end wraps to 0. For example, a stored 6 with six texts
                // gives 0.
                tipIndex = clampIndex(SPHelperTemp.getInstance().getInt(TIP_INDEX_KEY, 0));

                // Reuses the existing tip view and only swaps its text.
                if (tipView != null) {

                    ((TextView) tipView.findViewById(R.id.id_tab_live_tip_text)).setText(TIP_TEXTS[tipIndex]);

                    showTip(bottomBar, mainTabFragment);

                    return;
                }
                // Builds a centered 11dp single-line text on the tip background. Tapping the tip
                // dismisses it.
                tipView = new LinearLayout(mainTabFragment.getActivity());
                tipView.setBackgroundResource(R.drawable.icon_live_tip);
                tipView.setGravity(Gravity.CENTER);

                TextView textView = new TextView(mainTabFragment.getActivity());
                textView.setId(R.id.id_tab_live_tip_text);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                textView.setTextColor(mainTabFragment.getResources().getColor(R.color.color_dark_text_primary));
                textView.setIncludeFontPadding(false);
                textView.setText(TIP_TEXTS[tipIndex]);
                textView.setEllipsize(TextUtils.TruncateAt.END);

                tipView.addView(textView);
                tipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissTip();
                    }
                });

                // The 46dp value is used as the tip's height, while the width wraps its content.
                int width = Util.dipToPixel2(46);
                tipView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, width));

                showTip(bottomBar, mainTabFragment);
            }
        });
    }

    private int clampIndex(int index) {
        // Example with six texts: 5 stays 5, and 6 becomes 0.
        return index >= TIP_TEXTS.length ? 0 : index;
    }

    /**
     * True only when tipView is a direct child of the fragment view's root and is visible. A
     * missing view or root counts as not showing.
     */
    private boolean isTipShowingFor(MainTabFragment mainTabFragment) {
        int indexOfChild;

        if (tipView == null
                || mainTabFragment.getView() == null
                || mainTabFragment.getView().getRootView() == null) {
            indexOfChild = -1;
        } else {
            View rootView = mainTabFragment.getView().getRootView();
            ViewGroup group = ((ViewGroup) rootView);
            indexOfChild = group.indexOfChild(tipView);
        }
        int tipStatus = indexOfChild;
        boolean tipAdded = tipStatus > -1;
        if (tipAdded && tipView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    private void showTip(final View bottomBar, final MainTabFragment mainTabFragment) {
        if (mainTabFragment == null || mainTabFragment.getView() == null) {
            return;
        }
        // The tip is added straight to the window's root view, so it overlays the whole screen
        // rather than the fragment's layout.
        View rootView = mainTabFragment.getView().getRootView();
        ViewGroup group = ((ViewGroup) rootView);

        if (group != null && tipView != null && !isTipShowingFor(mainTabFragment)) {
            tipView.setVisibility(View.VISIBLE);

            // The tip is added only when it is not already under the root and has no other parent,
            // since Android's addView throws for a child that already has a parent.
            if (group.indexOfChild(tipView) <= -1) {
                if (tipView.getParent() == null) {
                    group.addView(tipView);
                }
            }

            // UNSPECIFIED in both axes gives the size the content asks for before layout.
            tipView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            log("liveTipWidth:" + tipView.getMeasuredWidth() + " liveTipHeight:" + tipView.getMeasuredHeight());

            int left;
            int bottom;
            // Centered over the bar. Example: bar 1080 px wide and tip 300 px gives left 390. With
            // a tip 120 px tall and 12dp = 36 px, bottom is -84, so the tip overlaps the bar top
            // by 36 px. Non-immersive mode shifts it down by the status bar height.
            left = (bottomBar.getMeasuredWidth() - tipView.getMeasuredWidth()) / 2;
            bottom = -tipView.getMeasuredHeight() + Util.dipToPixel2(12);
            if (!mainTabFragment.getIsImmersive()) {
                bottom += Util.getStatusBarHeight();
            }

            tipView.setX(bottomBar.getX() + left);
            tipView.setY(bottomBar.getY() + bottom);
            // Starts transparent and fades in over 300 ms.
            tipView.setAlpha(0f);
            tipView.animate().setDuration(300).alpha(1f).start();

            // Records the show time for the daily check. It then advances and stores the index so
            // the next tip uses the next text. For example, after showing index 5 of six, 0 is
            // stored.
            SPHelperTemp.getInstance().setLong(TIP_TIME_STAMP_KEY, System.currentTimeMillis());
            tipIndex++;
            SPHelperTemp.getInstance().setInt(TIP_INDEX_KEY, clampIndex(tipIndex));
            // Paired with Util.dismissPopupView in hideTipView.
            Util.showPopupView();

            // Dismisses the tip after 10 seconds if it is still showing.
            bottomBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isTipShowingFor(mainTabFragment)) {
                        dismissTip();
                    }
                }
            }, 10_000);
        }
    }

    /**
     * Used by the tip's click listener and the 10-second timeout.
     */
    public void dismissTip() {
        hideTipView();
    }

    /**
     * 取消tip
     */
    private void hideTipView() {
        // Removing the tip from its parent makes the next showTip add it again. tipShowing is
        // cleared only when a tip view exists.
        if (tipView != null) {

            Util.dismissPopupView();
            tipView.setVisibility(View.GONE);
            if (tipView.getParent() != null) {
                ((ViewGroup) tipView.getParent()).removeView(tipView);
            }
            tipShowing = false;
        }

    }

    private void bindAvatar() {

        if (mainTabRef == null || mainTabRef.get() == null) {
            return;
        }
        final MainTabFragment mainTabFragment = mainTabRef.get();

        if (mainTabFragment == null || mainTabFragment.getView() == null) {
            return;
        }
        // The fragment's root view is cast to NightAnimateMainTabFrameLayout, so another root type
        // would throw ClassCastException.
        NightAnimateMainTabFrameLayout nightTabFrame = (NightAnimateMainTabFrameLayout) (mainTabFragment.getView());

        View view = nightTabFrame.findViewById(R.id.id_main_bottom_tab_live);
        if (view != null) {
            // Marked bound as soon as the live tab view is found, even if it has no avatar holder.
            iconBound = true;
            final TabLiveView tabLiveView = (TabLiveView) view;
            if (tabLiveView.getAvatarHolder() != null) {
                final IconAvatarView avatar = (IconAvatarView) tabLiveView.getAvatarHolder();
                if (!StringUtils.isNullString(avatarUrl)) {
                    // A loaded avatar starts the tip path. A load error or an empty URL clears the
                    // icon instead.
                    ZyImageLoader.getInstance().get(avatarUrl, new ZyImageLoaderListener() {
                        @Override
                        public void onError(Exception e, String url, Drawable errorDrawable) {
                            avatar.setAvatarBitmap(null);
                        }

                        @Override
                        public void onResponse(Bitmap bitmap, String url, boolean isFromMemCache) {
                            // Null or recycled bitmaps are ignored and trigger no tip.
                            if (bitmap != null && !bitmap.isRecycled()) {
                                avatar.setAvatarBitmap(bitmap);
                                showTipForCurrentFragment();
                            }
                        }
                    }, 0, 0, Bitmap.Config.ARGB_8888);
                } else {
                    avatar.setAvatarBitmap(null);
                }
            }
        }
    }

    /**
     * 从SP读取直播开关状态
     */
    public void loadLiveSwitch() {
        // Must run before any other entry point, since isLiveEnabled depends on this field.
        liveEnabled = isLiveSwitchOn();
    }

    /**
     * 直播开关  SP_KEY_MAIN_TAB_BOTTOM_LIVE_STREAMING_SWITCH
     */
    private boolean isLiveSwitchOn() {
        // An absent key reads as false, so live stays off until the switch is stored.
        return SPHelperTemp.getInstance().getBoolean(LIVE_SWITCH_KEY, false);
    }

    /**
     * 重置状态
     */
    private void resetState() {
        // Empty values make the next parseStreamer treat any non-empty id as new, and they fail
        // the tip check until then.
        streamerId = "";
        avatarUrl = "";
    }

    /**
     * Examples: 0 to 4 hides the tip and clears the streamer; 4 to 0 and 2 to 2 do nothing; 1 to 3
     * calls requestStreamer, still subject to its guards.
     */
    public void onTabChanged(int oldIndex, int newIndex) {

        if (oldIndex == 4 || newIndex == 4 || oldIndex == newIndex) {
            // 只有切到索引为4的tab时才隐藏tip并重置
            if (newIndex == 4) {
                hideTipView();
                resetState();
            }
        } else {
            requestStreamer();
        }
    }

    /**
     * Drops the tip view, clears the flags, streamer and index, and cancels any stored request.
     * The stored request time and tip timestamp are kept, so the cooldown and the daily limit
     * still apply.
     */
    public void reset() {
        if (tipView != null && tipView.getVisibility() == View.VISIBLE) {
            hideTipView();
        }
        tipView = null;
        tipIndex = 0;
        requesting = false;
        resetState();
        tipShowing = false;
        iconBound = false;
        if (requestContainer != null) {
            requestContainer.cancel();
        }
    }

    /**
     * Lets the next bindAvatarIfReady call run bindAvatar again.
     */
    public void resetIconBinding() {
        iconBound = false;
    }
}
