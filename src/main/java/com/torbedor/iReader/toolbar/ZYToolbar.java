/*
 * Extends the support Toolbar with helpers that add views at fixed sizes and positions, with
 * theme-driven tinting and with immersive status-bar handling. setImmersive grows the bar's height
 * and top padding by the status-bar height. dispatchDraw then paints a strip in coverPaint's color
 * over that padding when the cover is enabled and either the legacy status-bar mode or forceCover
 * applies. onThemeChanged refreshes the cover color, tints the navigation icon, title, menu icons
 * and supported children, and resets the background.
 */
package com.torbedor.iReader.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.ITitlebarMenu;

import zalverel.util3.StatusBarUtil;

public class ZYToolbar extends Toolbar implements OnThemeChangedListener {
    /**
     * coverEnabled, immersive and forceCover together decide in dispatchDraw whether the
     * status-bar strip is painted.
     */
    public boolean coverEnabled = true;
    public boolean immersive;
    public Drawable navIcon;
    public Paint coverPaint;
    /**
     * Top padding currently added for the status bar, in pixels, or 0 when not immersive.
     * setImmersive subtracts this value from the height before adding the new one, so it has to
     * match what was last added.
     */
    public int statusBarInset;
    public boolean forceCover;

    public ZYToolbar(Context context) {
        super(context);
        initPaint(context, null);
    }

    public ZYToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaint(context, attrs);
    }

    public ZYToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint(context, attrs);
    }

    private void initPaint(Context context, @Nullable AttributeSet attrs) {
        coverPaint = new Paint();
        // Starts with the current status-bar color; onThemeChanged and setCoverColor replace it
        // later.
        coverPaint.setColor(StatusBarUtil.getStatusBarColor());
    }

    public void addViewWithParams(View view, LayoutParams params) {
        view.setLayoutParams(params);
        addView(view, params);
    }

    public void addCenterView(View view) {
        int height = (int) APP.getResources().getDimension(R.dimen.general_titlebar_height);
        // Fixed at 200dp wide and one title-bar height tall, centered in the bar.
        LayoutParams params = new LayoutParams(Util.dipToPixel(getContext(), 200), height);
        params.gravity = Gravity.CENTER;
        view.setLayoutParams(params);
        addView(view, params);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the strip covers anything laid out in the top padding. Its
        // height is statusBarInset, so nothing shows while that is 0.
        super.dispatchDraw(canvas);
        if (coverEnabled && immersive && (StatusBarUtil.isLegacyMode() || forceCover)) {
            canvas.drawRect(0, 0, getRight(), statusBarInset, coverPaint);
        }
    }

    /**
     * A view at the right end, as tall as the bar and as wide as it needs, such as the
     * now-playing entry.
     */
    public void addCustomView(View view) {
        int height = (int) APP.getResources().getDimension(R.dimen.general_titlebar_height);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        addViewWithParams(view, params);
    }

    public void addMenuView(View view) {
        addCustomView(view);
    }

    public void addActionView(View view) {
        addCustomView(view);
    }

    public void addTrendsView(View view) {
        addCustomView(view);
    }

    public void addEndView(View view) {
        int height = (int) APP.getResources().getDimension(R.dimen.general_titlebar_height);
        // A square, one title-bar height on each side, pinned to the right edge.
        LayoutParams params = new LayoutParams(height, height);
        params.gravity = Gravity.RIGHT;
        view.setLayoutParams(params);
        addView(view, params);
    }

    @Override
    public void onThemeChanged(boolean needAddStatusCover) {
        coverPaint.setColor(StatusBarUtil.getStatusBarColor());
        setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_title_color));
        setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        invalidate();
    }

    public void setCoverEnabled(boolean coverEnabled) {
        // Invalidating makes the strip appear or disappear on the next frame, without waiting for
        // another redraw.
        this.coverEnabled = coverEnabled;
        invalidate();
    }

    public void setColorFilter(@ColorInt int color) {
        // mutate() gives the navigation icon its own drawable state, so the tint does not carry
        // over to other users of the same drawable.
        navIcon = getNavigationIcon();
        if (navIcon != null) {
            navIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        setTitleTextColor(color);

        Menu menu = getMenu();
        if (menu != null && getMenu().size() > 0) {
            for (int i = 0; i < getMenu().size(); i++) {
                MenuItem item = getMenu().getItem(i);
                Drawable iconDrawable = item.getIcon();
                if (iconDrawable != null) {
                    iconDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }

        // Only direct children are tinted: TextViews get the text color and ITitlebarMenu views
        // get their own setColorFilter. Other views are left unchanged.
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View child = getChildAt(i);
            if (child != null) {
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(color);
                } else if (child instanceof ITitlebarMenu) {
                    ((ITitlebarMenu) child).setColorFilter(color);
                }
            }
        }
    }

    public void setCoverColor(int color) {
        coverPaint.setColor(color);
    }

    public void setImmersive(boolean immersive) {
        // The height below is adjusted by the inset rather than set: the inset applied before is
        // taken off and the new one added. Layout params must already exist here.
        if (this.immersive == immersive) {
            return;
        }
        this.immersive = immersive;
        ViewGroup.LayoutParams params = getLayoutParams();
        int previousInset = statusBarInset;
        statusBarInset = this.immersive ? Util.getStatusBarHeight() : 0;
        // For example, with a 24px status bar a 56px bar becomes 80px when turned on and goes back
        // to 56px when turned off. The early return above keeps a repeated call from adding the
        // inset twice.
        params.height = params.height - previousInset + statusBarInset;
        setPadding(0, statusBarInset, 0, 0);
    }

    public void setShowTitle(boolean isShow) {
        // Hiding collapses the bar to the status-bar strip alone, or to 0 height when not
        // immersive. Passing true changes nothing, so the earlier height is not restored here.
        if (!isShow) {
            ViewGroup.LayoutParams params = getLayoutParams();
            statusBarInset = immersive ? Util.getStatusBarHeight() : 0;
            params.height = statusBarInset;
            setPadding(0, statusBarInset, 0, 0);
        }
    }

    public void setForceCover(boolean forceCover) {
        // Takes effect on the next draw, since no invalidate is made here.
        this.forceCover = forceCover;
    }
}
