/*
 * Hosts one web page inside an OnlineCoverView and connects it to native screens, login, payment
 * and upload flows. onAttach, onCreate and onCreateView read the arguments, build the cover view
 * and its CustomWebView, and then either load the URL (GET, or POST when a body is given), show a
 * network-consent dialog, or wait for onResume. Links the page follows come back through
 * processUrl, which sends them to native routes or new WebFragment layers, or lets the web view
 * load them. Activity results and handler messages become JavaScript calls into the page. Several
 * pieces of state are shared: clearHistoryPending links loadPage to webViewListener, loginPending
 * links openLogin to onActivityResult, and downloadHandler's queue links downloadHtmlPages to
 * IntroHttpListener.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.chapserialbook.AddShelfCallBackBean;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.module.proxy.BusinessProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.online.ui.OnlineCoverView;
import com.torbedor.iReader.online.ui.ProgressWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;
import com.torbedor.net.HttpChannel;

import zalverel.auth.PayManager;
import app.avatar.UploadIconUtil;
import app.velvalor.DownloadRestoreManager;
import zalverel.cloudnav.OnlineNavigator;
import zalverel.cloudnav.WeixinLinkHandler;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.payment2.AutoOrderManager;
import app.payment2.ChapterDownloader;
import zalverel.permission.PermissionUtils;
import app.player.entry.PlayEntryUtils;
import app.plugin.PageRouter;
import app.core.SessionUrlHelper;
import app.util2.StringUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class WebFragment extends BaseFragment implements ProgressWebView.LoadUrlProcessor, JavascriptAction.JsActionListener
{

    /**
     * Argument keys. loadDataOnVisibleKey is read in onAttach, isFromKnowledgeKey in onCreate, and
     * the others in onCreateView.
     */
    public static final String urlKey = "url";
    public static final String isloadKey = "isload";
    public static final String isShowTitleKey = "isShowTitle";
    public static final String loadDataOnVisibleKey = "loadDataOnVisible";
    public static final String needHandleNviAgainMsgKey = "needHandleNviAgainMsg";
    public static final String needHandleImmersiveKey = "needHandleImmersive";
    public static final String isEnablePullKey = "isEnablePull";
    public static final String handleNviAgainIntervalKey = "handleNviAgainInterval";
    /**
     * When this argument is non-empty it is kept in postBody, and later loads through loadPage and
     * pull-to-refresh send it as a POST body instead of issuing a GET.
     */
    public static final String postDataKey = "postData";
    public static final String isFromKnowledgeKey = "isFromKnowledge";

    public static final String rightStrKey = "rightStr";

    /**
     * Message codes for downloadHandler. DOWNLOAD_ONE carries one URL to fetch. DOWNLOAD_STOP
     * carries nothing; while it waits in the queue, IntroHttpListener drops the results it
     * receives.
     */
    public static final int DOWNLOAD_ONE = 1;
    public static final int DOWNLOAD_STOP = 2;

    public boolean showTitle = true; // 是否显示标题栏
    public ZYToolbar toolbar;
    public boolean needHandleNviAgainMsg = false; // 是否需要处理Nvi的Online已打开又打开Online的消息.
    /**
     * Throttle window in milliseconds for shouldHandleNviAgain; zero or a negative value turns the
     * throttle off.
     */
    public int handleNviAgainInterval;
    public OnlineCoverView coverView;
    public ProgressWebView progressWebView;
    public CustomWebView webView;
    public NestedScrollWebView nestedWebView;
    public String url;
    /**
     * Set by loadUrlIfNotEmpty and loadPostUrl, so that onResume makes the deferred first load
     * only once when loadDataOnVisible is set.
     */
    public boolean urlLoaded = false;
    /**
     * Last URL handed to the web view by loadPage, loadPostUrl, loadUrlInWebView or the session
     * refresh in onResume; callUploadCallback reloads it when no upload callback name is set.
     */
    public String currentUrl;
    public String pageTitle;
    public boolean loadDataOnVisible; // 是否需要在可见时才加载Online页面
    public boolean resumed = false;
    public String postBody;
    /**
     * When true, and the "access_net_dialog_show" preference is still true, onCreateView shows the
     * consent dialog instead of loading.
     */
    public boolean accessNetState;
    public TextMenu bookshelfMenu;

    /**
     * Timestamps of the last accepted event, used by isQuickJsResume and shouldHandleNviAgain to
     * ignore repeats within their intervals.
     */
    public long lastQuickResumeTime;
    public long lastScrollToTopTime;
    /**
     * Created by downloadHtmlPages. The thread is quit in onDestroy, and pull-to-refresh clears
     * the handler's pending fetches.
     */
    public Handler downloadHandler;
    public HandlerThread downloadThread;
    public boolean needHandleImmersive;

    /**
     * Values of the "Refresh" extra checked by handleOperationResult: "1" reloads the page, "2"
     * runs a JavaScript callback.
     */
    public final String typeOneValue = "1";
    public final String typeTwoValue = "2";

    /**
     * Read in onCreateView; when true, onResume does not consume the pending
     * URL_NAVI_BOOKBROWSER_2_ONLINE navigation.
     */
    public boolean localChapterTail;

    /**
     * startTime is a timestamp from DATE and staySince a monotonic clock reading, both taken in
     * onCreate; reportStayTime sends the first and the time elapsed since the second.
     */
    public long startTime = 0;
    public long staySince = 0;
    /**
     * Set by loadPage and loadPostUrl. The first event 0 or 3 that arrives afterwards clears the
     * history once and resets the flag.
     */
    public boolean clearHistoryPending;
    public boolean pageFinished;
    /**
     * Set by openLogin so that a successful login result opens the shop page rather than running
     * the navigation JSON.
     */
    public boolean loginPending;
    public boolean isClose = false;
    public boolean isFromKnowledge = false;
    public int knowledgeOffsetX;
    public int knowledgeOffsetY;
    public boolean hideRightIcon;
    /**
     * Passed as arg1 and arg2 of the payment result message sent from onActivityResult; a
     * "pay_result" extra sets payState to 2.
     */
    public int payState;
    public int payExtra;
    public boolean jsFlag = false;
    public boolean isLoad;

    /**
     * 处理加载页面事件
     */
    public OnWebViewEventListener webViewListener = new OnWebViewEventListener() {

        @Override
        public void onWebViewEvent(CustomWebView webview, int eventId,
                                   Object obj) {
            // Events 0 and 3 both consume clearHistoryPending, so the history is cleared at
            // whichever of them comes first after a new load; 0 clears pageFinished and 3 sets it.
            // Failures from clearHistory are ignored.
            switch (eventId) {
                case 0:
                    pageFinished = false;
                    if (clearHistoryPending) {
                        clearHistoryPending = false;
                        try {
                            webView.clearHistory();
                        } catch (Throwable e) {
                        }
                    }
                    break;
                case 3:
                    pageFinished = true;
                    if (clearHistoryPending) {
                        clearHistoryPending = false;
                        try {
                            webView.clearHistory();
                        } catch (Throwable e) {
                        }
                    }
                    break;
                case 4:
                    pageTitle = (String) obj;
                    // The title is applied only when the title bar is shown, the title is
                    // non-empty and it does not contain the site's host string; otherwise the
                    // toolbar keeps its previous title.
                    if (showTitle && !TextUtils.isEmpty(pageTitle) && !pageTitle.contains("bookapp.example")) {
                        getToolbar().setTitle(pageTitle);
                    }

                    break;

            }
        }
    };

    /**
     * Extension hook notified of container setup, refresh, resume, pause and destroy; every use
     * checks it for null.
     */
    public BusinessProxy businessProxy = ProxyFactory.createProxy(BusinessProxy.class);


    /**
     * Reports only for pages whose URL contains both the mall host and "pca=discovery". staytime
     * is the elapsed real time since onCreate: created at 10000 ms and destroyed at 70000 ms gives
     * "60000". Called from onDestroy.
     */
    private void reportStayTime() {
        if (!TextUtils.isEmpty(url) && url.contains("mall.bookapp.example") && url.contains("pca=discovery")) {
            ArrayMap<String, String> map = new ArrayMap<>();

            map.put("page_type", "e_reader");
            map.put("cli_res_type", "stay");

            map.put("begintime", String.valueOf(startTime));
            map.put("staytime", String.valueOf(SystemClock.elapsedRealtime() - staySince));

            BEvent.showEvent(map, true, null);
        }


    }

    public static WebFragment newInstance(Bundle bundle) {
        WebFragment webFragment = new WebFragment();
        webFragment.setArguments(bundle);
        return webFragment;
    }

    public static WebFragment newInstance(String url) {
        return newInstanceWithUrl(url);
    }

    /**
     * Wraps the URL in a bundle under urlKey. openFragment and the link handling in processUrl use
     * this to push new page layers.
     */
    public static WebFragment newInstanceWithUrl(String url) {
        Bundle bundle = new Bundle();
        bundle.putString(urlKey, url);
        return newInstance(bundle);
    }

    @Override
    public int getInputMode() {
        // Resize mode, so that the page's visible area shrinks to fit above the soft keyboard.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both clocks are read at creation, so the stay time covers the whole life of the
        // fragment, not just the time it is visible.
        startTime = DATE.getFixedTimeStamp();
        staySince = SystemClock.elapsedRealtime();
        Bundle bundle = getArguments();
        if (bundle != null) {
            knowledgeOffsetX = bundle.getInt("key_knowledge_offset_x", 0);
            knowledgeOffsetY = bundle.getInt("key_knowledge_offset_y", 0);
            // Offsets read here are returned by getLocation only when both are positive.
            isFromKnowledge = bundle.getBoolean(isFromKnowledgeKey, false);
        }
    }

    @Override
    public HandlerMessageHelper onCreateHandlerMessager() {
        // mHelper is later cast to OnlineHelper for mIsPause, onBackPress and
        // onConfigurationChanged, so this method has to keep returning an OnlineHelper.
        return new OnlineHelper<>(getActivity(), webView, this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Pull-to-refresh is on unless the isEnablePullKey argument is false.
        boolean cuptoms = true;
        Bundle bundle = getArguments();
        // Set to 0 when the URL carries "&isShowTitle=0"; the toolbar title is then hidden near
        // the end of this method.
        int isShow = 1;
        String rightStr = null;
        if (null != bundle) {
            localChapterTail = bundle.getBoolean("localChapterTail", false);

            showTitle = bundle.getBoolean(isShowTitleKey, true);
            needHandleNviAgainMsg = bundle.getBoolean(needHandleNviAgainMsgKey,
                    false);
            needHandleImmersive = bundle.getBoolean(needHandleImmersiveKey, true);
            handleNviAgainInterval = bundle.getInt(handleNviAgainIntervalKey);
            cuptoms = bundle.getBoolean(isEnablePullKey, true);
            isLoad = bundle.getBoolean(isloadKey, true);
            url = bundle.getString(urlKey);
            accessNetState = bundle.getBoolean("access_net_state");
            if (!TextUtils.isEmpty(url)) {
                if (url.contains("&isShowTitle=0")) {
                    url.replace("&isShowTitle=0", "");
                    isShow = 0;
                }

                // A close request can come from the URL flag or from the "isClose" argument; it
                // makes operation 1 of CoverViewOperationListener finish the fragment instead of
                // pressing back.
                if (url.contains("&isClose=1")) {
                    isClose = true;
                }
                if (!isClose) {
                    isClose = bundle.getBoolean("isClose", false);
                }
            }

            rightStr = bundle.getString(rightStrKey);
            hideRightIcon = bundle.getBoolean(hideRightIconKey);
            postBody = bundle.getString(postDataKey);

            // On the bookshelf activity, a page that is the only fragment layer hides its home
            // icon.
            if (!hideRightIcon) {
                if (getActivity() instanceof ActivityBookShelf) {
                    if (getCoverFragmentManager().getFragmentCount() == 1) {
                        hideRightIcon = true;
                    }
                }
            }
        }
        // onSaveInstanceState always stores true for this key, so a restored fragment loads its
        // page even if the arguments turned loading off.
        if (null != savedInstanceState) {
            isLoad = savedInstanceState.getBoolean(isloadKey, isLoad);
        }

        // The JavaScript interface setting is decided here from the starting URL; processUrl
        // decides it again for each navigation.
        boolean needInterface = CustomWebView.needEnableJavascriptInterface(url);
        coverView = new OnlineCoverView(getActivity(), showTitle, isClose, needInterface);
        coverView.setLoadUrlProcesser(this);
        coverView.setCoverViewOperationListener(new CoverViewOperationListener());
        coverView.getWebView().getWebView().resetEmptySkip();
        coverView.setWebViewCacheMode(-1);
        coverView.setShouldShowProgressBar(true);
        progressWebView = coverView.getWebView();
        progressWebView.getWebView().setJavascriptInterfaceEnable(needInterface);
        progressWebView.setWebListener(webViewListener);
        progressWebView.setBackgroundColor(-1);
        progressWebView.setLoadUrlProcesser(this);
        progressWebView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                getProgressWebView().showProgressBar = true;
                BEvent.event("pulldown_refresh");
                // The page is refreshed from the web view's original URL rather than from url, so
                // redirects and in-page navigation are followed.
                String originUrl = webView.getOriginalUrl();
                if (!TextUtils.isEmpty(originUrl)) {
                    //强制停掉上一次加载
                    webView.stopLoading();
                    // The web view's own error page is reloaded as it is, rather than its data URL
                    // being loaded again.
                    if (originUrl.contains("data:text/html,chromewebdata")) {
                        webView.reload();
                    } else {
                        // The POST body is sent again on refresh, so a POST page is not turned
                        // into a GET.
                        if (!TextUtils.isEmpty(postBody)) {
                            webView.postUrl(originUrl, postBody.getBytes());
                        } else {
                            webView.loadUrl(originUrl);
                        }
                        // Pending page fetches are removed, and DOWNLOAD_STOP makes
                        // IntroHttpListener drop the results still coming in while it waits in the
                        // queue.
                        if (downloadHandler != null) {
                            downloadHandler.removeMessages(DOWNLOAD_ONE);
                            downloadHandler.sendEmptyMessage(DOWNLOAD_STOP);
                        }
                    }
                }
                // Analytics event for the pull; the name and key come from the current page title
                // and the "key" query parameter of url.
                EventMapData mapData = new EventMapData();
                mapData.biz_type = "";
                mapData.page_type = "freq";
                mapData.page_name = getPageTitleValue();
                mapData.page_key = getPageKey();
                //资源类型 下拉刷新
                mapData.cli_res_type = "pull";
                Util.clickEvent(mapData);
                if (businessProxy != null) {
                    businessProxy.onFragmentRefresh(WebFragment.this, originUrl);
                }

            }
        });
        if (!cuptoms) {
            progressWebView.disableRefresh();
        }

        // webView is non-null from this point on; applyJsSourceFromArguments and the loading code
        // below depend on that.
        webView = progressWebView.getWebView();
        webView.setIsKnowledgePage(isFromKnowledge);
        webView.setNeedShowProgress(false);
        webView.setFragment(this);
        applyJsSourceFromArguments();
        // Knowledge pages may mix secure and insecure content; this setting only exists from API
        // 21 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isFromKnowledge) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (showTitle) {
            toolbar = coverView.getToolbar();
            toolbar.setVisibility(showTitle ? View.VISIBLE : View.GONE);
            toolbar.setImmersive(getIsImmersive() && needHandleImmersive);
            // The cover layout is refreshed after 20 ms, once the toolbar settings above have been
            // applied.
            refreshCoverViewDelayed();
            coverView.setHomeIconVisiable(hideRightIcon ? View.GONE : View.VISIBLE);
            // A right-side text makes the toolbar show a menu item instead of the play trends
            // view.
            if (!TextUtils.isEmpty(rightStr)) {
                toolbar.inflateMenu(R.menu.menu_webfragment);
                toolbar.getMenu().findItem(R.id.menu_webfragment_top_id).setTitle(!TextUtils.isEmpty(rightStr) ? rightStr : getString(R.string.top_bookshelf));

                final String menuTitle = rightStr;
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Clicks are ignored while the helper reports a pause; returning true
                        // marks the click as handled.
                        if (((OnlineHelper) mHelper).mIsPause) {
                            return true;
                        }
                        // If the item's text is the feedback label, the feedback page opens as a
                        // new layer; otherwise, inside ActivityOnline, the activity finishes with
                        // result 4098.
                        if (TextUtils.equals(menuTitle, APP.getString(R.string.feedback_response))) {
                            BEvent.event("myFeedback");
                            openFragment(newInstanceWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));
                        } else {
                            if (getActivity() instanceof ActivityOnline) {
                                getActivity().setResult(4098);
                                getActivity().finish();
                            }
                        }

                        return false;
                    }
                });

            } else {
                // The trends view is registered here and removed in onDestroy whenever showTitle
                // is set.
                PlayTrendsView trendsView = coverView.getTrendsView();
                PlayEntryUtils.addView(trendsView);
            }

            // Toolbar keeps a single menu listener, so on knowledge pages this one replaces the
            // right-text listener above and any item click ends the activity.
            if (isFromKnowledge) {
                // 增加取消右上角按钮，适用于知识专题
                toolbar.inflateMenu(R.menu.menu_web_right_cancle);
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (getActivity() != null) {
                            getActivity().finish();
                            getActivity().setResult(Activity.RESULT_OK);
                        }
                        return false;
                    }
                });
            }
        } else if (getIsImmersive() && needHandleImmersive) {
            // Without a title bar on an immersive screen, the top padding grows by the status bar
            // height so the page starts below it.
            coverView.setPadding(coverView.getPaddingLeft(), coverView.getPaddingTop() + Util.getStatusBarHeight(), coverView.getPaddingRight(), coverView.getPaddingBottom());
        }
        // The title text is hidden while the toolbar itself stays; toolbar may be fetched here
        // even when showTitle was false.
        if (isShow == 0) {
            toolbar = coverView.getToolbar();
            if (toolbar != null) {
                toolbar.setImmersive(getIsImmersive());
                toolbar.setShowTitle(false);
            }
        }
        // The consent dialog takes priority over loading. Otherwise the page loads now unless
        // loading is off or deferred to onResume. loadDataOnVisible was already read in onAttach.
        if (accessNetState && SPHelperTemp.getInstance().getBoolean("access_net_dialog_show", true)) {
            showNetAccessDialog();
        } else if (isLoad && !loadDataOnVisible) {
            if (!TextUtils.isEmpty(postBody)) {
                loadPostUrl(url, postBody);
            } else {
                loadUrlIfNotEmpty(url);
            }
        }

        if (!TextUtils.isEmpty(url)) {
            // The starting URL is passed to PayManager so that a payment return URL can be handled
            // with this web view.
            PayManager.handleAlipayReturn(Uri.parse(url), webView);
        }

        addThemeView(coverView.getWebView());
        if (toolbar != null) {
            addThemeView(toolbar);
            toolbar.onThemeChanged(true);
        }
        if (businessProxy != null) {
            // The proxy gets the cover view and the raw arguments, which may be null.
            businessProxy.setWebViewContainer(coverView, bundle);
        }

        return coverView;
    }

    /**
     * 在activityResult时进行请求回调的处理
     */
    private void handleOperationResult(int resultCode, Intent data) {
        if (resultCode == 910027 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle == null) {
                return;
            }

            String actionName = bundle.getString("actionName");
            String strRefreshType = bundle.getString("Refresh");
            if ("op_finish".equals(actionName) && typeOneValue.equals(strRefreshType)) {
                if (getWebView() != null)
                    getWebView().reload();
            }

            if ("op_finish".equals(actionName) && typeTwoValue.equals(strRefreshType)) {
                String callback = bundle.getString("callback");
                if (getWebView() != null && !StringUtils.isNullString(callback)) {
                    getWebView().loadUrl("javascript:" + callback);
                }
            }
        }
    }

    /**
     * Passes the "WebSource" argument, which may be null, to the page's JavaScript action. Called
     * after webView is created and again on every resume.
     */
    private void applyJsSourceFromArguments() {
        if (webView == null || webView.getJavascriptAction() == null) { // ignore the call if the web view is not ready.
            return;
        }
        Bundle arg = getArguments();
        if (arg != null) {
            String wen_resource = arg.getString("WebSource");
            webView.getJavascriptAction().setFromSource(wen_resource);
        }
    }

    /**
     * Returns true while within handleNviAgainInterval of the last accepted time, and records a
     * new time only when outside it, so repeated taps do not extend the window. With a 500 ms
     * interval, taps at 1000, 1300 and 1600 ms give false, true and false; handleMessage acts only
     * on false.
     */
    private boolean shouldHandleNviAgain() {
        if (handleNviAgainInterval <= 0)
            return false;

        boolean inInterval = false;
        long thisTime = System.currentTimeMillis();
        long delta = thisTime - lastScrollToTopTime;
        if (delta > 0 && delta < handleNviAgainInterval) {
            inInterval = true;
        }
        if (!inInterval) {
            lastScrollToTopTime = System.currentTimeMillis();
        }
        return inInterval;
    }

    /**
     * @return 文本菜单
     */
    private TextMenu buildBookshelfMenu(final String title) {
        return new TextMenu.TextMenuBuilder()
                .text(TextUtils.isEmpty(title) ? getString(R.string.top_bookshelf) : title)
                .textColor(getResources().getColorStateList(R.color.bookshelf_icon_selector))
                .menuItemClick(new Menu.OnMenuItemListener() {

                    @Override
                    public void onMenuItemClick(View v) {
                        if (((OnlineHelper) mHelper).mIsPause) {
                            return;
                        }
                        if (!(getActivity() instanceof ActivityBookShelf)) {
                            if (TextUtils.equals(title, APP.getString(R.string.feedback_response))) {
                                BEvent.event("myFeedback");
                                openFragment(newInstanceWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));
                            } else {
                                if (getActivity() instanceof ActivityOnline) {
                                    getActivity().setResult(4098);
                                    getActivity().finish();
                                }
                            }
                        }
                    }
                }).build();
    }

    /**
     * Left button or back key closes the fragment. The right button loads url and stores false in
     * the preference, so the dialog is not shown again.
     */
    private void showNetAccessDialog() {

        AlertDialogController dialogController = new AlertDialogController();
        dialogController.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object msg) {
                if (which == AlertDialogController.EVENT_LEFT) {
                    finish();
                }
                if (which == AlertDialogController.EVENT_RIGHT) {
                    loadUrlIfNotEmpty(getUrl());
                    SPHelperTemp.getInstance().setBoolean("access_net_dialog_show", false);
                }
            }
        });
        dialogController.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                    return true;
                }
                return false;
            }
        });

        dialogController.showDialog(getActivity(),
                "\u67e5\u770b\u8be5\u5185\u5bb9\u9700\u8981\u8bbf\u95ee\u7f51\u7edc\uff0c\u60a8\u662f\u5426\u540c\u610f\uff1f",
                "\u58f0\u660e", "\u62d2\u7edd", "\u540c\u610f", false, false);
    }

    /**
     * Runs the cover layout refresh 20 ms later; getCoverView is checked because the fragment may
     * have lost its view by then.
     */
    private void refreshCoverViewDelayed() {
        coverView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getCoverView() != null) {
                    getCoverView().refreshLayout();
                }
            }
        }, 20);
    }

    @Override
    public void onDestroy() {
        // Exceptions from the base teardown are swallowed so that the web view is still released
        // below.
        try {
            super.onDestroy();
        } catch (Exception e) {
        }
        if (showTitle) {
            PlayTrendsView trendsView = coverView.getTrendsView();
            PlayEntryUtils.removeView(trendsView);
        }
        if (progressWebView != null) {
            progressWebView.stopLoadingAndRefresh();
        }
        try {
            // The web view is removed from its parent before destroy, and any failure here is only
            // logged, so thread shutdown and reporting still run.
            ViewParent vp = webView.getParent();
            if (vp != null) {
                ((ViewGroup) vp).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
        if (downloadThread != null) {
            downloadThread.quit();
        }
        reportStayTime();
        if (businessProxy != null) {
            businessProxy.onFragmentDestroy(this);
        }
    }

    @Override
    public boolean canRecyle() {
        return false;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        handleOperationResult(resultCode, data);
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written as true in every case, so after recreation onCreateView loads the page even when
        // the isload argument was false.
        outState.putBoolean(isloadKey, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        boolean needRefresh = false;
        // Deferred mode: the page is reloaded if needed, and the first load happens here if
        // onCreateView did not make it.
        if (loadDataOnVisible) {
            reloadIfNeeded();
            if (!urlLoaded) {
                loadUrlIfNotEmpty(url);
            }
        }
        if (webView != null) {
            applyJsSourceFromArguments();
            String origin = webView.getOriginalUrl();
            // A loaded page whose original URL needs fresh session data is loaded again with the
            // session attached. The old URL is dropped from the helper's memory when the refined
            // URL differs, and the history is set to clear.
            if (!TextUtils.isEmpty(origin) && !TextUtils.equals("about:blank",webView.getTitle()) &&
                    SessionUrlHelper.needsSessionUpdate(origin)) {
                String refined = SessionUrlHelper.attachSession(origin);
                if (!TextUtils.equals(refined, origin)) {
                    // means the url has been updated.
                    SessionUrlHelper.forgetUrl(origin);
                }
                if (!TextUtils.isEmpty(refined)) {
                    needRefresh = true;
                    url = refined;
                    currentUrl = refined;
                    webView.enableChlearHistory();
                    webView.loadUrlNoFroce(refined);
                }
            }
            // The page's onResume() JavaScript is skipped when the page was just reloaded above,
            // and also when calls come closer together than the web view's interval; it is posted
            // to the application handler.
            if (!needRefresh && webView.isRegistOnResume() && !isQuickJsResume(webView.getCallJSResumeInterval())) {
                Handler handler = IreaderApplication.getInstance().getHandler();
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl("javascript:onResume()");
                        }
                    });
                }
            }
        }
        // A navigation URL left in the global field is loaded once and cleared, unless this is a
        // local chapter-tail page.
        if (!TextUtils.isEmpty(URL.URL_NAVI_BOOKBROWSER_2_ONLINE)) {
            if (!localChapterTail) {
                loadUrlIfNotEmpty(URL.URL_NAVI_BOOKBROWSER_2_ONLINE);
                URL.URL_NAVI_BOOKBROWSER_2_ONLINE = "";
            }
        }
        int channelType = AutoOrderManager.getInstance().getCurrentChannelType();
        // saveIfDirty is skipped for channel types 9, 10 and 11.
        if (channelType != 11 && channelType != 9 && channelType != 10) {

            AutoOrderManager.getInstance().saveIfDirty();
        }
        // The current web view is handed to the download receiver and to PayManager on every
        // resume.
        DownloadReceiver.getInstance().setWebView(webView);
        PayManager.signPending(webView);
        if (businessProxy != null) {
            businessProxy.onFragmentResume(this);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;

        if (businessProxy != null) {
            businessProxy.onFragmentPause(this);
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle bundle = getArguments();
        if (null != bundle) {
            // Read here, before onCreateView, so that its load decision sees the deferred-load
            // setting.
            loadDataOnVisible = bundle.getBoolean(loadDataOnVisibleKey, false);
        }

    }

    @Override
    public boolean onBackPress() {
        // When the web view listens for back on exactly the current URL and has a function name,
        // that function is called and the press is consumed.
        if (webView.isNeedListenGoBack() && !StringUtils.isNullString(webView.getListenUrl()) && webView.getListenUrl().equals(webView.getUrl())
                && !StringUtils.isNullString(webView.getJsFuncNameWhenListen())) {
            webView.loadUrl("javascript:" + webView.getJsFuncNameWhenListen() + "()");
            return true;
        } else {
            // Otherwise any stored "backFun" script runs, and back still goes on to the helper and
            // then the web history.
            String back = SPHelper.getInstance()
                    .getString("backFun", "");
            if (!StringUtils.isNullString(back)) {
                webView.loadUrl("javascript:" + back);
            }
        }

        // The helper is asked first; web history is used only when the web view allows going back
        // and the progress view handles it.
        return ((OnlineHelper) mHelper).onBackPress() || (webView.isCanGoBack() && progressWebView.handleBackPress());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception from this dispatch is swallowed. Each request code branch returns on its
        // own, and only 8451 reaches the order and login-link handling at the end.
        try {
            if (data != null && data.getExtras() != null) {
                String action = data.getAction();
                // A payment action sends message 614 for the success action and 615 for any other
                // action in that family, with payState and payExtra as arguments.
                if (!StringUtils.isBlank(action) && action.indexOf("com.alipay.android.app.pay") > -1) {
                    APP.sendMessage(action.equals("com.alipay.android.app.pay.ACTION_PAY_SUCCESS") ? 614 : 615,
                            payState, payExtra);
                } else {
                    String payResult;
                    if (!TextUtils.isEmpty((payResult = data.getExtras().getString("pay_result")))) {
                        payState = 2;
                        payResult.equalsIgnoreCase("success");
                    }
                }
            }
            handleOperationResult(resultCode, data);
            // Camera result (186): with slice upload on, the photo goes to the edit screen (187);
            // otherwise it is compressed and uploaded directly.
            if (requestCode == 186) {
                if (resultCode == Activity.RESULT_OK) {
                    if (UploadIconUtil.isSliceUpload) {
                        Intent intent = new Intent(APP.getCurrActivity(),
                                ActivityUploadIconEdit.class);
                        intent.putExtra("Album",
                                UploadIconUtil.getCameraUri());
                        startActivityForResult(
                                intent,
                                187);
                    } else {
                        String path = UploadIconUtil
                                .getCompressedIconPath(UploadIconUtil
                                        .getCameraUri().toString());
                        UploadIconUtil.uploadIcon(
                                (ActivityBase) this.getActivity(), path,
                                true);
                    }
                }
                return;
            }
            // Edit screen result (187): OK passes "upload_state" to the page callback. Result 156
            // asks for camera permission and then opens the camera again as 186.
            if (requestCode == 187) {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        callUploadCallback(data.getExtras().getString(
                                "upload_state"));
                    } catch (Throwable e) {
                        LOG.E("log", e.getMessage());
                    }
                } else if (resultCode == 156) {
                    PermissionUtils.requestCameraPermissionTip(new Runnable() {
                        @Override
                        public void run() {
                            startActivityForResult(
                                    UploadIconUtil.createCameraIntent(),
                                    186);
                        }
                    });
                }
                return;
            }
            // Login result: a pending shop open takes priority over the returned "data" JSON,
            // which handleNavJson receives 300 ms later. A failed login clears loginPending.
            if (requestCode == PluginRely.CODE_LOGIN_ACTIVITY) {
                Bundle bundle = data == null ? null : data.getExtras();
                if (resultCode == Activity.RESULT_OK) {
                    if (loginPending) {
                        loginPending = false;
                        if (Account.getInstance().isLogin() && getFragmentManager() != null) {
                            openFragment(newInstanceWithUrl(URL.URL_ONLINE_SHOP_ENTRANCE
                                    + Account.getInstance().getUserName()));
                        }
                        return;
                    }
                    final String dataStr = bundle == null ? "" : bundle.getString("data");
                    if (null != bundle) {
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleNavJson(dataStr);
                            }
                        }, 300);
                    }
                    return;
                }
                loginPending = false;
                return;
            }
            // 8457 calls the returned "callback" as a JavaScript function with no arguments.
            if (requestCode == 8457) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    String openCallback = bundle.getString("callback");

                    if (webView != null && !StringUtils.isNullString(openCallback)) {
                        webView.loadUrl("javascript:" + openCallback + "()");
                    }
                }
                return;
            }
            if (requestCode == 8454) {
                // 8454 passes the fee id to the page, with -1 when the extra is missing.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    int feeId = data.getIntExtra("INTENT_KEY_EMOT_FEE_ID", -1);
                    webView.loadUrl("javascript:emojiOrderFinishToWeb(" + feeId + ")");
                }
                return;
            }
            if (requestCode == 36864) {
                if (webView != null) {
                    webView.reload();
                }
                return;
            }

            if (requestCode != 8451) {
                return;
            }

            // Request 8451 without data or OK: result 2 restarts the current chapter's download
            // task, result 0 closes the layer if it was left blank.
            if (data == null || resultCode != Activity.RESULT_OK) {
                if (resultCode == 2) {
                    ChapterDownloader chapter = AutoOrderManager.getInstance().getCurrentSession();
                    DownloadRestoreManager.getInstance().startTask(chapter.getChapterPath());

                } else if (resultCode == 0) {

                    exitIfBlankPage();
                }
                return;
            }

            try {
                WeixinLinkHandler.setLoginPending(false);
                // The returned "data" URL carries the real target in its "url" parameter, which
                // gets the URL parameters added and a session attached.
                String targetUrl = data.getStringExtra("data");
                Uri uri = Uri.parse(targetUrl);
                String url = uri.getQueryParameter("url");
                if (!StringUtils.isNullString(url)) {
                    url = SessionUrlHelper.attachSession(URL.appendURLParamNoSign(url));
                    String ref = uri.getQueryParameter("ref");
                    // With ref=order: inside ActivityFee the fee screen is closed with OK and a
                    // login pending mark set; elsewhere the current chapter download restarts with
                    // the new URL, or the page loads the link when no session exists.
                    if (!StringUtils.isNullString(ref) && TextUtils.equals(ref, "order")) {
                        if (getActivity() instanceof ActivityFee) {
                            Intent intent = new Intent();
                            intent.putExtra("from_login", true);
                            getActivity().setResult(Activity.RESULT_OK, null);
                            WeixinLinkHandler.setLoginPending(true);
                            exitIfBlankPage();
                        } else {
                            ChapterDownloader chapter = AutoOrderManager.getInstance()
                                    .getCurrentSession();
                            if (chapter != null) {
                                chapter.startDownload(url, chapter.getChapterPath(),
                                        chapter.getTaskType());
                            } else {
                                if (!webView.shouldOverrideUrlLoading(webView, url)) {
                                    webView.loadUrl(targetUrl);
                                }
                            }
                        }
                    } else if (!webView.shouldOverrideUrlLoading(webView, url)) {
                        webView.loadUrl(targetUrl);
                    }

                }
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        } catch (Exception e) {
        }
    }

    /**
     * A page counts as blank when its title is empty, "about:blank", or equal to the original URL
     * after its first "//", which is what the web view shows before a page sets its own title.
     * Such a layer is backed out 300 ms later, and closed without animation if back is not
     * consumed.
     */
    public void exitIfBlankPage() {
        if (webView != null) {
            String title = webView.getTitle();
            if (StringUtils.isNullString(title) || TextUtils.equals("about:blank", title)
                    || (webView.getOriginalUrl().indexOf("//") > 0 && title.equals(
                    webView.getOriginalUrl().substring(webView.getOriginalUrl().indexOf("//") + 2)))) {
                WeixinLinkHandler.setLoginPending(false);
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!onBackPress()) {
                            finishWithoutAnimation();
                        }
                    }
                }, 300);
            }
        }
    }

    @Override
    public String getKey() {
        // Each fragment is keyed by its starting URL.
        return url;
    }

    @Override
    public boolean hasWebView() {
        return true;
    }

    /**
     * Reloads only when the web view has a parent holding more than two children; a detached web
     * view is left alone.
     */
    public void reloadIfNeeded() {
        ViewGroup container = (ViewGroup) webView.getParent();
        if (container != null && container.getChildCount() > 2) {
            webView.reload();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The helper is told about configuration changes only in multi-window mode.
        if (APP.isInMultiWindowMode) {
            ((OnlineHelper) mHelper).onConfigurationChanged(newConfig);
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 910030:
                // Message 910030: when enabled and not repeated within the interval, a scrolled
                // page scrolls to the top, and a page already at the top is reloaded from url. A
                // throttled message falls through to the base class.
                if (needHandleNviAgainMsg && !shouldHandleNviAgain()) {
                    if (webView.getScrollY() != 0) {
                        webView.smoothScrollToTop();
                    } else {
                        loadUrlIfNotEmpty(url);
                    }
                    return true;
                }
                break;
            case 8100:
                // Message 8100: upload finished. The success toast is shown only when the page has
                // no callback of its own, and a null icon id is sent as an empty string.
                APP.hideProgressDialog();
                if (TextUtils.isEmpty(UploadIconUtil.uploadCallback)) {
                    APP.showToast(APP.getString(R.string.upload_icon_msg_succ));
                }
                String iconId = (String) msg.obj;
                if (null == iconId) {
                    iconId = "";
                }
                callUploadCallback(iconId);
                return true;

            case PluginRely.MSG_ADD_BOOKSHELF_SUCCESS:
                int bookId = msg.arg1;
                // The callback gets result 0 when the book is already on the shelf and 1
                // otherwise, as JSON inside single quotes. Book ids of 0 or less are ignored.
                if (bookId > 0) {
                    int left = 1;
                    if (PluginRely.isExistInBookshelf(bookId)) {
                        left = 0;
                    }
                    AddShelfCallBackBean addShelfCallBackBean = new AddShelfCallBackBean();
                    addShelfCallBackBean.setBookId(bookId);
                    addShelfCallBackBean.setResult(left);
                    String json = JSON.toJSONString(addShelfCallBackBean);
                    loadUrlInWebView("javascript:addBookshelfCallback" + "('" + json
                            + "')");
                }

                break;

        }
        return super.handleMessage(msg);
    }

    public CustomWebView getWebView() {
        return webView;
    }

    @Override
    public boolean processUrl(ProgressWebView progressWebView, String url) {
        boolean showTitle = true;

        // showTitle is false only when the current page looks blank by the same test as
        // exitIfBlankPage; it decides whether the routed native screen shows a title.
        if (webView == null ||
                (!StringUtils.isNullString(webView.getTitle())
                        && !TextUtils.equals("about:blank", webView.getTitle()) && !(webView
                        .getOriginalUrl().indexOf("//") > 0 && webView.getTitle()
                        .equals(webView.getOriginalUrl().substring(webView.getOriginalUrl().indexOf("//") + 2))))) {
            showTitle = true;
        } else {
            showTitle = false;
        }
        Bundle bundle = null;
        boolean newActivity = false;

        try {
            // A jumptype of "tingdetail" asks the router to use a new activity; parse failures are
            // only logged.
            if (!StringUtils.isNullString(url) && "tingdetail".equals(Uri.parse(url).getQueryParameter("jumptype"))) {
                bundle = new Bundle();
                bundle.putBoolean("newActivity", true);
                newActivity = true;
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }

        // Native read-detail links and router-handled links are consumed here, and a blank layer
        // left behind is closed.
        if (Util.isGoToReadDetail(url, APP.getCurrActivity(), Util.getMoreJson(pageTitle))) {
            exitIfBlankPage();
            return true;
        }

        if (PageRouter.dispatchWebUrl(showTitle, getActivity(), url, bundle, newActivity)) {
            exitIfBlankPage();
            return true;
        }

        CustomWebView mWebView = progressWebView.getWebView();

        if (progressWebView != null && mWebView != null) {
            try {
                // The JavaScript interface is switched per navigation, according to the target
                // URL, and only when it changes. A failure is reported as a custom crash.
                boolean needInterface = CustomWebView.needEnableJavascriptInterface(url);
                if (mWebView.ismEnableJavascriptInterface() != needInterface) {
                    mWebView.setJavascriptInterfaceEnable(needInterface);
                }

            } catch (Exception e) {

                CrashHandler.throwCustomCrash(e);
            }

            // clearhistory=1 hides the back icon and marks the history to be cleared.
            boolean clearHistory = url.contains("clearhistory=1");
            mWebView.needHideBackIcon(clearHistory);
            if (clearHistory) {
                mWebView.enableChlearHistory();
            }
            WebView.HitTestResult result = null;
            try {
                result = mWebView.getHitTestResult();
            } catch (Throwable e) {
            }
            if (result != null) {
                int type = result.getType();
                // Only taps on links, images and unknown targets are handled further; other
                // navigations go to the web view unchanged.
                if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE
                        || type == WebView.HitTestResult.UNKNOWN_TYPE
                        || type == WebView.HitTestResult.IMAGE_TYPE
                        || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    String href = url;
                    // An empty URL falls back to the hit test's extra, the tapped link or image
                    // source.
                    if (TextUtils.isEmpty(href)) {
                        href = mWebView.getHitTestResult().getExtra();
                    }
                    if (!TextUtils.isEmpty(href)) {
                        // While the web view is in its empty-load state, navigation goes ahead
                        // with no further handling.
                        if (mWebView.isEmptyLoad()) {
                            return false;
                        }
                        boolean isCanGoBackBookshelf = false;
                        // tab=gobacktopretab turns off web back navigation; tab=gobackbookshelf
                        // clears the history and loads in place.
                        if (href.contains("tab=gobacktopretab")){
                            mWebView.setIsCanGoBack(false);
                        }

                        if (href.contains("tab=gobackbookshelf")){
                            isCanGoBackBookshelf = true;
                        }

                        // A link to the page already shown is loaded again and consumed.
                        // launch=inpage loads in place, and launch=newpage opens a new WebFragment
                        // layer.
                        if (href.equals(mWebView.getUrl())) {
                            mWebView.loadUrl(url);// 再刷新一边
                            return true;
                        } else if (href.contains("launch=inpage") || isCanGoBackBookshelf) {
                            if (isCanGoBackBookshelf) {
                                mWebView.clearHistory();
                            }
                            mWebView.resetEmptySkip();
                            return false;
                        } else if (href.contains("launch=newpage")) {
                            // 当前页面加一个碎片页
                            openFragment(WebFragment.newInstanceWithUrl(href));
                            return true;
                        }
                        // Otherwise the web view's mode decides. Load-in-current-page lets it
                        // load. Load-in-new-page opens a layer only when the manager allows more
                        // layers; if not, it resets the skip state and loads in place.
                        if (mWebView.isLoadUrlInCurrentPage()) {
                            mWebView.resetEmptySkip();
                            return false;
                        } else if (mWebView.isLoadUrlInNewPage() && getCoverFragmentManager().isEnableAddLayer()) {
                            openFragment(WebFragment.newInstanceWithUrl(href));
                            return true;
                        }
                        mWebView.resetEmptySkip();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Expects ActionType, Url and NavIndex. "goUrl" with NavIndex "-1" opens the page through
     * OnlineNavigator in the current activity, and other indexes load it in this container. Any
     * other action reloads the current page with session data if it needs that. A non-numeric
     * index throws, and the exception is only printed.
     */
    private void handleNavJson(String navJson) {
        if (navJson != null) {
            try {
                JSONObject curObj = new JSONObject(navJson);
                String actionType = curObj.optString("ActionType", "");
                String url = curObj.optString("Url", "");
                String index = curObj.optString("NavIndex", "0");
                if (actionType.equalsIgnoreCase("goUrl") && !TextUtils.isEmpty(url)) {
                    if (index.equalsIgnoreCase("-1")) {
                        Activity activity = APP.getCurrActivity();
                        if (activity != null) {
                            OnlineNavigator.openWebPageWithDownload(activity, url,
                                    false);
                        }
                    } else {
                        /** 在h5容器内跳转 **/
                        loadNavPage(url, Integer.parseInt(index));
                    }
                } else {
                    String originUrl = "";
                    if (null != webView) {
                        originUrl = webView.getOriginalUrl();
                    }
                    if (!TextUtils.isEmpty(originUrl)) {
                        if (SessionUrlHelper.needsSessionUpdate(originUrl)) {
                            String refined = SessionUrlHelper.attachSession(originUrl);
                            SessionUrlHelper.forgetUrl(originUrl);
                            if (!TextUtils.isEmpty(refined)) {
                                webView.enableChlearHistory();
                                webView.loadUrl(refined);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public String getUrl() {
        return url;
    }

    /**
     * index is accepted but not used by the load, which goes through loadPage and so keeps the
     * POST body and the pending history clear.
     */
    public void loadNavPage(String url, int index) {
        this.showNavigationIcon();
        loadPage(url);
    }

    private void showNavigationIcon() {
        // Only applies with a title bar and when the cover view is not currently shown.
        if (showTitle && getCoverFragmentManager() != null && !getCoverFragmentManager().isCoverViewShow()) { // when showTitle is true, webView has a toolbar at the top
            if (getToolbar().getNavigationIcon() != null) {
                getToolbar().getNavigationIcon().setVisible(true, true);
            }
        }
    }

    public ZYToolbar getToolbar() {
        return toolbar;
    }
    /**
     * After the new layer is started, this layer closes if its page is blank, so a blank page
     * opened just to route a link does not stay behind it.
     */
    public void openFragment(BaseFragment fragment) {
        getCoverFragmentManager().startFragment(fragment);
        exitIfBlankPage();
    }

    @Override
    public void onNavIconsVisibilityChange(AbsDownloadWebView webview, final int refreshType,
                                           final int visibility) {
        // Only events from this fragment's own web view are handled.
        if (webview != this.webView) {
            return;
        }

        coverView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // refreshType is a bit mask: bit 1 sets the back icon and bit 2 the home icon, so
                // 3 updates both with the same visibility.
                if ((refreshType & 1) != 0) {
                    getCoverView().setBackIconVisiable(visibility);
                }

                if ((refreshType & 2) != 0) {
                    getCoverView().setHomeIconVisiable(visibility);
                }
            }
        }, 20);

    }

    @Override
    public void showFeedbackMenu() {
        coverView.setHomeIconVisiable(View.GONE);
        coverView.resetTitleBar();
        // The menu is inflated only when it has no visible items, so calling this again does not
        // add a second feedback item.
        if (coverView.getToolbar().getMenu() != null && !coverView.getToolbar().getMenu().hasVisibleItems()) {
            coverView.getToolbar().inflateMenu(R.menu.menu_webfragment);
            toolbar.getMenu().findItem(R.id.menu_webfragment_top_id)
                    .setTitle(APP.getString(R.string.feedback_response));
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (((OnlineHelper) mHelper).mIsPause) {
                        return true;
                    }
                    BEvent.event("myFeedback");
                    openFragment(newInstanceWithUrl(URL.appendURLParam(URL.URL_MY_FEEDBACK)));
                    return true;
                }
            });
            coverView.getToolbar().onThemeChanged(true);
        }
    }

    public OnlineCoverView getCoverView() {
        return coverView;
    }

    public void callUploadCallback(String url) {
        // The value is wrapped as a call argument, so "42" becomes "('42')". After 2 s this runs
        // the page's upload callback with it, or reloads currentUrl when no callback name is set.
        UploadIconUtil.pendingTitle = "('" + url + "')";
        ((ActivityBase) getActivity()).getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(UploadIconUtil.uploadCallback)) {
                    loadUrlInWebView("javascript:"
                            + UploadIconUtil.uploadCallback
                            + UploadIconUtil.pendingTitle);
                } else {
                    loadUrlInWebView(currentUrl);
                }
            }
        }, 2000);
    }

    private void loadUrlInWebView(String url) {
        // currentUrl is set even for javascript: URLs passed here, which callUploadCallback may
        // later reload.
        currentUrl = url;
        if (webView != null) {
            webView.loadUrl(url);
        }

    }

    /**
     * Always sends a GET and updates url, but leaves currentUrl, the history clear flag and the
     * skip state unchanged.
     */
    public void loadNewUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
            webView.loadUrl(url);
        }
    }

    /**
     * Empty URLs are ignored and leave urlLoaded false; otherwise the load goes through loadPage,
     * so a set postBody still makes it a POST.
     */
    public void loadUrlIfNotEmpty(String url) {
        if (!TextUtils.isEmpty(url)) {
            this.showNavigationIcon();
            loadPage(url);
            urlLoaded = true;
        }
    }

    /**
     * Requires webView to exist. Sets the history to clear once the new page starts or finishes
     * loading.
     */
    public void loadPage(String url) {
        currentUrl = url;
        clearHistoryPending = true;
        webView.resetEmptySkip();
        if (!TextUtils.isEmpty(postBody)) {
            webView.postUrl(url, postBody.getBytes());
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * 快速连续的调用JS接口不是用户的主要交互行为，进行忽略
     */
    private boolean isQuickJsResume(long interval) {
        LOG.D("webview","inQuickJSResume  duration = " + interval);

        if (interval <= 0) {
            return false;
        }
        boolean inInterval = false;
        long thisTime = System.currentTimeMillis();
        long delta = thisTime - lastQuickResumeTime;
        if (delta > 0 && delta < interval) {
            inInterval = true;
        }
        if (!inInterval) {
            lastQuickResumeTime = System.currentTimeMillis();
        }
        LOG.D("webview","inQuickJSResume = " + inInterval);
        return inInterval;
    }

    /**
     * An empty body falls back to loadUrlIfNotEmpty. Otherwise it prepares the web view the same
     * way as loadPage, but posts the given body instead of postBody.
     */
    public void loadPostUrl(String url, String postData) {
        if (TextUtils.isEmpty(postData)) {
            loadUrlIfNotEmpty(url);
        } else {
            if (!TextUtils.isEmpty(url)) {
                this.showNavigationIcon();
                currentUrl = url;
                this.clearHistoryPending = true;
                webView.resetEmptySkip();
                webView.postUrl(url, postData.getBytes());
                urlLoaded = true;
            }
        }
    }

    public NestedScrollWebView getNestedWebView() {
        // Fetched from the cover view on first use and cached afterwards.
        if (nestedWebView == null) {
            nestedWebView = coverView.getCoverWebView();
        }
        return nestedWebView;
    }


    public ProgressWebView getProgressWebView() {
        return progressWebView;
    }

    public boolean isWebViewReady() {
        return progressWebView != null && progressWebView.isPageFinished();
    }

    public SwipeRefreshLayout getRefreshLayout() {
        return progressWebView != null ? progressWebView.asSwipeRefreshLayout() : null;
    }

    @Override
    public void setJsFlag(boolean jsFlag) {
        this.jsFlag = jsFlag;
    }

    public boolean isJsFlag() {
        return jsFlag;
    }

    /**
     * 设置顶部通栏阴影显示
     *
     */
    public void setTitleShadowVisible(boolean b) {
        coverView.setTitleShadowVisible(b);
    }

    /**
     * 获取页面抬头
     */
    public String getPageTitleValue() {
        return pageTitle;
    }

    /**
     * app端key
     * */
    public String getPageKey() {
        // Returns the "key" query parameter of url: null when missing or unparsable, and "" when
        // url is empty.
        if (!TextUtils.isEmpty(url)) {
            String pageKey = null;
            try {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    pageKey = uri.getQueryParameter("key");
                }
            } catch (Throwable e) {
            }
            return pageKey;
        }

        return "";
    }

    @Override
    public void onUploadRequested(String uploadUrl, int position) {
        // Passes the upload request to the fragment's handler as message 910028, with its URL and
        // position in the bundle.
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("uploadUrl", uploadUrl);
        bundle.putInt("position", position);
        message.what = 910028;
        message.setData(bundle);
        getHandler().sendMessage(message);
    }

    /**
     * Each call starts a new HandlerThread (priority 10) and queues one DOWNLOAD_ONE message for
     * each comma-separated URL. "a,b,c" gives three messages with isEnd "0", "0", "1", and that
     * marker becomes the listener's third script argument.
     */
    public void downloadHtmlPages(String url) {
        if (!TextUtils.isEmpty(url)) {
            String[] split = url.split(",");
            downloadThread = new HandlerThread("downloadHtml", 10);
            downloadThread.start();
            downloadHandler = new Handler(downloadThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // DOWNLOAD_STOP carries no page: it only marks the results still coming as stale.
                    if (msg.what != DOWNLOAD_ONE) {
                        return;
                    }
                    Bundle bundle = msg.getData();
                    HttpChannel channel = new HttpChannel();
                    String isEnd = bundle.getString("isEnd");
                    String url = bundle.getString("url");
                    channel.setHttpEventCallback(new IntroHttpListener(WebFragment.this, isEnd));
                    channel.get(url);
                }
            };
            for (int index = 0; index < split.length; index++) {
                Message msg = Message.obtain();
                msg.what = DOWNLOAD_ONE;
                Bundle bundle = new Bundle();
                bundle.putString("url", split[index]);
                bundle.putString("isEnd", index == split.length - 1 ? "1" : "0");
                msg.setData(bundle);
                downloadHandler.sendMessage(msg);
            }
        }
    }

    public static final String localChapterTailKey = "localChapterTail";
    public static final String isLoadOnResumeKey = "isloadOnResume";
    public static final String isNeedStartBookshelfKey = "isNeedStartBookshelf";
    public static final String hideRightIconKey = "hideRightIcon";

    private static String toJsStringLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Holds the fragment weakly, so a pending request does not keep it alive. Results are posted
     * to the main looper before the web view is touched.
     */
    public static class IntroHttpListener implements HttpEventCallback {
        public final Handler mainHandler = new Handler(Looper.getMainLooper());
        public WeakReference<WebFragment> fragmentRef;
        public String introId;

        public IntroHttpListener(WebFragment fragment, String introId) {
            fragmentRef = new WeakReference<>(fragment);
            this.introId = introId;
        }

        @Override
        public void onHttpEvent(HttpRequest httpRequest, int event, final Object obj) {
            // Results are dropped when the fragment is gone, has no download handler, or has
            // DOWNLOAD_STOP queued, which covers fetches started before a pull-to-refresh.
            if (fragmentRef != null && fragmentRef.get() != null && fragmentRef.get().downloadHandler != null
                    && !fragmentRef.get().downloadHandler.hasMessages(DOWNLOAD_STOP)) {
                switch (event) {
                    // An error reports an empty body with status '0'. A finished string sends the
                    // escaped body with status '1', along with the end marker.
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fragmentRef != null && fragmentRef.get() != null) {
                                    if (fragmentRef.get().getWebView() != null) {
                                        fragmentRef.get().getWebView().loadUrl("javascript:setIntroCurrent('','0','" + introId + "')");
                                    }
                                }
                            }
                        });
                        break;

                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (fragmentRef != null && fragmentRef.get() != null) {
                                    if (fragmentRef.get().getWebView() != null) {
                                        fragmentRef.get().getWebView().loadUrl("javascript:setIntroCurrent(" + toJsStringLiteral(String.valueOf(obj)) + ",'1','" + introId + "')");
                                    }
                                }
                            }
                        });
                        break;

                }
            }

        }
    }

    public class CoverViewOperationListener implements OnlineCoverView.CoverViewOperationListener {

        public CoverViewOperationListener() {

        }

        @Override
        public void onCoverViewOperation(OnlineCoverView coverview, final int operation, Object data) {
            // Operation 1 finishes the fragment when isClose is set and otherwise presses back.
            // Operation 2 clears the upper layers on the bookshelf activity and otherwise finishes
            // the activity. Operation 4 opens the shopping cart.
            switch (operation) {
                case 1:
                    if (isClose) {
                        finish();
                    } else {
                        getActivity().onBackPressed();
                    }

                    break;
                case 2:
                    if (getActivity() instanceof ActivityBookShelf) {
                        getCoverFragmentManager().clearTop();
                    } else {
                        getActivity().finish();
                    }
                    break;
                case 4:
                    openShoppingCart();
                    break;
            }
        }
    }

    public void openShoppingCart() {
        ArrayMap<String, String> map = new ArrayMap<>();
        // Logs the cart event before the checks, so it is recorded even when offline or logged
        // out.
        map.put("pos", "online#" + 0);
        BEvent.event("shopping_cart", map);

        String user = Account.getInstance().getUserName();
        // Offline shows a toast. A logged-in user with a name gets the shop page as a new layer,
        // and anyone else is sent to login.
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            APP.showToast(R.string.online_net_error_tip);
        } else {
            if (!TextUtils.isEmpty(user) && Account.getInstance().isLogin()) {
                String sUrl = URL.URL_ONLINE_SHOP_ENTRANCE + user;
                openFragment(newInstanceWithUrl(sUrl));
            } else {
                openLogin();
            }
        }
    }

    public void openLogin() {
        // Set before the login activity starts; onActivityResult clears it and opens the shop
        // after a successful login.
        loginPending = true;
        LauncherByType byType = LauncherByType.OnlineShop;
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", byType);
        startActivityForResult(intent, PluginRely.CODE_LOGIN_ACTIVITY);

        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    @Override
    public int[] getLocation() {
        // Knowledge offsets replace the base location only when both are positive.
        if (knowledgeOffsetX > 0 && knowledgeOffsetY > 0) {
            return new int[] { knowledgeOffsetX, knowledgeOffsetY };
        }
        return super.getLocation();
    }
}
