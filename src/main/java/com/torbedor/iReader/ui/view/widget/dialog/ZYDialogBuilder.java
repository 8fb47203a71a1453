/*
 * Collects the settings for a ZYDialog, including window size, format, dim, gravity, animation,
 * background, content view, margins, padding and listeners, in public fields that chained setters
 * fill in. create() passes the builder itself to the ZYDialog constructor, so settings should be
 * made before that call. Many int and float fields start at the INVALID sentinel, and several
 * getters turn that sentinel into a fallback: the theme falls back to dialog_default, and the
 * animation is derived from gravity. The content view is resolved lazily from either a supplied
 * View or a layout resource.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;

import java.util.Arrays;

public class ZYDialogBuilder {
    public final static int transparentColorRes = android.R.color.transparent;
    /**
     * Sentinel meaning "not set". It is shared by the int fields and by dimAmount, where it widens
     * to a float. Getters such as getTheme and getAnimationId compare against it before falling
     * back to defaults.
     */
    public final static int INVALID = -9527;
    public Context context;
    public int theme = INVALID;
    public boolean immersive;
    public boolean transparent;
    public int windowFlags = INVALID;
    public int backgroundResource = android.R.color.white;
    public int windowFormat = INVALID;
    public float dimAmount = INVALID;
    public int windowSoftInputMode = INVALID;
    public int windowWidth = INVALID;
    public int windowHeight = INVALID;
    /**
     * Holds four entries in left, top, right, bottom order, matching the padding array. The
     * constructor fills every entry with INVALID, so a side that was never assigned reads as unset
     * rather than zero.
     */
    public final int[] margin = new int[4];
    public boolean marginSet = false;
    public final int[] padding = new int[4];
    public boolean paddingSet = false;
    /**
     * The default gravity of BOTTOM also picks the bottom slide animation when animationId stays
     * INVALID.
     */
    public int gravity = Gravity.BOTTOM;
    public OnZYShowListener onZYShowListener;
    public OnZYCommonListener onZYCommonListener;
    public OnZYClickListener onZYClickListener;
    public OnZYItemClickListener onZYItemClickListener;
    public OnZYKeyListener onZYKeyDownListener;
    public DialogInterface.OnCancelListener onCancelListener;
    public DialogInterface.OnDismissListener onDismissListener;
    public DialogInterface.OnKeyListener onKeyListener;
    public boolean canceledOnTouchOutside = true;
    public boolean cancelable = true;
    public boolean useAnimation = true;
    public int animationId = INVALID;
    /**
     * Offsets, like contentLayoutId below, read as unset until assigned.
     */
    public int offsetX = INVALID;
    public int offsetY = INVALID;
    public float radiusX;
    public float radiusY;
    public int contentLayoutId = INVALID;
    public View rootView, content;
    /**
     * Stays null until setContentHeight creates it.
     */
    public FrameLayout.LayoutParams contentParams = null;
    public Object extInfo;
    public boolean hideNavigationBar;

    /**
     * A null context fails at once, because getContentView later needs it to inflate layouts.
     * Padding is not filled here, so its entries start at 0.
     */
    public ZYDialogBuilder(Context context) {
        if (context == null) {
            throw new NullPointerException("Context may not be null");
        }
        this.context = context;
        Arrays.fill(margin, INVALID);
    }

    public ZYDialogBuilder setBackgroundResource(int color) {
        backgroundResource = color;
        return this;
    }

    /**
     * The transparent flag takes priority over any resource given to setBackgroundResource. When
     * it is true, the stored value is kept but ignored.
     */
    public int getBackgroundResource() {
        if (getIsTransparent()) {
            return transparentColorRes;
        }

        return backgroundResource;

    }

    public ZYDialogBuilder setWindowWidth(int windowWidth) {
        this.windowWidth = windowWidth;
        return this;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public ZYDialogBuilder setWindowFormat(int windowFormat) {
        this.windowFormat = windowFormat;
        return this;
    }

    public int getWindowFormat() {
        return windowFormat;
    }

    public ZYDialogBuilder setContent(View content) {
        this.content = content;
        return this;
    }

    /*
     * 如果设置了 contentView 以 contentView 为准
     * 如果 contentView 为null ，则用 resId 加载布局
     *
     */

    private View resolveContentView(Context context, int resId, View fieldBuilderContentView) {
        // When a content View was supplied it wins outright. Otherwise the layout is inflated with
        // a null parent, so Android ignores the layout root's own layout_ attributes. If neither
        // is set, the null content field is returned.
        if (fieldBuilderContentView != null) {
            return fieldBuilderContentView;
        } else if (resId != INVALID) {
            return LayoutInflater.from(context).inflate(resId, null);
        }
        return fieldBuilderContentView;
    }

    /**
     * When content is null and contentLayoutId is set, each call inflates a new View. Two calls
     * therefore return two different instances.
     */
    public View getContentView() {
        return resolveContentView(context, contentLayoutId, content);
    }

    public ZYDialogBuilder setRootView(View rootView) {
        this.rootView = rootView;
        return this;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * The same radius is applied to both axes. getRadiusX and getRadiusY then return equal values
     * until the fields are written directly.
     */
    public ZYDialogBuilder setRadius(float radius) {
        this.radiusX = radius;
        this.radiusY = radius;
        return this;
    }

    public float getRadiusX() {
        return radiusX;
    }

    public float getRadiusY() {
        return radiusY;

    }

    public ZYDialogBuilder setAnimationId(int resId) {
        animationId = resId;
        return this;
    }

    /**
     * An explicit animation id always wins. Otherwise the default gravity BOTTOM yields
     * Animation_ZYDialog_Bottom.
     */
    public int getAnimationId() {
        return animationId == INVALID ? animationForGravity(gravity) : animationId;
    }


    public ZYDialogBuilder setUseAnimation(boolean use) {
        useAnimation = use;
        return this;
    }

    public boolean getUseAnimation() {
        return useAnimation;
    }


    public int getWindowSoftInputMode() {
        return windowSoftInputMode;
    }

    public ZYDialogBuilder setTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public int getTheme() {
        // An unset theme falls back to dialog_default.
        return theme == INVALID ? R.style.dialog_default : theme;
    }

    public ZYDialogBuilder setDimAmount(float amount) {
        dimAmount = amount;
        return this;
    }

    public float getDimAmount() {
        return dimAmount;
    }

    public ZYDialogBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public int getGravity() {
        return gravity;
    }

    public Object getExtInfo() {
        return extInfo;
    }

    public ZYDialogBuilder setExtInfo(Object info) {
        this.extInfo = info;
        return this;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public ZYDialogBuilder setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        return this;
    }


    public int getOffsetY() {
        return offsetY;
    }

    public ZYDialogBuilder setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        return this;
    }


    public ZYDialogBuilder setTransparent(boolean b) {
        transparent = b;
        return this;
    }

    public boolean getIsTransparent() {
        return transparent;
    }

    public DialogInterface.OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    public DialogInterface.OnKeyListener getOnKeyListener() {
        return onKeyListener;
    }

    public DialogInterface.OnCancelListener getOnCancelListener() {
        return onCancelListener;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the builder's own final array, not a copy. Writing into it changes the margins the
     * dialog will see without touching marginSet.
     */
    public int[] getMargin() {
        return margin;
    }

    public FrameLayout.LayoutParams getContentParams() {
        return contentParams;
    }

    /**
     * Also the live array. Entries default to 0 until setPadding runs.
     */
    public int[] getPadding() {
        return padding;
    }

    /**
     * The checks run in order on full bit masks. For example, Gravity.TOP |
     * Gravity.CENTER_HORIZONTAL contains all of TOP's bits, so it yields the top animation.
     * Gravity.CENTER contains neither TOP's nor BOTTOM's full bits, so it reaches the center
     * check. A plain horizontal gravity such as LEFT matches none of the three and returns 0.
     */
    private int animationForGravity(int gravity) {
        if ((gravity & Gravity.TOP) == Gravity.TOP)
            return R.style.Animation_ZYDialog_Top;
        else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM)
            return R.style.Animation_ZYDialog_Bottom;
        else if ((gravity & Gravity.CENTER) == Gravity.CENTER)
            return R.style.Animation_ZYDialog_Center;
        return 0;
    }

    /**
     * The first call creates full-width params anchored at BOTTOM, whatever the builder's gravity
     * is. Later calls change only the height, so the width and gravity from the first call are
     * kept.
     */
    public ZYDialogBuilder setContentHeight(int height) {
        if (contentParams == null) {
            contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM);
        } else {
            contentParams.height = height;
        }
        return this;
    }

    /**
     * @param left   左
     * @param top    上
     * @param right  右
     * @param bottom 下
     * @return
     */
    public ZYDialogBuilder setPadding(int left, int top, int right, int bottom) {
        // The order is left, top, right, bottom, the same as margin. paddingSet lets callers tell
        // an explicit all-zero padding apart from the untouched default.
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
        paddingSet = true;
        return this;
    }

    public boolean isSetPadding() {
        return paddingSet;
    }

    /**
     * Each call builds a new ZYDialog from this same builder. Changing the builder afterwards
     * affects any later create calls.
     */
    public ZYDialog create() {
        return new ZYDialog(this);
    }

    public ZYDialogBuilder setOnZYCommonListener(OnZYCommonListener listener) {
        this.onZYCommonListener = listener;
        return this;
    }

    public OnZYCommonListener getOnZYCommonListener() {
        return onZYCommonListener;
    }


    public OnZYShowListener getOnZYShowListener() {
        return onZYShowListener;
    }


    public ZYDialogBuilder setOnZYItemClickListener(OnZYItemClickListener onZYItemClickListener) {
        this.onZYItemClickListener = onZYItemClickListener;
        return this;
    }

    public OnZYItemClickListener getOnZYItemClickListener() {
        return onZYItemClickListener;
    }


    public ZYDialogBuilder setOnZYClickListener(OnZYClickListener onZYClickListener) {
        this.onZYClickListener = onZYClickListener;
        return this;
    }

    public OnZYClickListener getOnZYClickListener() {
        return onZYClickListener;
    }


    /**
     * Reports only the marginSet flag, not whether the margin entries still hold INVALID.
     */
    public boolean isSetMargin() {
        return marginSet;
    }

    /**
     * The listener is stored in onZYKeyDownListener and read back through getOnZYKeyDownListener,
     * despite this setter's different name.
     */
    public ZYDialogBuilder setOnZYKeyCallbackListener(OnZYKeyListener keyDownListener) {
        this.onZYKeyDownListener = keyDownListener;
        return this;
    }

    public OnZYKeyListener getOnZYKeyDownListener() {
        return onZYKeyDownListener;
    }

    public ZYDialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    public boolean isCanceledOnTouchOutside() {
        return canceledOnTouchOutside;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public ZYDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ZYDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }

    public ZYDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
        return this;
    }

    public boolean getHideNavigationBar() {
        return hideNavigationBar;
    }

    public ZYDialogBuilder setHideNavigationBar(boolean hideNavigationBar) {
        this.hideNavigationBar = hideNavigationBar;
        return this;
    }

    /**
     * immersive has no chained setter in this class; it changes only when the public field is
     * written directly.
     */
    public boolean isImmersive() {
        return immersive;
    }
}
