/*
 * Supplies a title bar menu item shown as text. TextMenuBuilder collects text, size, colour,
 * typeface, margins, padding and a click listener and fills in defaults, and build() passes them
 * to the four-margin constructor. getMenuView() lazily creates a centred TextView from the context
 * in the inherited mContextRef and caches it in mView. It returns the cached instance until that
 * context is collected, after which it returns null. Clicks are forwarded to the listener first
 * and then reported to the analytics tracker.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.torbedor.analytics.SensorsDataAutoTrackHelper;
import com.torbedor.analytics.SensorsDataInstrumented;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class TextMenu extends Menu<TextView> {
    /**
     * Fallback size in sp, used whenever the stored text size is 0 or negative.
     */
    public static final int DEFAULT_TEXT_SIZE = 16;
    private CharSequence text;
    private float textSize;
    private ColorStateList textColor;
    private Typeface typeface;


    /**
     * Passes only left and right margins to Menu and sets only horizontal padding; top and bottom
     * padding are not touched here.
     */
    public TextMenu(CharSequence text, float textSzie, int mMarginLeft, int mMarginRight, int mPaddingLeft, int mPaddingRight, ColorStateList
            textColor, Typeface typeface, OnMenuItemListener onMenuItemListener) {
        super(onMenuItemListener, mMarginLeft, mMarginRight);
        this.mPaddingLeft = mPaddingLeft;
        this.mPaddingRight = mPaddingRight;
        this.text = text;
        this.textSize = textSzie;
        this.textColor = textColor;
        this.typeface = typeface;
    }

    /**
     * Used by TextMenuBuilder.build(); passes four margins to Menu and sets padding on every side.
     */
    public TextMenu(CharSequence text, float textSzie, int mMarginTop, int mMarginButtom, int mMarginLeft, int mMarginRight, int mPaddingLeft, int
            mPaddingTop, int mPaddingRight, int mPaddingButtom, ColorStateList textColor, Typeface typeface, OnMenuItemListener onMenuItemListener) {
        super(onMenuItemListener, mMarginTop, mMarginButtom, mMarginLeft, mMarginRight);
        this.mPaddingLeft = mPaddingLeft;
        this.mPaddingRight = mPaddingRight;
        this.mPaddingTop = mPaddingTop;
        this.mPaddingBottom = mPaddingButtom;
        this.text = text;
        this.textSize = textSzie;
        this.textColor = textColor;
        this.typeface = typeface;
    }

    @Override
    public TextView getMenuView() {
        // No context reference means nothing can be built, so the cached view, possibly null, is
        // returned.
        if (mContextRef == null) {
            return mView;
        }
        Context context = mContextRef.get();
        // When the context has been collected, the cached view is released and null is returned
        // either way.
        if (context == null) {
            if (mView == null) {
                return mView;
            }
            mView = null;
            return mView;
        }
        if (mView != null) {
            return mView; // 如果自身已经有缓存，则直接返回
        }
        mView = new TextView(context); // 如果自身没有缓存，则新建
        mView.setGravity(Gravity.CENTER);

        // Padding is used in the units the caller supplied; the builder's horizontal defaults are
        // already converted to pixels.
        mView.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
        mView.setText(text);
        // The builder leaves textSize at 0 unless textSize(float) is called, so an unset size
        // becomes 16sp here. For example, textSize(18f) gives 18sp, while textSize(0f) or
        // textSize(-2f) gives 16sp.
        if (textSize > 0) {
            mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        } else {
            mView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
        }

        // The builder supplies 0xFF222222 when neither colour setter was called.
        mView.setTextColor(textColor);
        // A null typeface keeps the TextView's default font.
        if (typeface != null) {
            mView.setTypeface(typeface);
        }
        // Without a listener no click handler is installed, so clicks are neither forwarded nor
        // tracked.
        if (mOnMenuItemListener != null) {
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SensorsDataInstrumented
                public void onClick(View v) {
                    mOnMenuItemListener.onMenuItemClick(v);
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                }
            });
        }
        return mView;
    }


    public static class TextMenuBuilder {
        private CharSequence text;
        private float textSize;
        private int marginLeft;
        private int marginTop;
        private int marginRight;
        private int marginBottom;

        private int paddingLeft = 0;
        private int paddingTop = 0;
        private int paddingRight = 0;
        private int paddingBottom = 0;
        /**
         * Records whether either textColor setter ran, so build() applies the default colour only
         * when none was chosen.
         */
        private boolean textColorSet = false;

        //the textColor 0xFF222222
        private ColorStateList textColor;
        private Menu.OnMenuItemListener menuItemListener;
        private Typeface typeface;

        public TextMenuBuilder() {
            // Left and right padding default to 13dp converted to pixels; top and bottom default
            // to 0.
            paddingLeft = paddingRight = Util.dipToPixel(APP.getAppContext(), 13);
        }

        public TextMenu build() {
            // Checks the flag rather than textColor itself, so the default replaces only a colour
            // that was never set.
            if (!textColorSet) {
                textColor = ColorStateList.valueOf(0xFF222222);
            }
            return new TextMenu(text,
                    textSize,
                    marginLeft,
                    marginTop,
                    marginRight,
                    marginBottom,
                    paddingLeft,
                    paddingTop,
                    paddingRight,
                    paddingBottom,
                    textColor,
                    typeface,
                    menuItemListener);
        }

        /**
         * @param margin 下间距
         * @return this
         */
        public TextMenuBuilder marginBottom(int margin) {
            marginBottom = margin;
            return this;
        }


        /**
         * @param margin 左间距
         * @return this
         */
        public TextMenuBuilder marginLeft(int margin) {
            this.marginLeft = margin;
            return this;
        }

        /**
         * @param margin 右间距
         * @return this
         */
        public TextMenuBuilder marginRight(int margin) {
            marginRight = margin;
            return this;
        }

        /**
         * @param margin 上间距
         * @return this
         */
        public TextMenuBuilder marginTop(int margin) {
            marginTop = margin;
            return this;
        }


        /**
         * @param listener 菜单点击响应事件
         * @return this
         */
        public TextMenuBuilder menuItemClick(Menu.OnMenuItemListener listener) {
            this.menuItemListener = listener;
            return this;
        }


        /**
         * @param paddingButtom 菜单文字距离下边的补白
         * @return this
         */
        public TextMenuBuilder paddingButtom(int paddingButtom) {
            this.paddingBottom = paddingButtom;
            return this;
        }

        /**
         * @param paddingLeft 菜单文字距离左边的补白
         * @return this
         */
        public TextMenuBuilder paddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
            return this;
        }


        /**
         * @param paddingRight 菜单文字距离右边的补白
         * @return this
         */
        public TextMenuBuilder paddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
            return this;
        }

        /**
         * @param paddingTop 菜单文字距离上边的补白
         * @return this
         */
        public TextMenuBuilder paddingTop(int paddingTop) {
            this.paddingTop = paddingTop;
            return this;
        }

        /**
         * @param text 菜单文字内容
         * @return this
         */
        public TextMenuBuilder text(CharSequence text) {
            this.text = text;
            return this;
        }

        /**
         * @param color 菜单文字字体颜色
         * @return this
         */
        public TextMenuBuilder textColor(ColorStateList color) {
            this.textColor = color;
            this.textColorSet = true;
            return this;
        }

        /**
         * @param textSize 菜单文字字号
         * @return this
         */
        public TextMenuBuilder textSize(float textSize) {
            this.textSize = textSize;
            return this;
        }

        /**
         * @param typeface 菜单文字字体
         * @return this
         */
        public TextMenuBuilder typeFace(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /**
         * Wraps a single colour int so every view state uses it, and marks the colour as set just
         * like the ColorStateList overload.
         */
        public TextMenuBuilder textColor(int color) {
            this.textColor = ColorStateList.valueOf(color);
            this.textColorSet = true;
            return this;
        }
    }
}
