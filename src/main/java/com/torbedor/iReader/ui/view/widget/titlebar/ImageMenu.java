/*
 * Supplies a title bar menu item shown as an image. ImageMenuBuilder gathers the drawable,
 * margins, padding, click listener and background resource, and build() hands them to the
 * constructor, which passes the listener and margins up to Menu. getMenuView() creates the
 * ImageView lazily from the context held in the inherited mContextRef and caches it in mView. It
 * returns that same instance on later calls until the context is gone. Clicks go to the listener
 * first and then to the analytics tracker.
 */
package com.torbedor.iReader.ui.view.widget.titlebar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.torbedor.analytics.SensorsDataAutoTrackHelper;
import com.torbedor.analytics.SensorsDataInstrumented;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class ImageMenu extends Menu<ImageView> {


    private Drawable drawable;
    private int paddingLeft;
    private int paddingRight;
    private int backgroundRes;

    public ImageMenu(Drawable drawable, int mMarginLeft, int mMarginRight, int mPaddingLeft, int mPaddingRight, OnMenuItemListener onMenuItemListener, int backgroundResId) {
        super(onMenuItemListener, mMarginLeft, mMarginRight);
        this.drawable = drawable;
        this.paddingLeft = mPaddingLeft;
        this.paddingRight = mPaddingRight;
        this.backgroundRes = backgroundResId;
    }


    @Override
    public ImageView getMenuView() {
        // Without a context reference no view can be built, so whatever is cached, possibly null,
        // is returned as is.
        if (mContextRef == null) {
            return mView;
        }
        Context context = mContextRef.get();
        // Once the referenced context has been collected, the cached view is dropped and null is
        // returned in both branches, so callers must handle a null view.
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
        mView = new ImageView(context); // 如果自身没有缓存，则新建
        mView.setImageDrawable(drawable);
        // Only horizontal padding is applied; top and bottom stay 0.
        mView.setPadding(paddingLeft, 0, paddingRight, 0);
        // With no listener the view gets no click handler at all, so its clicks are not tracked
        // either.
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
        // 0 means no background; the builder's default is 0, so the view keeps its default
        // background unless backgroundRes(int) was called.
        if (backgroundRes != 0) {
            mView.setBackgroundResource(backgroundRes);
        }
        return mView;
    }


    public static class ImageMenuBuilder {

        private Drawable drawable;
        private int marginLeft;
        private int marginTop;
        private OnMenuItemListener listener;
        private int paddingLeft = 0;
        private int paddingRight = 0;
        private int backgroundRes = 0;

        public ImageMenuBuilder() {
            // Both horizontal paddings default to 13dp converted to pixels by Util.dipToPixel
            // against the app context; paddingLeft(int) and paddingRight(int) override them
            // afterwards.
            paddingLeft = paddingRight = Util.dipToPixel(APP.getAppContext(), 13);
        }


        /**
         * @param res 菜单的背景
         * @return this
         */
        public ImageMenuBuilder backgroundRes(int res) {
            backgroundRes = res;
            return this;
        }

        public ImageMenu build() {
            return new ImageMenu(drawable, marginLeft, marginTop, paddingLeft, paddingRight, listener, backgroundRes);
        }

        /**
         * 设置菜单 要显示的图
         *
         * @param resId 图标对应的资源id
         * @return this
         */
        public ImageMenuBuilder drawableResource(int resId) {
            // mutate() gives this menu a drawable whose state is not shared with other drawables
            // loaded from the same resource, so later changes such as tinting or alpha affect only
            // this icon.
            this.drawable = APP.getResources().getDrawable(resId).mutate();
            return this;
        }


        /**
         * 设置菜单 要显示的图
         *
         * @param drawable 图标
         * @return this
         */
        public ImageMenuBuilder drawable(Drawable drawable) {
            this.drawable = drawable;
            return this;
        }

        /**
         * 设置菜单 左边的间距
         *
         * @param marginLeft 间距
         * @return this
         */
        public ImageMenuBuilder marginLeft(int marginLeft) {
            this.marginLeft = marginLeft;
            return this;
        }


        /**
         * 设置菜单 上面的间距
         *
         * @param marginTop 间距
         * @return this
         */
        public ImageMenuBuilder marginTop(int marginTop) {
            this.marginTop = marginTop;
            return this;
        }


        /**
         * 设置菜单点击的响应事件
         *
         * @param listener 响应事件
         * @return this
         */
        public ImageMenuBuilder menuItemClick(OnMenuItemListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * 设置菜单文字距离左边的补白
         *
         * @param paddingLeft 补白
         * @return this
         */
        public ImageMenuBuilder paddingLeft(int paddingLeft) {
            this.paddingLeft = paddingLeft;
            return this;
        }


        /**
         * 设置菜单文字距离右边的补白
         *
         * @param paddingRight 补白
         * @return this
         */
        public ImageMenuBuilder paddingRight(int paddingRight) {
            this.paddingRight = paddingRight;
            return this;
        }

    }

}
