/*
 * Wraps a CustomNestWebView in a pull-to-refresh layout, using the refresh spinner as the
 * page-load indicator and laying an error page over the web view when a load fails. Integer event
 * codes from the web view go first to internalListener, which updates pageFinished, the spinner
 * and the error page, then they are passed unchanged to the optional webListener. URL loads are
 * offered to an optional LoadUrlProcessor. handleBackPress first closes the spinner, then steps
 * back in web history. Stopping the spinner and removing the error page are posted to the message
 * queue, not done inline.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.os.Handler;
import android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.CustomNestWebView;

public class ProgressWebView extends NumbSwipeRefreshLayout implements CustomWebView.UrlLoadingInterceptor, OnThemeChangedListener {

    public Context context;
    public CustomWebView webView;

    public LoadUrlProcessor loadUrlProcessor;
    /**
     * True after init: the spinner appears when a load starts; when false it shows only on a user
     * pull.
     */
    public boolean showProgressBar;
    /**
     * Read by createWebView, so the constructor that takes it assigns it before calling init.
     */
    public boolean nestedScrollEnabled = true;

    public OnWebViewEventListener webListener;
    public OnWebPageLoadFinishListener pageLoadFinishListener;
    /**
     * Set false when a load starts or fails and true when it finishes.
     */
    public boolean pageFinished;

    /**
     * Inflated once by initErrorPage and reused for every failure.
     */
    public View errorPage = null;

    public ProgressWebView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        init();

    }

    public ProgressWebView(Context context, boolean nestedScrollEnabled) {
        super(context);
        this.context = context;
        this.nestedScrollEnabled = nestedScrollEnabled;
        init();
    }

    /**
     * Posted rather than called, so the spinner stops on a later UI pass.
     */
    public Runnable stopRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            setRefreshing(false);
        }
    };

    /**
     * internalListener is a field initializer, so it is already assigned when a constructor body
     * calls init.
     */
    private void init() {

        createWebView();
        showProgressBar = true;

        // Only the web view is checked when deciding whether a pull can start a refresh.
        setSwipeableChildren(webView);

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setShowImage(true);
        webView.init(internalListener);
    }

    public void createWebView() {
        setColorSchemeResources(R.color.color_common_text_accent);

        try {
            webView = new CustomNestWebView(context, nestedScrollEnabled);
        } catch(Throwable e) {
            webView = new CustomNestWebView(context, nestedScrollEnabled);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(webView, lp);
        // Makes this layout the web view's URL interceptor, so shouldOverrideUrlLoading below is
        // consulted.
        webView.setLoadUrlProcesser(this);
    }

    public SwipeRefreshLayout asSwipeRefreshLayout() {
        return this;
    }

    public void setLoadUrlProcesser(LoadUrlProcessor processer) {
        this.loadUrlProcessor = processer;
    }

    @Override
    public int getChildDrawingOrder(int childCount, int indexs) {// 设置子控件顺序，刷新圈始终在webview之上
        // Clamps the drawing position to the last child index, e.g. with 3 children any value
        // above 2 becomes 2.
        return Math.min(super.getChildDrawingOrder(childCount, indexs), childCount - 1);
    }

    @Override
    public boolean shouldOverrideUrlLoading(CustomWebView view, String url) {
        // With no processor this returns false and the web view loads the URL itself.
        return loadUrlProcessor != null && loadUrlProcessor.processUrl(this, url);
    }

    /**
     * A running spinner takes the back press first. false is returned when the web view removes
     * its current page or has no history to go back to, leaving the back press to the caller.
     */
    public boolean handleBackPress() {
        if (isRefreshing()) {
            setRefreshing(false);
            return true;
        }
        if (webView.isRemoveCurrPage() || !webView.back()) {
            return false;
        } else {
            // Makes the page reached by going back show the spinner while it loads.
            setShouldShowProgressBar(true);// 页面回退后强制显示刷新动画
            return true;
        }
    }

    public void initErrorPage() {

        // Only the first call inflates; both the retry image and the retry button stop and reload
        // the page, and a failed lookup is only logged.
        if (errorPage == null) {
            errorPage = View.inflate(context, R.layout.online_error, null);

            OnClickListener errorProcess = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    webView.stopLoading();
                    webView.reload();
                }
            };

            try {
                View imgVew = errorPage.findViewById(R.id.online_error_img_retry);
                View btnRetry = errorPage.findViewById(R.id.online_error_btn_retry);

                btnRetry.setOnClickListener(errorProcess);
                imgVew.setOnClickListener(errorProcess);

            } catch(Throwable e) {
                LOG.e("initErrorPage", e);
            }

        }
    }

    public OnWebViewEventListener getInternalListener() {
        return internalListener;
    }

    /**
     * 启用刷新
     */
    public void enableRefresh() {
        setEnabled(true);
    }

    public void stopAndClearPage() {
        webView.stopLoading();
        webView.clearView();
    }

    /**
     * 禁用刷新
     */
    public void disableRefresh() {
        setEnabled(false);
    }

    public OnWebViewEventListener internalListener = new OnWebViewEventListener() {

        @Override
        public void onWebViewEvent(CustomWebView view, int type, Object data) {
            switch(type) {
            // Type 0 marks the page unfinished, clears history once if the shared flag asks for
            // it, stops the spinner and shows the error page.
            case 0:
                pageFinished = false;
                if (ActivityOnline.needClearHistory) {
                    ActivityOnline.needClearHistory = false;
                    webView.clearHistory();
                }
                if (isRefreshing()) {
                    post(stopRefreshRunnable);
                }
                showErrorPage();
                break;
            // Type 1 starts the spinner unless it is disabled or already running.
            case 1:
                pageFinished = false;
                if (showProgressBar && !isRefreshing()) {
                    setRefreshing(true);
                }
                break;
            // Type 3 marks the page finished and tells the load-finish listener after the spinner
            // stop is queued.
            case 3:
                pageFinished = true;
                if (ActivityOnline.needClearHistory) {
                    ActivityOnline.needClearHistory = false;
                    webView.clearHistory();
                }
                if (isRefreshing()) {
                    post(stopRefreshRunnable);
                }
                if (pageLoadFinishListener != null) {
                    pageLoadFinishListener.onPageLoadFinished();
                }
                break;
            case 5:
                if (isRefreshing()) {
                    post(stopRefreshRunnable);
                }
                break;
            case 6:
                // Type 6 removes the error page after a 200 ms delay.
                scheduleRemoveErrorPage();
                break;
            case 7:
                Integer newProgress = (Integer) data;
                // Progress of 100 or more stops the spinner 500 ms later.
                if (newProgress >= 100) {
                    postDelayed(stopRefreshRunnable, 500);
                }
                break;
            case 8:
                if (showProgressBar && !isRefreshing()) {
                    setRefreshing(true);
                }
                break;
            default:
                break;
            }

            // Every event type, handled or not, is forwarded after the internal handling.
            if (webListener != null) {
                webListener.onWebViewEvent(view, type, data);
            }

        }
    };

    public Runnable removeErrorPageRunnable = new Runnable() {

        @Override
        public void run() {
            ViewGroup father = (ViewGroup) webView.getParent();
            if (father == null)
                return;
            // More than two children is read as the error page being attached, so only then is it
            // removed.
            if (father.getChildCount() > 2)
                father.removeView(errorPage);
            father.postInvalidate();
        }
    };

    public void scheduleRemoveErrorPage() {
        Handler handler = getHandler();
        // getHandler is null while the view is detached, and the removal is then skipped.
        if (handler != null)
            handler.postDelayed(removeErrorPageRunnable, 200);
    }

    public void showErrorPage() {
        Handler handler = getHandler();
        if (handler != null)
            handler.removeCallbacks(removeErrorPageRunnable);
        // The same child-count test as the removal keeps the error page from being added twice.
        if (getChildCount() > 2)
            return;
        initErrorPage();
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A view can have only one parent, so it is detached from any earlier one first.
        if (errorPage.getParent() != null)
            ((ViewGroup) errorPage.getParent()).removeView(errorPage);
        addView(errorPage, p);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The error page is sized to cover the whole layout, using the same specs as this view.
        if (errorPage != null) {
            errorPage.measure(widthMeasureSpec, heightMeasureSpec);
            errorPage.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public void onThemeChanged(boolean t) {
        setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }

    public CustomWebView getWebView() {
        return webView;
    }

    public void setCacheMode(int cacheMode) {
        webView.setCacheMode(cacheMode);
    }

    /**
     * 设置刷新动画显示时机
     *
     * @param showProgressBar true 页面加载前首先显示刷新动画, false 只有下拉刷新时显示刷新动画
     */
    public void setShouldShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    /**
     * Puts the refresh indicator at rest: hidden now, and afterwards shown only on a pull.
     */
    public void reset() {
        setShouldShowProgressBar(false);
        setRefreshing(false);
    }

    public boolean isPageFinished() {
        return pageFinished;
    }

    /**
     * Returns true only when a running spinner was stopped; exceptions from the web view are
     * swallowed and give false.
     */
    public boolean stopLoadingAndRefresh() {
        if (webView == null)
            return false;
        try {
            webView.stopLoading();
            if (isRefreshing()) {
                setRefreshing(false);
                return true;
            }
        } catch(Exception e) {
        }
        return false;
    }

    public void setWebListener(OnWebViewEventListener webListener) {
        this.webListener = webListener;
    }

    public void setOnWebPageLoadFinishListener(OnWebPageLoadFinishListener pageLoadFinishListener) {
        this.pageLoadFinishListener = pageLoadFinishListener;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public interface LoadUrlProcessor {
        /**
         * Returning true means the processor has taken the URL and the web view does not load it.
         */
        boolean processUrl(ProgressWebView webView, String url);

        /**
         * The key of the page the processor serves (its URL).
         */
        String getKey();
    }

    public interface OnWebPageLoadFinishListener {
        void onPageLoadFinished();
    }
}
