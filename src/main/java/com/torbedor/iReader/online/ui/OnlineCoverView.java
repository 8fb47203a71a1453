/*
 * Builds an in-app web page screen: a FrameLayout with a web container underneath, filled on
 * demand, and on top a vertical column of an optional toolbar and a refreshable web view. Toolbar
 * navigation and menu clicks are passed to a single CoverViewOperationListener as FLAG_1 and
 * FLAG_2. Title events from the web view set the toolbar title. The toolbar shadow gets its bounds
 * in onLayout and is painted over the children in dispatchDraw. The constructors call initViews,
 * which creates webView, webContainer and contentLayout, and toolbar stays null when no back icon
 * is requested.
 */
package com.torbedor.iReader.online.ui;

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
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;

import app.player.entry.PlayEntryUtils;

public class OnlineCoverView extends FrameLayout implements OnWebViewEventListener {
    public static final int FLAG_8  = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;

    /**
     * Operation codes sent to CoverViewOperationListener: FLAG_1 when the navigation icon is
     * clicked, FLAG_2 when any toolbar menu item is clicked.
     */
    public static final int            FLAG_1 = 1;
    public static final int            FLAG_2 = 2;
    public static final int            FLAG_4 = 4;
    /**
     * 首页图标显示状态
     */
    public              int            homeIconVisibility = 0;
    public              Context        context;
    public              LinearLayout   contentLayout;
    public              ZYToolbar      toolbar;
    /**
     * Looked up by updateNavigationState and cleared by resetTitleBar; while it is null,
     * setHomeIconVisiable only stores the value in homeIconVisibility.
     */
    public              MenuItem       homeMenuItem;
    public              ImageMenu      imageMenu;
    /**
     * Shadow drawn below the toolbar; set only when a toolbar is built, with its bounds fixed in
     * onLayout.
     */
    public              Drawable       shadowDrawable;
    public              int            shadowHeight;
    public              ProgressWebView webView;
    public CoverViewOperationListener operationListener;
    public PlayTrendsView             trendsView;

    /**
     * Second web view stacked inside webContainer, created on the first getCoverWebView call.
     */
    public NestedScrollWebView coverWebView;
    public FrameLayout         webContainer;

    public boolean titleShadowVisible = true;

    /**
     * Goes through init, so the plain back icon is used and nested scrolling is on.
     */
    public OnlineCoverView(Context context, boolean showBackIcon) {
        super(context);
        this.context = context;
        init(showBackIcon, true);
    }

    /**
     * coverFrag becomes isCoverWeb, which picks the close-style navigation icon instead of the
     * back arrow.
     */
    public OnlineCoverView(Context context, boolean showBackIcon, boolean coverFrag, boolean nestedScroll) {
        super(context);
        this.context = context;
        initViews(showBackIcon, coverFrag, nestedScroll);
    }

    /**
     * Inflated views always get a toolbar with the plain back icon and nested scrolling.
     */
    public OnlineCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(true, true);
    }

    public OnlineCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(true, true);
    }

    public ZYToolbar getToolbar() {
        return toolbar;
    }

    /**
     * Needs contentLayout to exist already; builds nothing when showBackIcon is false, so toolbar,
     * trendsView and the shadow fields stay null.
     */
    private void initToolbar(boolean showBackIcon, boolean isCoverWeb) {
        if (showBackIcon) {
            toolbar = new ZYToolbar(getContext());
            toolbar.setNavigationIcon(isCoverWeb ? R.drawable.off : R.drawable.titlebar_navi_back_icon);
            toolbar.setBackgroundColor(getResources().getColor(R.color.theme_bottom_bar_light));
            toolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelOffset(R.dimen.general_titlebar_height)));
            toolbar.inflateMenu(R.menu.menu_online_coverview);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (operationListener != null) {
                        // Every menu item reports FLAG_2 with null data, whichever item was
                        // tapped.
                        operationListener.onCoverViewOperation(OnlineCoverView.this, FLAG_2, null);
                    }
                    // Returning false reports that this listener did not consume the click.
                    return false;
                }
            });
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (operationListener != null) {
                        operationListener.onCoverViewOperation(OnlineCoverView.this, FLAG_2, null);
                    }
                    return false;
                }
            });
            trendsView = new PlayTrendsView(getContext());
            trendsView.setDefaultPadding();
            toolbar.addEndView(trendsView);
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (operationListener != null) {
                        operationListener.onCoverViewOperation(OnlineCoverView.this, FLAG_1, null);
                    }
                }
            });

            // Index 0 puts the toolbar above the web view in the vertical column.
            contentLayout.addView(toolbar, 0);

            shadowDrawable = ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer);
            shadowHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height);
        }
    }

    public ProgressWebView getWebView() {
        return webView;
    }

    /**
     * Re-shows the navigation drawable and looks up the home item in the current menu; after
     * resetTitleBar has cleared the menu the lookup gives null and the item is left alone.
     */
    public void updateNavigationState() {
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setVisible(true, true);
        }

        homeMenuItem = toolbar.getMenu().findItem(R.id.menu_online_coverview_home_id);
        // Only View.VISIBLE shows the item; INVISIBLE and GONE both hide it.
        boolean visible = homeIconVisibility == View.VISIBLE;
        if (homeMenuItem != null) {
            homeMenuItem.setVisible(visible);
        }
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void init(boolean showBackIcon, boolean nestedScrollEnable) {
        initViews(showBackIcon, false, nestedScrollEnable);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the shadow overlaps the top of the page; it is skipped when
        // the toolbar is missing or hidden, or when the title shadow is switched off.
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE && titleShadowVisible) {
            if (shadowDrawable != null) {
                shadowDrawable.draw(canvas);
            }
        }
    }

    /**
     * Child order sets stacking: webContainer is added first, so it lies beneath contentLayout,
     * which holds the toolbar and the main web view.
     */
    public void initViews(boolean showBackIcon, boolean isCoverWeb, boolean nestedScrollEnable) {
        // layout append webview
        webContainer = new FrameLayout(context);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webContainer.setLayoutParams(lp);
        // The nested-scroll flag is kept as a tag so getCoverWebView can build its web view with
        // the same setting later.
        webContainer.setTag(nestedScrollEnable);
        addView(webContainer);

        contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // Must run after contentLayout is created and before the web view is added, so the toolbar
        // can take index 0.
        initToolbar(showBackIcon, isCoverWeb);

        webView = new NestedScrollWebView(context, nestedScrollEnable);
        webView.setBackgroundColor(Color.WHITE);
        // This view receives the web events and handles type 4 as a title.
        webView.setWebListener(this);
        LayoutParams webViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webViewParams);
        contentLayout.addView(webView);
        addView(contentLayout);
    }

    /**
     * Stops the animation, detaches the view from PlayEntryUtils and from the toolbar, then nulls
     * the field, so a repeated call does nothing.
     */
    public void removeTrendsView() {
        if (trendsView != null) {
            trendsView.endAnim();
            trendsView.setVisibility(GONE);
            PlayEntryUtils.removeView(trendsView);
            toolbar.removeView(trendsView);
            trendsView = null;
        }
    }

    public PlayTrendsView getTrendsView() {
        return trendsView;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The shadow band runs the full width from the toolbar's bottom edge down by shadowHeight,
        // e.g. a 48 px toolbar and 6 px shadow give top 48, bottom 54.
        if (null != toolbar) {
            if (null != shadowDrawable) {
                shadowDrawable.setBounds(0, toolbar.getMeasuredHeight(), getMeasuredWidth(),
                        toolbar.getMeasuredHeight() + shadowHeight);
            }
        }
    }


    @Override
    public void onWebViewEvent(CustomWebView view, int type, Object data) {
        // Type 4 carries the page title as a String; empty titles and titles containing the fixed
        // host text are ignored, so the toolbar keeps its previous title.
        switch(type) {
        case 4:
            String content = (String) data;

            if (toolbar != null && !TextUtils.isEmpty(content) && !content.contains("bookapp.example")) {
                toolbar.setTitle(content);
            }
            break;
        default:
            break;
        }
    }

    public NestedScrollWebView getCoverWebView() {
        // Created once and added to webContainer beneath the main column; the Boolean tag is
        // always set by initViews.
        if (coverWebView == null) {
            coverWebView = new NestedScrollWebView(context, (Boolean) webContainer.getTag());
            coverWebView.setBackgroundColor(Color.WHITE);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            coverWebView.setLayoutParams(lp);
            webContainer.addView(coverWebView);
        }
        return coverWebView;
    }

    /**
     * Changes only the drawable's visibility; the navigation button itself stays in place.
     */
    public void setBackIconVisiable(int visibility) {
        Drawable navIcon = toolbar.getNavigationIcon();
        if (navIcon != null) {
            toolbar.getNavigationIcon().setVisible(visibility == View.VISIBLE, true);
        }
    }

    /**
     * Lays the view out again, after its toolbar or page changed size.
     */
    public void refreshLayout() {
        requestLayout();
        invalidate();
    }

    /**
     * Takes the menu items off the title bar, so a page can put its own there.
     */
    public void resetTitleBar() {
        if (toolbar != null) {
            toolbar.getMenu().clear();
            // Dropped so setHomeIconVisiable no longer touches an item that has left the menu.
            homeMenuItem = null;
        }
    }

    public void setCoverViewOperationListener(CoverViewOperationListener coverViewOperationListener) {
        this.operationListener = coverViewOperationListener;
    }

    public void setHomeIconVisiable(int flag) {
        // Stored so a later updateNavigationState applies it once the menu item has been looked
        // up.
        homeIconVisibility = flag;
        if (homeMenuItem != null) {
            homeMenuItem.setVisible(flag == View.VISIBLE);
        }
    }

    public void setLoadUrlProcesser(ProgressWebView.LoadUrlProcessor processer) {
        webView.setLoadUrlProcesser(processer);
    }

    public void setShouldShowProgressBar(boolean showlProgressBar) {
        webView.setShouldShowProgressBar(showlProgressBar);
    }

    /**
     * Redraws right away so dispatchDraw picks up the new flag.
     */
    public void setTitleShadowVisible(boolean visible) {
        this.titleShadowVisible = visible;
        invalidate();
    }

    public void setWebViewCacheMode(int mode) {
        this.webView.setCacheMode(mode);
    }

    public interface CoverViewOperationListener {

        /**
         * 顶部区域操作
         *
         * @param type {@link #FLAG_1 FLAG_1}-》点击返回图标
         *             {@link #FLAG_2 FLAG_2}-》点击主页图标
         */
        void onCoverViewOperation(OnlineCoverView v, int type, Object data);
    }
}
