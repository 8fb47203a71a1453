/*
 * Tracks whether the signed-in account counts as a returning user, and shows a floating reward tip
 * on the main tab for it. requestOldUserStatus posts the user name to the server, copies the
 * response body into the singleton's fields and into SPHelperTemp, then broadcasts the result
 * through notifyStatus. The constructor reloads those persisted values. onFragmentShown decides
 * whether to display, buildAndShowTip builds and positions the tip on the anchor view's queue, and
 * attachTip adds it to the fragment's root view and schedules dismissTip. The posting, canShow and
 * canRequest flags carry state between these calls, and reset clears it.
 */
package zalverel.newuser;

import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.MainTabConfig;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;

import zalverel.live.TabLiveManager;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OldUserReturnManager {
    public static OldUserReturnManager instance;
    public static String isReturnKey = "is_old_user_return";//是否是老用户回归
    public static String urlKey = "old_user_return_url";//回归用户活动链接
    public static String actIdKey = "old_user_return_act_id";//回归用户活动ID
    public static String imageKey = "old_user_return_image";//回归用户图片链接
    public static String lastRequestTimeKey = "old_user_last_request_time";//最后请求时间
    public static String nextRequestTimeKey = "old_user_next_request_time";//记录成功后的间隔请求时间
    public static String tipsShownKey = "is_showed_tips";//弹出布局是否显示完毕


    /**
     * Mirrors the persisted flag and is set from the response "status" field, where only the value
     * 1 means true.
     */
    public boolean isReturnUser;

    /**
     * Set when the tab is on top but its tip anchor isn't ready yet; cleared when the tip is built
     * directly or on reset.
     */
    public boolean pendingShow;//等待展示

    /**
     * Keeps buildAndShowTip from queuing a second build; set before the post and cleared only by
     * dismissTip or reset.
     */
    public boolean posting;
    public String url;
    public String imageUrl;//图片Url
    public String actId;//活动ID
    /**
     * Starts true, turns false while a request is in flight and after any response, and is set
     * back to true only by an error event or reset.
     */
    public boolean canRequest = true;
    /**
     * Taken from the response's isNotice flag and cleared once the tip is attached, so the tip is
     * not offered again until another response sets it.
     */
    public boolean canShow;
    /**
     * Built once and then reused; while shown it sits directly under the fragment's root view.
     */
    public LinearLayout tipView;


    public static String getActIdKey() {
        return actIdKey;
    }

    public static String getImageKey() {
        return imageKey;
    }

    public static String getLastRequestTimeKey() {
        return lastRequestTimeKey;
    }

    public static String getIsReturnKey() {
        return isReturnKey;
    }

    public static String getUrlKey() {
        return urlKey;
    }

    public static String getNextRequestTimeKey() {
        return nextRequestTimeKey;
    }

    public static String getTipsShownKey() {
        return tipsShownKey;
    }

    /**
     * Lazily creates the shared instance, checking again inside the lock so two threads cannot
     * both construct one.
     */
    public static OldUserReturnManager getInstance() {
        if (instance == null) {
            synchronized (OldUserReturnManager.class) {
                if (instance == null) {
                    instance = new OldUserReturnManager();
                }
            }
        }
        return instance;
    }

    public boolean isReturnUser() {
        return isReturnUser;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Restores the cached values so isReturnUser, url, actId and imageUrl are usable before any
     * request in this run.
     */
    public OldUserReturnManager() {
        isReturnUser = SPHelperTemp.getInstance().getBoolean(isReturnKey, false);
        url = SPHelperTemp.getInstance().getString(urlKey, "");
        actId = SPHelperTemp.getInstance().getString(actIdKey, "");
        imageUrl = SPHelperTemp.getInstance().getString(imageKey, "");
    }

    /**
     * Returns early while canRequest is false or when the stored timestamps say it is too early;
     * otherwise sends the user name as a form parameter and handles the reply asynchronously.
     */
    public  void requestOldUserStatus() {
        try {
            //回归请求一天一次 || 当前是否是回归用户，需要放开时间限制
            if (!canRequest
                    || Util.getCurrentDayTimestamp() < SPHelperTemp.getInstance().getLong(lastRequestTimeKey, 0)) {
                return;
            }
            // Only non-returning users are also held back by the stored next-request value, which
            // the success branch writes only for them.
            if (!isReturnUser() && System.currentTimeMillis() < SPHelperTemp.getInstance().getLong(nextRequestTimeKey, 0)) {
                return;
            }
            String requestUrl = URL.URL_OLD_USER;
            Map<String, String> map = new HashMap<>();
            map.put("usr", Account.getInstance().getUserName());
            // Cleared before sending so a second call during the request returns early; if
            // building the parameters throws below, it stays false.
            canRequest = false;
            PluginRely.postUrlString(false, PluginRely.appendURLParam(requestUrl), new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int event, Object obj, Object... objects) {
                    switch (event) {
                        // event 0 allows the request to be sent again, event 5 carries the response body
                        case PluginRely.HTTP_EVENT_ON_ERROR:
                            canRequest = true;
                            break;
                        case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                            // Stays false after a response, so this instance sends no further
                            // request until reset().
                            canRequest = false;
                            if (obj == null) {
                                return;
                            }
                            try {
                                // getString throws when "code" is missing, which the catch below
                                // only logs; any code other than the string "0", or a missing
                                // body, keeps all previous state.
                                JSONObject jsonObject = new JSONObject((String) obj);
                                String code = jsonObject.getString("code");
                                if (!"0".equals(code)) {
                                    return;
                                }
                                JSONObject bodyObject = jsonObject.optJSONObject("body");
                                if (bodyObject == null) {
                                    return;
                                }

                                // Absent fields fall back to the optX defaults (false, 0, empty
                                // string), and the values are saved so the constructor restores
                                // them on the next launch.
                                canShow = bodyObject.optBoolean("isNotice");
                                isReturnUser = bodyObject.optInt("status") == 1 ? true : false;
                                url = bodyObject.optString("url");//url
                                actId = bodyObject.optString("actId");//actId
                                imageUrl = bodyObject.optString("image");//image
                                long requestTimeInterval = bodyObject.optLong("interval");
                                SPHelperTemp.getInstance().setBoolean(isReturnKey, isReturnUser());
                                SPHelperTemp.getInstance().setString(urlKey, getUrl());
                                SPHelperTemp.getInstance().setString(actIdKey, getActId());
                                SPHelperTemp.getInstance().setString(imageKey, getImageUrl());
                                SPHelperTemp.getInstance().setLong(lastRequestTimeKey, Util.getCurrentDayTimestamp());
                                //记录成功后的间隔请求时间
                                if (isReturnUser()) {
                                    SPHelperTemp.getInstance().remove(nextRequestTimeKey);
                                } else {
                                    SPHelperTemp.getInstance().setLong(nextRequestTimeKey, requestTimeInterval * 1000);

                                }

                                notifyStatus(isReturnUser(), getUrl());

                            } catch (Exception e) {
                                LOG.E("rec_book", e.toString());
                            }
                            break;
                    }
                }
            }, null, Util.getUrledParamStr(map, ""), "");
        } catch (UnsupportedEncodingException e) {
            LOG.e(e.toString());
        }
    }

    /**
     * Shows the tip only for a returning user with a pending notice, when the mine tab is not
     * current and the live tab's tip isn't showing. The fragment must also be the top fragment of
     * its cover manager. If its anchor isn't ready, pendingShow records that instead.
     */
    public void onFragmentShown(MainTabFragment tabFragment) {
        if (!getInstance().isReturnUser() || !canShow
                || tabFragment == null || MainTabConfig.isCurrentMineTab() || TabLiveManager.getInstance().tipShowing) {
            return;
        }
        if (tabFragment.getCoverFragmentManager() != null && tabFragment.getCoverFragmentManager().getTopFragment() == tabFragment) {
            if (tabFragment.isTipAnchorReady()) {
                pendingShow = false;
                buildAndShowTip(tabFragment.getTipAnchorView(), tabFragment);
            } else {
                pendingShow = true;
            }
        }
    }


    /**
     * Defers the build to the anchor view's message queue. Returns early when a build is already
     * queued or the tip is already attached.
     */
    private void buildAndShowTip(View tab, final MainTabFragment tabFragment) {
        if (getInstance().posting) {
            return;
        }
        if (tab != null && tabFragment.getView() != null) {
            if (getInstance().isTipShowing(tabFragment) && getInstance().tipView != null) {
                return;
            }
            getInstance().posting = true;

            tab.post(new Runnable() {
                @Override
                public void run() {
                    // Rechecked inside the runnable because the fragment, its cover manager or the
                    // user status may have changed between posting and running.
                    if (tabFragment == null || tabFragment.getView() == null || !getInstance().isReturnUser()
                            || tabFragment.getCoverFragmentManager() == null || !(tabFragment.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment)) {
                        return;
                    }
                    // An existing tip is reattached as is, keeping its text, icon and position.
                    if (tipView != null) {
                        attachTip(tabFragment, tab);
                        return;
                    }
                    tipView = new LinearLayout(tabFragment.getActivity());
                    tipView.setBackgroundResource(R.drawable.ic_returun_bg);
                    tipView.setGravity(Gravity.CENTER);
                    TextView tipTextView = new TextView(tabFragment.getActivity());
                    tipTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
                    tipTextView.setTextColor(tabFragment.getResources().getColor(R.color.color_dark_text_primary));
                    tipTextView.setIncludeFontPadding(false);
                    String imageUrl = OldUserReturnManager.getInstance().getImageUrl();
                    //判断是否显示过
                    String tipsText;
                    // The first display shows the gift label. Once attachTip has saved
                    // tipsShownKey, a newly built tip shows the reward label, with an icon when
                    // the image URL starts with "http".
                    if (!SPHelperTemp.getInstance().getBoolean(OldUserReturnManager.getTipsShownKey(), false)) {
                        tipsText = "回归礼";
                    } else {
                        if (!TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
                            final ImageView imageView = new ImageView(tabFragment.getActivity());
                            VolleyLoader.getInstance().get(imageUrl, "", new ImageListener() {
                                @Override
                                public void onErrorResponse(ErrorVolley error) {
                                    LOG.D("TAG", "获取图片失败");
                                }

                                @Override
                                public void onResponse(ImageContainer response, boolean isImmediate) {
                                    imageView.setImageBitmap(response.mBitmap);
                                }
                            });
                            // A bundled drawable is set as the icon's bitmap here, and onResponse
                            // sets the downloaded bitmap when it arrives.
                            imageView.setImageBitmap(VolleyLoader.getInstance().get(tabFragment.getActivity(), R.drawable.community_msg_icon));
                            imageView.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel2(14), (int) Util.dipToPixel4(14.4f)));
                            tipView.addView(imageView);
                            // The leading space separates the text from the icon placed before it.
                            tipsText = " 奖励待领取";
                        } else {
                            //当URL无效 或者 无URL
                            tipsText = "奖励待领取";
                        }
                    }
                    tipTextView.setText(tipsText);
                    tipView.addView(tipTextView);
                    // Opens the activity URL and removes the tip; with an empty URL the click does
                    // nothing and the tip stays.
                    tipView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (TextUtils.isEmpty(getUrl())) {
                                return;
                            }
                            PluginRely.startActivityOrFragment(tabFragment.getActivity(), PluginRely.appendURLParam(getUrl()), null);
                            dismissTip();
                        }
                    });

                    int tipViewHeight = Util.dipToPixel2(40);
                    int tipViewWidth = tipWidthFor(imageUrl);
                    tipView.setLayoutParams(new ViewGroup.LayoutParams(tipViewWidth, tipViewHeight));

                    // Centres the tip horizontally over the anchor: a 200px-wide anchor with a
                    // 140px tip gives toLeft = 30. toTop lifts the tip by its own 40dp height less
                    // 7dp, so it ends 7dp below the anchor's y. Outside immersive mode the status
                    // bar height is added back.
                    int toLeft = (tab.getMeasuredWidth() - tipViewWidth) / 2;
                    int toTop = -tipViewHeight + Util.dipToPixel2(7);
                    if (!tabFragment.getIsImmersive()) {
                        toTop += Util.getStatusBarHeight();
                    }
                    tipView.setX(tab.getX() + toLeft);
                    tipView.setY(tab.getY() + toTop);

                    attachTip(tabFragment, tab);
                }
            });
        }
    }

    /**
     * Uses the same "http" test as the icon branch: 82dp wide when an icon is added, otherwise
     * 70dp.
     */
    private int tipWidthFor(String imageUrl) {
        return !TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http") ? Util.dipToPixel2(82) : Util.dipToPixel2(70);
    }

    /**
     * Adds the tip to the root view and marks it shown both in memory and in SPHelperTemp; does
     * nothing if it is already attached and visible.
     */
    private void attachTip(final MainTabFragment tabFragment, View tab) {
        if (tabFragment == null || tabFragment.getView() == null) {
            return;
        }
        ViewGroup root = (ViewGroup) tabFragment.getView().getRootView();
        if (root != null && tipView != null && !isTipShowing(tabFragment)) {
            tipView.setVisibility(View.VISIBLE);
            canShow = false;
            SPHelperTemp.getInstance().setBoolean(tipsShownKey, true);
            // indexOfChild returns -1 when absent, and the parent check avoids adding a view still
            // held by another parent, which ViewGroup.addView rejects.
            if (root.indexOfChild(tipView) <= -1) {
                if (tipView.getParent() == null) {
                    root.addView(tipView);
                }
            }
            Util.showPopupView();
            // Auto-dismisses after 10 * 1000 = 10 000 ms, but only if the tip is still showing
            // then.
            tab.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isTipShowing(tabFragment)) {
                        dismissTip();
                    }

                }
            }, 10 * 1000);
        }
    }

    public String getActId() {
        return actId;
    }

    /**
     * Hides and detaches the tip but keeps the view for reuse; clearing posting lets
     * buildAndShowTip run again.
     */
    public void dismissTip() {
        if (tipView != null) {
            Util.dismissPopupView();
            tipView.setVisibility(View.GONE);
            if (tipView.getParent() != null) {
                ((ViewGroup) tipView.getParent()).removeView(tipView);
            }
            posting = false;
        }
    }

    /**
     * Clears the in-memory flags and the persisted keys listed below, hides a visible tip without
     * detaching it, and broadcasts a non-returning status with an empty URL.
     */
    public void reset() {
        url = "";
        isReturnUser = false;
        canRequest = true;
        posting = false;
        pendingShow = false;
        if (tipView != null && tipView.getVisibility() == View.VISIBLE) {
            tipView.setVisibility(View.GONE);
        }
        SPHelperTemp.getInstance().remove(isReturnKey, urlKey, lastRequestTimeKey, nextRequestTimeKey,tipsShownKey,actIdKey);
        notifyStatus(false, "");
    }


    /**
     * True only when the tip is a direct child of the fragment's root view and visible, so a tip
     * detached by dismissTip or hidden by reset reads as not showing.
     */
    public boolean isTipShowing(MainTabFragment tabFragment) {
        int tipPosition = -1;
        if (tipView != null && tabFragment.getView() != null && tabFragment.getView().getRootView() != null) {
            ViewGroup viewGroup = (ViewGroup) tabFragment.getView().getRootView();
            tipPosition = viewGroup.indexOfChild(tipView);
        }
        return tipPosition > -1 && tipView.getVisibility() == View.VISIBLE;
    }


    /**
     * Sends the status to the app's message handler with the URL as obj; it is static, so callers
     * need no instance.
     */
    public static void notifyStatus(boolean oldUser, String url) {
        Message msg = Message.obtain();
        // 920032: returning user, 920033: not a returning user
        msg.what = oldUser ? 920032 : 920033;
        msg.obj = url;
        APP.sendMessage(msg);
    }
}
