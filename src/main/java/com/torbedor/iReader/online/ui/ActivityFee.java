/*
 * Shows a payment page in a web view, either as a sheet anchored to the bottom of the screen or
 * full screen, and reports the outcome to the caller. onCreate reads the fee key, inline HTML,
 * URL, entry point and fee type from the intent. It also closes any earlier instance and puts
 * webEventListener on the web fragment's view. onStart then loads one page, chosen from those
 * extras or from the order manager's pending cached page. Numbered messages reaching handleMessage
 * set the activity result, send an "action_fee" broadcast with the fee key, clear or finish the
 * order, and close the page. The feePaid, backEnabled and wholeBookFlag fields, also set by
 * messages, decide which result is given on close or destroy.
 */
package com.torbedor.iReader.online.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.net.HttpChannel;

import urlutil.UrlUtils;

import order.CachedPage;
import order.OrderManager;

import app.util2.StringUtils;
import util.WindowHelper;

import immersive.ImmersiveBar;

import zalverel.http2.HttpRequest;
import zalverel.http2.HttpEventCallback;

import fee.FeeStatusManager;

import page.PageStatusHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFee extends ActivityOnline {
    public static final String KEY_FEE_KEY = "feeKey";
    public static final String KEY_FEE_URL = "feeUrl";
    public static final String KEY_DOWNLOAD_WHOLE_BOOK = "downloadWholeBook";
    public static final String KEY_FEE_INFO = "feeInfo";
    public static final String KEY_IS_FULL_SCREEN = "isFullScreen";
    public static final String KEY_START_FROM = "start_from";
    public static final String KEY_FEE_TYPE = "feetype";
    /**
     * Holds the live fee page so that finishFee can close it from static code. It is set in
     * onCreate and cleared in onDestroy only if it still refers to the same activity.
     */
    @SuppressLint("StaticFieldLeak")
    public static ActivityFee instance;

    public String feeKey;
    public String feeInfo;
    public String feeUrl;
    public int startFrom;
    public String feeType;
    /**
     * Set by message 619. When true, a 603 close reports RESULT_OK, and onDestroy removes the fee
     * key instead of sending a cancellation.
     */
    public boolean feePaid;
    public View backButton;

    /**
     * Registered on the local broadcast channel in onCreate and unregistered in onDestroy. The
     * free-ad action only sets purchasedVip, which makes onDestroy send the buy-vip broadcast.
     */
    public BroadcastReceiver freeAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String action = intent.getAction();
                switch (action) {
                    case "com.torbedor.iReader.free.FreeAdBroadCast":
                        purchasedVip = true;
                        break;
                }
            }
        }
    };
    public ViewGroup titleBar;
    public TextView titleText;
    /**
     * Starts false. Message 910042, posted 500 ms after each onResume, sets it, and onPause clears
     * it, so the back key is consumed but does nothing during that short window after resuming.
     */
    public boolean backEnabled;
    /**
     * Set by message 920019. When set, a successful order (601) returns the download-whole-book
     * flag instead of the fee key.
     */
    public boolean wholeBookFlag;
    public CustomWebView webView;
    public View divider;
    /**
     * The web fragment's own listener. webEventListener replaces it on the web view, so
     * events 0 and 6 are passed on to it here.
     */
    public OnWebViewEventListener webViewListener;
    public boolean fullScreen;
    public static final int MODE_FIRST = 1;
    public static final int MODE_SECOND = 2;
    public boolean purchasedVip = false;
    /**
     * Event 4 carries the page title as a String and refreshes the back arrow. Ids other than 0, 4
     * and 6 are dropped.
     */
    public OnWebViewEventListener webEventListener = new OnWebViewEventListener() {
        @Override
        public void onWebViewEvent(CustomWebView view, int eventId, Object extraInfo) {
            switch (eventId) {
                case 0:
                    if (webViewListener != null) {
                        webViewListener.onWebViewEvent(view, eventId, extraInfo);
                    }
                    break;
                case 4:
                    String title = (String) extraInfo;
                    titleText.setText(title);
                    // The back arrow shows only when the web view has history and the page does
                    // not ask to hide it. For example, after one in-page navigation canGoBack is
                    // true, so the arrow appears unless needHideBackIcon returns true.
                    boolean needFilter = webView != null && webView.needHideBackIcon();
                    if (webView != null && webView.canGoBack() && !needFilter) {
                        backButton.setVisibility(View.VISIBLE);
                    } else {
                        backButton.setVisibility(View.GONE);
                    }
                    break;
                case 6:
                    if (webViewListener != null) {
                        webViewListener.onWebViewEvent(view, eventId, extraInfo);
                    }
                    break;
            }

        }
    };


    /**
     * Sends the cancelled result and the fee broadcast, then closes the live instance; it does
     * nothing when none is live. onCreate calls it before registering itself, so a new fee page
     * replaces the old one.
     */
    public static void finishFee() {
        if (instance != null) {
            instance.finishWithResult();
            instance.finish();
        }
    }

    public int getStartFrom() {
        return startFrom;
    }

    /**
     * Sent with sendBroadcast rather than the local channel used for the free-ad receiver. It
     * carries the fee key and whether the fee went through.
     */
    private void sendFeeBroadcast(boolean success) {
        Intent intent = new Intent("action_fee");
        intent.putExtra(KEY_FEE_KEY, feeKey);
        intent.putExtra("isFee", success);
        sendBroadcast(intent);
    }

    /**
     * Runs only for a signed-in user, since the user name is appended to the URL. On msgID 5 the
     * payload is parsed as a JSON string. Only status 0 stores num (default 0) in preferences; a
     * missing status reads as -1, so nothing is saved. Bad JSON is logged and otherwise ignored.
     */
    private void requestProductCount() {
        String userName = Account.getInstance().getUserName();
        if (!TextUtils.isEmpty(userName)) {
            HttpChannel httpChannel = new HttpChannel();
            httpChannel.setHttpEventListener(new HttpEventCallback() {
                @Override
                public void onHttpEvent(HttpRequest httpChannelEvent, int msgID, Object vs) {
                    switch (msgID) {
                        case 5:
                            String htmlSource = (String) vs;
                            try {
                                JSONObject jsonObject = new JSONObject(htmlSource);
                                int success = jsonObject.optInt("status", -1);
                                if (0 == success) {
                                    int count = jsonObject.optInt("num", 0);
                                    SPHelperTemp.getInstance().setInt("online_shop_products_count", count);
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                            }
                            break;
                    }
                }
            });
            httpChannel.requestUrl(URL.appendURLParam(URL.URL_ONLINE_SHOP_GET_PRODUCTS_COUNT + userName));
        }
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.slide_out_bottom_500);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;
        boolean result = false;
        switch (msg.what) {
            // Order success. When arg1 is 2 the message goes to the parent. Otherwise the order is
            // marked successful, and also finished when arg2 is 1. RESULT_OK then carries either
            // the whole-book flag or the fee key before the page closes.
            case 601:
                if (msg.arg1 == 2) {
                    return super.handleMessage(msg);
                }
                ret = result = true;
                hideProgressDialog();
                OrderManager.getInstance().onOrderSuccess();
                if (msg.arg2 == 1) {
                    OrderManager.getInstance().onOrderFinished();
                }
                if (wholeBookFlag) {
                    Intent data = new Intent();
                    data.putExtra(KEY_DOWNLOAD_WHOLE_BOOK, true);
                    setResult(RESULT_OK, data);
                } else {
                    Intent data = new Intent();
                    data.putExtra("feeKey", feeKey);
                    setResult(RESULT_OK, data);
                }
                sendFeeBroadcast(true);
                finish();
                break;
            // Order failure. The order is cleared on both paths, but only when arg1 is not 2 does
            // this page show a toast, report cancellation and close.
            case 602:
                if (msg.arg1 == 2) {
                    OrderManager.getInstance().clearOrder();
                    return super.handleMessage(msg);
                }
                ret = result = true;
                hideProgressDialog();
                OrderManager.getInstance().clearOrder();
                APP.showToast(getResources().getString(R.string.oder_fail));
                finishWithResult();
                finish();

                break;
            // Marks the fee as paid without closing the page; a later 603 and onDestroy read
            // feePaid.
            case 619:
                feePaid = true;
                ret = result = true;
                break;
            // Clears the order, shows the pack-accept-fail toast and closes with a cancelled
            // result.
            case 119:
                ret = result = true;
                hideProgressDialog();
                OrderManager.getInstance().clearOrder();
                APP.showToast(APP.getString(R.string.pack_accept_fail));
                finishWithResult();
                finish();
                break;
            // Consumed on both paths. With web history nothing more happens; without it, the order
            // is cleared and the page closes as cancelled.
            case 101:
                if (webView.canGoBack()) {
                    ret = result = true;
                } else {
                    OrderManager.getInstance().clearOrder();
                    finishWithResult();
                    finish();
                    ret = result = true;
                }
                break;
            // The close request posted by the close button and the back key. A paid fee returns
            // RESULT_OK with its key; otherwise the cancelled result and broadcast are sent.
            case 603:
                hideProgressDialog();
                OrderManager.getInstance().clearOrder();
                ret = result = true;
                if (feePaid) {
                    Intent data = new Intent();
                    data.putExtra("feeKey", feeKey);
                    setResult(RESULT_OK, data);
                } else {
                    finishWithResult();
                }
                finish();
                break;
            case 90018:
                APP.showToast(APP.getString(R.string.quit_auto_read));
                ret = result = true;
                break;
            // Posted from onResume after 500 ms; it re-enables the back key.
            case 910042:
                backEnabled = true;
                ret = result = true;
                break;
            case 920019:
                wholeBookFlag = true;
                ret = result = true;
                break;
        }
        if (!result)
            ret = super.handleMessage(msg);
        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child activity returning result code 24576 makes the page run its clientWindowClose
        // script.
        if (resultCode == 24576) {
            webView.loadUrl("javascript:clientWindowClose()");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate because the parent's onCreate sets
        // the content view, and requestWindowFeature must come before that. super.onCreate also
        // runs this class's initContentView, which fills titleText, divider and contentView for
        // use below.
        fullScreen = getIntent().getBooleanExtra(KEY_IS_FULL_SCREEN, false);
        if (fullScreen) {
            WindowHelper.setFullScreen(getWindow());
        } else {
            setupWindow();
        }
        super.onCreate(savedInstanceState);
        // Closes any earlier fee page before this one becomes instance.
        finishFee();
        wholeBookFlag = false;
        instance = this;
        feeKey = getIntent().getStringExtra(KEY_FEE_KEY);
        feeInfo = getIntent().getStringExtra(KEY_FEE_INFO);
        feeUrl = getIntent().getStringExtra(KEY_FEE_URL);
        startFrom = getIntent().getIntExtra(KEY_START_FROM, 0);
        feeType = getIntent().getStringExtra(KEY_FEE_TYPE);
        titleBar = (ViewGroup) findViewById(R.id.online_title);
        titleBar.setVisibility(View.VISIBLE);

        if (fullScreen) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.fcfcfc));
        } else {
            divider.setVisibility(View.GONE);
            // In sheet mode the radii array gives 16 dp to its first four entries and 0 to the
            // rest. The bar is 46 dp tall with a negative bottom margin.
            float radius = Util.dipToPixel2(16);
            titleBar.setBackgroundDrawable(Util.getShapeRoundBg(0, 0, new float[]{radius, radius, radius, radius, 0, 0, 0, 0}, getResources().getColor(R.color.fcfcfc)));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Util.dipToPixel2(46));
            params.bottomMargin = -Util.dipToPixel2(12);
            titleBar.setLayoutParams(params);
        }
        // Passes false because the params object is changed in place before the first layout pass,
        // so it need not be set again here.
        adjustTopMargin(false);
        // The cast assumes the fragment at index 0 is a WebFragment.
        WebFragment webFragment = (WebFragment) getCoverFragmentManager()
                .getFragmentByIndex(0);
        // Keeps the fragment's listener before it is replaced with webEventListener, which
        // forwards events 0 and 6 to it.
        webViewListener = webFragment.webViewListener;
        webFragment.getWebView().init(webEventListener);
        webFragment.getProgressWebView().setShouldShowProgressBar(false);//隐藏加载动画
        webFragment.getProgressWebView().setRefreshing(false);

        // Set to true here; onStart sets it back to false when the page is loaded straight from a
        // URL.
        PageStatusHelper.getInstance().setNeedRefresh(true);

        // The window fills the screen, is anchored at the bottom and may lay out over the screen
        // decor. The title bar's top margin then decides where the visible sheet begins.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        getWindow().setAttributes(params);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            getWindow().setElevation(0);
        }

        // The close button asks the page to run its close callback, then posts 603 after 200 ms;
        // 603 is the close branch of handleMessage.
        findViewById(R.id.online_fee_x).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null)
                    webView.loadUrl("javascript:webviewCloseCallback()");
                APP.sendEmptyMessage(603, 200L);
            }
        });
        backButton = findViewById(R.id.online_fee_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView != null) {
                    webView.goBack();
                    // 点击埋点
                    ArrayMap<String, String> arrayMap = new ArrayMap<>();
                    arrayMap.put("page_type", "order");//页面类型
                    arrayMap.put("page_name", "\u8ba2\u5355\u9875");//页面名称
                    arrayMap.put("page_key", "");//页面参数
                    arrayMap.put("cli_res_type", "back");//资源位类型
                    BEvent.clickEvent(arrayMap, true, null);

                }
            }
        });

        setFinishOnTouchOutside(false);
        // webView is assigned only here. Until then, webEventListener and the click handlers see
        // null and skip their web-view calls.
        webView = ((WebFragment)getCoverFragmentManager().getFragmentByIndex(0)).getWebView();

        // Marks a fee page as active; onDestroy resets this after super.onDestroy.
        FeeStatusManager.getInstance().setFeeActive(true);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torbedor.iReader.free.FreeAdBroadCast");
        PluginRely.registerReceiverLocalBroadCast(freeAdReceiver, intentFilter);
    }

    @Override
    public void initContentView() {
        setContentView(R.layout.online);
        findViewById(R.id.online_frame).setBackgroundColor(getResources().getColor(R.color.transparent));
        contentView = (ViewGroup) findViewById(R.id.online_layout);
        titleText = (TextView) findViewById(R.id.tv_order_title);
        divider = findViewById(com.unionad.sdk.ad.R.id.line);
    }

    @Override
    public void onCustomMultiWindowChanged(boolean isInMultiWindowMode) {
        super.onCustomMultiWindowChanged(isInMultiWindowMode);
        adjustTopMargin(true);
    }

    /**
     * In multi-window mode the bar sits 100 dp from the top. Otherwise height takes the shorter
     * screen side and width the longer, so orientation does not matter. On a 1080 x 2340 screen
     * width is 2340, and if 378 dp maps to 1134 px the margin is 1206 px. Full screen uses 0. The
     * layout flag decides whether the changed params are set back on the bar.
     */
    private void adjustTopMargin(boolean layout) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleBar.getLayoutParams();
        if (APP.isInMultiWindowMode) {
            params.topMargin = Util.dipToPixel2(this, 100);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int height = metrics.widthPixels >= metrics.heightPixels ? metrics.heightPixels
                    : metrics.widthPixels;
            int width = (height == metrics.widthPixels ? metrics.heightPixels
                    : metrics.widthPixels);
            if (fullScreen) {
                params.topMargin = 0;
            } else {
                params.topMargin = width - Util.dipToPixel2(378);
            }
        }
        if (layout) {
            titleBar.setLayoutParams(params);
        }
    }

    @Override
    public void onDestroy() {
        // A pending order is kept, and no cancelled result is reported. Otherwise the order is
        // cleared and, unless the page was paid, the cancellation is sent; a paid fee's key is
        // only removed.
        if (!OrderManager.getInstance().isOrderPending()) {
            OrderManager.getInstance().clearOrder();
            if (!feePaid) {
                finishWithResult();
            } else {
                FeeStatusManager.getInstance().removeFeeKey(feeKey);
            }
        }
        // A newer instance may already have replaced this one, so the static field is cleared only
        // if it still points here.
        if (instance == this) instance = null;
        super.onDestroy();
        FeeStatusManager.getInstance().setFeeActive(false);

        feePaid = false;

        PluginRely.unregisterReceiverLocalBroadCast(freeAdReceiver);

        // The buy-vip broadcast goes out on the local channel, while the fee result broadcast is
        // sent with sendBroadcast.
        if (purchasedVip) {
            Intent intent = new Intent();
            intent.setAction("broadcast_action_buy_vip");
            LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are swallowed on both down and up, so they do nothing on this page.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Applies only when this is the single fragment. With backEnabled, the web view
                // goes back if it can; otherwise the close script runs and 603 is posted after 200
                // ms, as with the close button. Without backEnabled the key is still consumed and
                // ignored.
                if (getCoverFragmentManager().getFragmentCount() == 1) {
                    if (webView.canGoBack() && backEnabled) {
                        webView.goBack();
                    } else {
                        if (backEnabled) {
                            if (webView != null)
                                webView.loadUrl("javascript:webviewCloseCallback()");
                            APP.sendEmptyMessage(603, 200L);
                        }
                    }
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onPause() {
        // Disables back and drops any pending 910042, so a re-enable queued by the earlier resume
        // cannot arrive while the page is paused.
        super.onPause();
        backEnabled = false;
        getHandler().removeMessages(910042);
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
        getHandler().sendEmptyMessageDelayed(910042, 500);
    }

    @Override
    public void onStart() {
        // hasStarted limits the page load to the first start. Sources are tried in order: a fee
        // key loads feeInfo as HTML with feeUrl as base; fee type vipRenew loads feeUrl; a pending
        // cached page loads its HTML under its URL; a non-blank feeUrl is loaded; otherwise the
        // page closes as cancelled. For example, a whitespace-only feeUrl with no key, type or
        // cache counts as blank and closes the page.
        super.onStart();
        if (!hasStarted) {
            hasStarted = true;
            CachedPage cachedPage = OrderManager.getInstance().getPendingPage();
            String loadUrl = "";
            if (!StringUtils.isEmpty(feeKey)) {
                loadUrl = UrlUtils.formatUrl(URL.appendURLParam(feeUrl));
                webView.loadDataWithBaseURL(loadUrl, feeInfo, "text/html", "utf-8", loadUrl);
            } else if (!StringUtils.isEmpty(feeType) && feeType.equals("vipRenew")) {
                loadUrl = UrlUtils.formatUrl(URL.appendURLParam(feeUrl));
                PageStatusHelper.getInstance().setNeedRefresh(false);
                webView.loadUrl(loadUrl);
            } else if (cachedPage != null) {
                loadUrl = UrlUtils.formatUrl(URL.appendURLParam(cachedPage.getUrl()));
                webView.loadDataWithBaseURL(loadUrl, cachedPage.getHtml(), "text/html", "utf-8", loadUrl);
            } else if (!StringUtils.isBlank(feeUrl)) {
                loadUrl = UrlUtils.formatUrl(URL.appendURLParam(feeUrl));
                PageStatusHelper.getInstance().setNeedRefresh(false);
                webView.loadUrl(loadUrl);
            } else {
                finishWithResult();
                finish();
            }
        }
    }

    private void finishWithResult() {
        // Sets RESULT_CANCELED with the fee key, sends the failure broadcast and removes the key
        // from FeeStatusManager.
        Intent data = new Intent();
        data.putExtra(KEY_FEE_KEY, feeKey);
        setResult(RESULT_CANCELED, data);
        sendFeeBroadcast(false);
        FeeStatusManager.getInstance().removeFeeKey(feeKey);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void setupWindow() {
        // Used only when not full screen, before the content view exists. It drops the title and
        // the fullscreen flag, and when ImmersiveBar sdkLevel is 2 or higher it also sets the
        // status bar padding and cover and closes the navigation bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (ImmersiveBar.sdkLevel >= 2) {
            ImmersiveBar.setStatusBarPadding(this, 0, 0);
            ImmersiveBar.setStatusCover(this, ThemeUtil.needAddStatusCover());
            SystemBarUtil.closeNavigationBar(this);
        }
    }
}
