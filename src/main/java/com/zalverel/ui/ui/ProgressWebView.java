/*
 * Wraps a CustomWebView in a swipe-to-refresh layout whose refresh spinner also serves as the
 * page-loading indicator. The web view reports events to internalEventListener, which updates
 * pageLoading, starts or stops the spinner, shows the error page or schedules its removal, and
 * then forwards each event to webListener. URL decisions from the web view come back through
 * shouldProcessUrl and go to urlProcessor when one is set. The error page is an extra child laid
 * over the web view, and a child count above two is taken to mean it is attached.
 */
package com.zalverel.ui.ui;

import android.content.Context;
import android.os.Handler;
import android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.CustomNestWebView;

public class ProgressWebView extends NumbSwipeRefreshLayout implements CustomWebView.LoadUrlProcessor, OnThemeChangedListener {

    /**
     * Inflated once by initErrorPage and reused; it is added and removed as a child as errors come
     * and go.
     */
    public View errorPage = null;
    public CustomWebView webView;
    public Context context;

    /**
     * 是否正在加载页面
     */
    public boolean pageLoading;
    /**
     * 页面加载监听器
     */
    public OnPageLoadFinishListener pageLoadFinishListener;

    /**
     * Called only from the page-finished event.
     */
    public interface OnPageLoadFinishListener {
        void onPageLoadFinish();
    }

    /**
     * Returns this same object, typed as the support SwipeRefreshLayout for callers that need that
     * type.
     */
    public SwipeRefreshLayout asSwipeRefreshLayout() {
        return this;
    }

    /**
     * url处理器
     */
    public UrlProcessor urlProcessor;

    public interface UrlProcessor {
        boolean processUrl(ProgressWebView view, String url);
    }


    /**
     * 是否显示进度条
     */
    public boolean shouldShowProgressBar;
    public OnWebViewEventListener webListener;
    /**
     * Must be set before init runs, because initWebView reads it when creating the web view; the
     * constructor taking the flag assigns it first.
     */
    public boolean useNestedScroll = true;

    public ProgressWebView(Context context, boolean useNestScroll) {
        super(context);
        this.context = context;
        useNestedScroll = useNestScroll;
        init();
    }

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

    /**
     * Posted rather than run inline; on progress of 100 it is delayed by 500 ms.
     */
    public Runnable hideRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            setRefreshing(false);
        }
    };

    public Runnable removeErrorPageRunnable = new Runnable() {
        @Override
        public void run() {
            // The parent is the layout holding the web view; nothing happens while detached.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent == null) {
                return;
            }
            // More than two children means the error page is still attached; otherwise the parent
            // is only redrawn.
            if (parent.getChildCount() > 2) {
                parent.removeView(errorPage);
            }
            parent.postInvalidate();
        }
    };

    /**
     * Does this layout's own bookkeeping first, then hands the same event to webListener, so
     * outside listeners see every event, including codes not handled here.
     */
    public OnWebViewEventListener internalEventListener = new OnWebViewEventListener() {
        @Override
        public void onWebViewEvent(CustomWebView view, int what, Object extra) {
            // 记录WebView是否正在加载页面
            switch (what) {
                // 页面加载错误
                case 0:
                    pageLoading = false;
                    // A shared static flag: the first finish or error after it is set clears the
                    // back history and resets it, so only one load is affected.
                    if (ActivityOnline.sSkipExitAnim) {
                        ActivityOnline.sSkipExitAnim = false;
                        webView.clearHistory();
                    }
                    // Hides a spinner started by a pull or by a page start.
                    if (isRefreshing()) {
                        post(hideRefreshRunnable);
                    }
                    showErrorPage();
                    break;
                // 进度改变
                case 7:
                    // Here extra is the progress value; at 100 or more the spinner is hidden 500
                    // ms later.
                    if ((int) extra >= 100) {
                        postDelayed(hideRefreshRunnable, 500);
                    }
                    break;
                // 页面加载完成
                case 3:
                    pageLoading = false;
                    if (ActivityOnline.sSkipExitAnim) {
                        ActivityOnline.sSkipExitAnim = false;
                        webView.clearHistory();
                    }
                    if (isRefreshing()) {
                        post(hideRefreshRunnable);
                    }
                    if (pageLoadFinishListener != null) {
                        pageLoadFinishListener.onPageLoadFinish();
                    }
                    break;
                // Hides the spinner without touching pageLoading or the error page.
                case 5:
                    if (isRefreshing()) {
                        post(hideRefreshRunnable);
                    }
                    break;
                // 页面开始加载
                case 1:
                    pageLoading = true;
                    // The spinner is shown only when progress display is enabled and it is not
                    // already visible.
                    if (shouldShowProgressBar && !isRefreshing()) {
                        setRefreshing(true);
                    }
                    break;
                case 8:
                    if (shouldShowProgressBar && !isRefreshing()) {
                        setRefreshing(true);
                    }
                    break;
                case 6:
                    // Removal runs 200 ms later, and showErrorPage cancels it if an error arrives
                    // in between.
                    postRemoveErrorPage();
                    break;
            }
            if (webListener != null) {
                webListener.onWebViewEvent(view, what, extra);
            }
        }
    };

    /**
     * The web view is created and attached first, since every later step uses it; progress display
     * starts enabled.
     */
    private void init() {
        initWebView();
        shouldShowProgressBar = true;
        setSwipeableChildren(webView);
        webView.setOverScrollMode(OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setShowImage(true);// 显示图片
        // Registers internalEventListener as the receiver of the web view's events.
        webView.init(internalEventListener);
    }

    public OnWebViewEventListener getInternalEventListener() {
        return internalEventListener;
    }

    @Override
    public boolean shouldProcessUrl(CustomWebView v, String url) {
        // Without a processor every URL is reported as not handled here.
        if (urlProcessor != null) {
            return urlProcessor.processUrl(this, url);
        }
        return false;
    }

    /**
     * 停止加载并清空页面
     */
    public void clearPage() {
        webView.stopLoading();
        webView.clearView();
    }

    public void disableRefresh() {
        setEnabled(false);
    }

    public void enableRefresh() {
        setEnabled(true);
    }

    public CustomWebView getWebView() {
        return webView;
    }

    /**
     * 处理后退键
     */
    public boolean handleBack() {
        // 如果正在刷新，则停止刷新
        if (isRefreshing()) {
            // A visible spinner takes the back press first, without navigating.
            setRefreshing(false);
            return true;
        }
        // 如果webview可以后退,则后退
        if (!webView.isRemoveCurrPage() && webView.back()) {
            setShouldShowProgressBar(true);
            return true;
        }
        return false;
    }

    /**
     * 中止加载并且停止刷新
     */
    public boolean stopLoadingAndRefresh() {
        // Returns true only when an active refresh was stopped; a plain stop, or any exception
        // while stopping, yields false.
        if (webView == null) {
            return false;
        }
        try {
            webView.stopLoading();
            if (isRefreshing()) {
                setRefreshing(false);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void postRemoveErrorPage() {
        // getHandler is null while detached, in which case nothing is scheduled.
        Handler handler = getHandler();
        if (handler != null) {
            handler.postDelayed(removeErrorPageRunnable, 200);
        }
    }

    public void initErrorPage() {
        if (errorPage == null) {
            errorPage = View.inflate(context, R.layout.online_error, null);
            OnClickListener listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Both retry controls stop the current load and reload the page.
                    webView.stopLoading();
                    webView.reload();
                }
            };
            // A layout lacking either id is logged instead of crashing.
            try {
                View icon = errorPage.findViewById(R.id.online_error_img_retry);
                View bt_retry = errorPage.findViewById(R.id.online_error_btn_retry);
                bt_retry.setOnClickListener(listener);
                icon.setOnClickListener(listener);
            } catch (Throwable e) {
                LOG.e("initErrorPage", e);
            }
        }
    }

    public void initWebView() {
        // Initial spinner colour; onThemeChanged replaces it later.
        setColorSchemeResources(R.color.color_common_text_accent);
        try {
            webView = new CustomNestWebView(context, useNestedScroll);
        } catch (Throwable e) {
            webView = new CustomNestWebView(context, useNestedScroll);
        }
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(webView, params);
        // Makes this layout the web view's URL processor, which hands decisions to
        // shouldProcessUrl.
        webView.setLoadUrlProcesser(this);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public boolean getPageLoading() {
        return pageLoading;
    }

    public void showErrorPage() {
        Handler handler = getHandler();
        if (handler != null) {
            // Cancels a pending removal, so an earlier removal request cannot take down the page
            // for this new error.
            handler.removeCallbacks(removeErrorPageRunnable);
        }
        // The error page is already attached, so nothing more is done.
        if (getChildCount() > 2) {
            return;
        }
        initErrorPage();
        LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Detached from any previous parent first, since an Android view can have only one parent.
        if (errorPage.getParent() != null) {
            ((ViewGroup) errorPage.getParent()).removeView(errorPage);
        }
        addView(errorPage, params);
    }

    @Override
    public int getChildDrawingOrder(int childCount, int i) {
        int order = super.getChildDrawingOrder(childCount, i);
        // Keeps the returned index at or below childCount - 1; with three children, any larger
        // value becomes 2.
        return Math.min(order, childCount - 1);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (errorPage != null) {
            // The error page is measured with this layout's own specs and laid out over its full
            // area, covering the web view.
            errorPage.measure(widthMeasureSpec, heightMeasureSpec);
            errorPage.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
    }

    @Override
    public void onThemeChanged(boolean increase) {
        // Ignores increase and recolours the spinner from the theme's font colour.
        setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }

    public void setCacheMode(int cacheMode) {
        webView.setCacheMode(cacheMode);
    }

    public void setLoadUrlProcesser(UrlProcessor processor) {
        urlProcessor = processor;
    }

    public void setOnWebPageLoadFinishListener(OnPageLoadFinishListener pageLoadFinishListener) {
        this.pageLoadFinishListener = pageLoadFinishListener;
    }

    public void setShouldShowProgressBar(boolean show) {
        // Read only on the start events (codes 1 and 8); a spinner that is already showing is left
        // as it is.
        shouldShowProgressBar = show;
    }

    public void setWebListener(OnWebViewEventListener webListener) {
        this.webListener = webListener;
    }
}
