/*
 * Builds a screen-filling web page host with an optional title bar: a full-size web container sits
 * underneath a vertical column that holds the toolbar and the main web view. Toolbar clicks become
 * OperationListener callbacks, with MODE_1 for the navigation icon and MODE_2 for menu items, and
 * page titles reported by the web view become the toolbar title. A shadow drawable is placed under
 * the toolbar in onLayout and painted over the children in dispatchDraw. Every constructor runs
 * initLayout first, so later methods can rely on the containers and webView existing, while
 * toolbar stays null when no title was requested.
 */
package com.zalverel.ui.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;

import theme.ThemeApplier;

/**
 * Registered as the main web view's event listener in initLayout, so onWebViewEvent receives the
 * events that ProgressWebView forwards.
 */
public class OnlineCoverView extends FrameLayout implements OnWebViewEventListener {

    public Context context;
    /**
     * 操作监听
     */
    public OperationListener operationListener;

    /**
     * 返回标志
     */
    public static final int MODE_1 = 1;

    /**
     * 主页标志
     */
    public static final int MODE_2 = 1 << 1;

    /**
     * Further single-bit values continue the series (4 and 8 here, 16 and 32 below), so flags can
     * be OR-ed without overlapping.
     */
    public static final int MODE_4 = 1 << 2;
    public static final int MODE_8 = 1 << 3;

    public static final int MODE_16 = 1 << 4;
    public static final int MODE_32 = 1 << 5;

    /**
     * title
     */
    public ZYToolbar toolbar;

    public PlayTrendsView trendsView;
    /**
     * Main page view, created in initLayout and placed below the toolbar in the vertical column.
     */
    public ProgressWebView webView;
    /**
     * Second web view, created only on the first getNestedWebView call and placed inside
     * webContainer.
     */
    public NestedScrollWebView nestedWebView;
    public LinearLayout contentLayout;
    public FrameLayout webContainer;
    public ImageMenu menuImage;
    public MenuItem homeMenuItem;
    /**
     * Desired home-item visibility, kept so refreshHomeItem can apply it once the menu item has
     * been looked up.
     */
    public int homeIconVisibility = View.VISIBLE;
    /**
     * Loaded only when a title bar exists; its bounds are set in onLayout.
     */
    public Drawable shadowDrawable;
    public int shadowHeight;
    /**
     * Gates the shadow painting in dispatchDraw.
     */
    public boolean titleShadowVisible = true;

    /**
     * 初始化toolbar
     *
     * @param hasTitle
     */
    private void initToolbar(boolean hasTitle, boolean closeIcon) {
        // Without a title, toolbar, trendsView and shadowDrawable stay null, and the null checks
        // in drawing, layout and title handling skip them.
        if (hasTitle) {
            toolbar = new ZYToolbar(getContext());
            // closeIcon picks the close drawable instead of the back arrow; either one reports
            // MODE_1 through the navigation listener below.
            toolbar.setNavigationIcon(closeIcon ? R.drawable.off : R.drawable.titlebar_navi_back_icon);
            toolbar.setBackgroundColor(getResources().getColor(R.color.theme_bottom_bar_light));
            toolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(
                    R.dimen.general_titlebar_height)));
            // Menu items come from this resource, and refreshHomeItem later finds the home item in
            // it.
            toolbar.inflateMenu(R.menu.menu_online_coverview);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (operationListener != null) {
                        operationListener.onOperation(OnlineCoverView.this, MODE_2, null);
                    }
                    // Returning false reports the click to the toolbar as not consumed.
                    return false;
                }
            });

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (operationListener != null) {
                        operationListener.onOperation(OnlineCoverView.this, MODE_2, null);
                    }
                    return false;
                }
            });
            // Added into the toolbar; removeTrendsView undoes this.
            trendsView = new PlayTrendsView(getContext());
            trendsView.setDefaultPadding();
            toolbar.addTrendsView(trendsView);
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (operationListener != null) {
                        operationListener.onOperation(OnlineCoverView.this, MODE_1, null);
                    }
                }
            });
            // Index 0 puts the toolbar above the web view that initLayout adds to the column right
            // after this method returns.
            contentLayout.addView(toolbar, 0);
            shadowDrawable = ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer);
            shadowHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        }
    }

    public PlayTrendsView getTrendsView() {
        return trendsView;
    }

    public ProgressWebView getWebView() {
        return webView;
    }

    public NestedScrollWebView getNestedWebView() {
        // Lazy creation reads the nested-scrolling flag that initLayout stored as webContainer's
        // tag, so initLayout must already have run, and the cast expects that tag to be a Boolean.
        if (null == nestedWebView) {
            boolean enableNestedScrolling = (boolean) webContainer.getTag();
            nestedWebView = new NestedScrollWebView(context, enableNestedScrolling);
            nestedWebView.setBackgroundColor(Color.WHITE);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            nestedWebView.setLayoutParams(layoutParams);
            // webContainer was added before contentLayout, so this view is drawn beneath the
            // column holding the toolbar and main web view.
            webContainer.addView(nestedWebView);
        }
        return nestedWebView;
    }

    /**
     * Passes closeIcon as false, so the toolbar shows the back arrow.
     */
    public void init(boolean hasTitle, boolean enableNestedScrolling) {
        initLayout(hasTitle, false, enableNestedScrolling);
    }

    public ZYToolbar getToolbar() {
        return toolbar;
    }

    /**
     * Order matters: webContainer is added first and contentLayout last, so the column draws on
     * top, and initToolbar must run after contentLayout exists because it inserts the toolbar into
     * it.
     */
    public void initLayout(boolean hasTitle, boolean closeIcon, boolean enableNestedScrolling) {
        webContainer = new FrameLayout(context);
        webContainer.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Stored so getNestedWebView can build its view later with the same flag.
        webContainer.setTag(enableNestedScrolling);
        addView(webContainer);
        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        initToolbar(hasTitle, closeIcon);

        webView = new NestedScrollWebView(context, enableNestedScrolling);
        webView.setBackgroundColor(Color.WHITE);
        // Routes page events into onWebViewEvent, which picks out the page title.
        webView.setWebListener(this);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(layoutParams);
        contentLayout.addView(webView);
        addView(contentLayout);
    }

    /**
     * Builds with the back arrow and with nested scrolling enabled.
     */
    public OnlineCoverView(Context context, boolean hasTitle) {
        super(context);
        this.context = context;
        init(hasTitle, true);
    }

    public OnlineCoverView(Context context, boolean showTitle, boolean closeIcon, boolean enableNestedScrolling) {
        super(context);
        this.context = context;
        initLayout(showTitle, closeIcon, enableNestedScrolling);
    }

    /**
     * Inflation path: always with a title bar, the back arrow and nested scrolling.
     */
    public OnlineCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(true, true);
    }

    public OnlineCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(true, true);
    }

    /**
     * Requires a title bar, because toolbar is used without a null check; re-shows the navigation
     * icon and applies the stored homeIconVisibility to the home menu item.
     */
    public void refreshHomeItem() {
        Drawable drawable = toolbar.getNavigationIcon();
        if (drawable != null) {
            toolbar.getNavigationIcon().setVisible(true, true);
        }
        homeMenuItem = toolbar.getMenu().findItem(R.id.menu_online_coverview_home_id);
        homeMenuItem.setVisible(homeIconVisibility == View.VISIBLE);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Stops the animation, detaches the view from theming and from the toolbar, and clears the
     * field, so a second call does nothing.
     */
    public void removeTrendsView() {
        if (trendsView != null) {
            trendsView.endAnim();
            trendsView.setVisibility(View.GONE);
            ThemeApplier.remove(trendsView);
            toolbar.removeView(trendsView);
            trendsView = null;
        }
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Painting after super puts the shadow over the children, across the top edge of the web
        // content.
        super.dispatchDraw(canvas);
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE && titleShadowVisible) {
            if (shadowDrawable != null) {
                shadowDrawable.draw(canvas);
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (toolbar != null) {
            if (shadowDrawable != null) {
                // Spans the full width from the toolbar's bottom edge down by shadowHeight; for
                // example, a 48 px toolbar with a 6 px shadow gives a top of 48 and a bottom of
                // 54.
                shadowDrawable.setBounds(0, toolbar.getMeasuredHeight(), getMeasuredWidth(),
                        toolbar.getMeasuredHeight() + shadowHeight);
            }
        }
    }

    @Override
    public void onWebViewEvent(CustomWebView view, int what, Object extra) {
        // 收到页面标题
        if (what == 4) {
            // Empty titles and titles containing the given marker text are ignored, so the
            // previous title stays in place.
            String title = (String) extra;
            if (toolbar != null && !TextUtils.isEmpty(title) && !title.contains("reader.example")) {
                toolbar.setTitle(title);
            }
        }
    }

    /**
     * Changes only the drawable's visibility flag, and any value other than View.VISIBLE hides it;
     * requires a title bar.
     */
    public void setBackIconVisiable(int vanish) {
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setVisible(vanish == View.VISIBLE, true);
        }
    }

    public void setCoverViewOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setHomeIconVisiable(int vanish) {
        // Stored even before the menu item has been looked up, and refreshHomeItem applies it
        // then.
        homeIconVisibility = vanish;
        if (homeMenuItem != null) {
            homeMenuItem.setVisible(vanish == View.VISIBLE);
        }
    }

    public void setLoadUrlProcesser(ProgressWebView.UrlProcessor processor) {
        // Only the main web view gets the processor; the lazily created nested web view is not
        // touched.
        webView.setLoadUrlProcesser(processor);
    }

    public void setShouldShowProgressBar(boolean show) {
        webView.setShouldShowProgressBar(show);
    }

    public void setTitleShadowVisible(boolean titleShadowVisible) {
        this.titleShadowVisible = titleShadowVisible;
        // invalidate triggers dispatchDraw, so the shadow appears or disappears on the next frame.
        invalidate();
    }

    public void setWebViewCacheMode(int cacheMode) {
        webView.setCacheMode(cacheMode);
    }

    /**
     * menuIndex carries one of the MODE constants; extra is null for both toolbar clicks here.
     */
    public interface OperationListener {
        /**
         * 操作回调
         *
         * @param coverView
         * @param menuIndex
         */
        void onOperation(OnlineCoverView coverView, int menuIndex, Object extra);
    }
}
