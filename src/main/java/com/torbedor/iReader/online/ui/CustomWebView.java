package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

/**
 * The web view of the program's online pages. It tells its listener of the page's events (see
 * OnWebViewEventListener), lets its interceptor take links, offers the program's script
 * interface ("TorbeDorJS") to the program's own sites, and keeps what the page asked for through
 * that interface: to be called on resume or before going back, to be closed instead of going
 * back, where its links open.
 */
public class CustomWebView extends AbsDownloadWebView {

    public static final String JS_INTERFACE_NAME = "TorbeDorJS";

    /**
     * Takes a link before the web view loads it; true when it was handled.
     */
    public interface UrlLoadingInterceptor {
        boolean shouldOverrideUrlLoading(CustomWebView view, String url);
    }

    private UrlLoadingInterceptor mInterceptor;
    private OnWebViewEventListener mEventListener;
    private JavascriptAction mJavascriptAction;
    private boolean mEnableJavascriptInterface;
    private JavascriptAction.JsActionListener mFragment;

    private boolean mClearHistoryOnFinish;
    private boolean mEmptyLoad = true;
    private boolean mCanGoBack = true;
    private boolean mHideBackIcon;
    private boolean mRemoveCurrPage;
    private boolean mLoadUrlInCurrentPage;
    private boolean mLoadUrlInNewPage;
    private boolean mKnowledgePage;
    private boolean mNeedShowProgress = true;

    private boolean mRegistOnResume;
    private long mCallJSResumeInterval;
    private boolean mNeedListenGoBack;
    private String mListenUrl;
    private String mJsFuncNameWhenListen;

    public CustomWebView(Context context) {
        super(context);
        initSettings();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSavePassword(false);
        removeJavascriptInterface("searchBoxJavaBridge_");
        removeJavascriptInterface("accessibility");
        removeJavascriptInterface("accessibilityTraversal");
        mJavascriptAction = new JavascriptAction(this);
    }

    /**
     * Only the program's own sites get the script interface.
     */
    public static boolean needEnableJavascriptInterface(String url) {
        return URL.isIreaderHost(url);
    }

    /**
     * Starts telling listener of the page's events.
     */
    public void init(OnWebViewEventListener listener) {
        mEventListener = listener;
        setWebViewClient(new WebViewClient() {
            private boolean mPageError;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return CustomWebView.this.shouldOverrideUrlLoading(CustomWebView.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mPageError = false;
                if (mNeedShowProgress) {
                    sendEvent(OnWebViewEventListener.EVENT_PAGE_STARTED, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mEmptyLoad = false;
                if (mClearHistoryOnFinish) {
                    mClearHistoryOnFinish = false;
                    clearHistory();
                }
                sendEvent(OnWebViewEventListener.EVENT_PAGE_FINISHED, url);
                if (!mPageError) {
                    sendEvent(OnWebViewEventListener.EVENT_LOADED, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mPageError = true;
                sendEvent(OnWebViewEventListener.EVENT_ERROR, description);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (request != null && request.isForMainFrame()) {
                    mPageError = true;
                    sendEvent(OnWebViewEventListener.EVENT_ERROR, error == null ? null : error.getDescription());
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                sendEvent(OnWebViewEventListener.EVENT_PROGRESS, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                sendEvent(OnWebViewEventListener.EVENT_TITLE, title);
            }
        });
    }

    private void sendEvent(int type, Object data) {
        if (mEventListener != null) {
            mEventListener.onWebViewEvent(this, type, data);
        }
    }

    /**
     * Forgets the listener of the views holding this page (they scroll and refresh with it), when
     * the channel that holds them is torn down.
     */
    public void clearScrollContainersListener() {
        mEventListener = null;
    }

    public void setLoadUrlProcesser(UrlLoadingInterceptor interceptor) {
        mInterceptor = interceptor;
    }

    /**
     * Whether a link to url is taken by the interceptor instead of loading here.
     */
    public boolean shouldOverrideUrlLoading(CustomWebView view, String url) {
        return mInterceptor != null && mInterceptor.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void loadUrl(String url) {
        sendEvent(OnWebViewEventListener.EVENT_LOAD_REQUESTED, url);
        super.loadUrl(url);
    }

    /**
     * Loads url unless it is the page shown already.
     */
    public void loadUrlNoFroce(String url) {
        if (url != null && !url.equals(getUrl())) {
            loadUrl(url);
        }
    }

    @Override
    public void stopLoading() {
        super.stopLoading();
        sendEvent(OnWebViewEventListener.EVENT_STOPPED, null);
    }

    public void setShowImage(boolean show) {
        getSettings().setLoadsImagesAutomatically(show);
        getSettings().setBlockNetworkImage(!show);
    }

    /**
     * A WebSettings cache mode; -1 for the default.
     */
    public void setCacheMode(int cacheMode) {
        getSettings().setCacheMode(cacheMode);
    }

    public JavascriptAction getJavascriptAction() {
        return mJavascriptAction;
    }

    public void setJavascriptInterfaceEnable(boolean enable) {
        mEnableJavascriptInterface = enable;
        if (enable) {
            addJavascriptInterface(mJavascriptAction, JS_INTERFACE_NAME);
        } else {
            removeJavascriptInterface(JS_INTERFACE_NAME);
        }
    }

    public boolean ismEnableJavascriptInterface() {
        return mEnableJavascriptInterface;
    }

    public void setFragment(JavascriptAction.JsActionListener fragment) {
        mFragment = fragment;
    }

    public JavascriptAction.JsActionListener getFragment() {
        return mFragment;
    }

    /**
     * The history is cleared when the next page has loaded.
     */
    public void enableChlearHistory() {
        mClearHistoryOnFinish = true;
    }

    /**
     * The next load is the page's own, not a link the user followed.
     */
    public void resetEmptySkip() {
        mEmptyLoad = true;
    }

    public boolean isEmptyLoad() {
        return mEmptyLoad;
    }

    public void setIsCanGoBack(boolean canGoBack) {
        mCanGoBack = canGoBack;
    }

    public boolean isCanGoBack() {
        return mCanGoBack;
    }

    /**
     * Goes back in the history; false when there is none.
     */
    public boolean back() {
        if (!mCanGoBack || !canGoBack()) {
            return false;
        }
        goBack();
        return true;
    }

    public void needHideBackIcon(boolean hide) {
        mHideBackIcon = hide;
    }

    public boolean needHideBackIcon() {
        return mHideBackIcon;
    }

    /**
     * The page asked to be closed, not stepped back from.
     */
    public void setRemoveCurrPage(boolean remove) {
        mRemoveCurrPage = remove;
    }

    public boolean isRemoveCurrPage() {
        return mRemoveCurrPage;
    }

    /**
     * Where the page's links open: in this page, or in a new one.
     */
    public void setLinkTarget(boolean currentPage, boolean newPage) {
        mLoadUrlInCurrentPage = currentPage;
        mLoadUrlInNewPage = newPage;
    }

    public boolean isLoadUrlInCurrentPage() {
        return mLoadUrlInCurrentPage;
    }

    public boolean isLoadUrlInNewPage() {
        return mLoadUrlInNewPage;
    }

    /**
     * The page wants its script called when it is shown again, at most once per interval (ms).
     */
    public void registOnResume(boolean regist, long interval) {
        mRegistOnResume = regist;
        mCallJSResumeInterval = interval;
    }

    public boolean isRegistOnResume() {
        return mRegistOnResume;
    }

    public long getCallJSResumeInterval() {
        return mCallJSResumeInterval;
    }

    /**
     * The page at url wants jsFuncName called instead of going back.
     */
    public void listenGoBack(String url, String jsFuncName) {
        mNeedListenGoBack = url != null && jsFuncName != null;
        mListenUrl = url;
        mJsFuncNameWhenListen = jsFuncName;
    }

    public boolean isNeedListenGoBack() {
        return mNeedListenGoBack;
    }

    public String getListenUrl() {
        return mListenUrl;
    }

    public String getJsFuncNameWhenListen() {
        return mJsFuncNameWhenListen;
    }

    public void setIsKnowledgePage(boolean knowledgePage) {
        mKnowledgePage = knowledgePage;
    }

    public boolean isKnowledgePage() {
        return mKnowledgePage;
    }

    /**
     * Whether page starts are told as events 1 (the pull-to-refresh circle shows then).
     */
    public void setNeedShowProgress(boolean needShowProgress) {
        mNeedShowProgress = needShowProgress;
    }

    public void smoothScrollToTop() {
        flingScroll(0, 0);
        scrollTo(getScrollX(), 0);
    }

    /**
     * Forgets the page's app download callback.
     */
    public void unregisterDownloadJS() {
        registerApkMethod(null);
    }
}
