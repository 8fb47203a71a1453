/*
 * Builds the bookshelf header banner as a FrameLayout whose content rebuildHeader recreates from
 * scratch: a recommendation video view when BookshelfRecVideoManager reports a playable video,
 * otherwise a DigestLayoutNew in free mode or a DigestLayout. A themed decoration view is layered
 * over that content by updateHeaderDecoration. headerHeight is computed once in initHeader and
 * serves as the scale for setHeaderTranslation and for placing the decoration. The disabled flag
 * and the lifecycle calls are passed on to the video view only while one exists, and the context
 * must be an ActivityBase.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.sign.DigestLayout;
import com.torbedor.iReader.sign.DigestLayoutNew;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import app.shelf.BookshelfRecVideoManager;

/**
 * 书架头部Banner (日签 + 播放器)
 */
public class ViewHeadLayout extends FrameLayout {
    /**
     * Starts as STATUS_BOOK and is only changed by setStatusDefault and setStatusBook.
     */
    public Status            status = Status.STATUS_BOOK;
    public DigestLayout      digestLayout;
    public DigestLayoutNew   digestLayoutNew;
    public View              decorationView;
    /**
     * Theme pixel offset that keeps the decoration this far above the translation applied to the
     * other children.
     */
    public int               decorationTop;
    public ShelfRecVideoParentView recVideoView;
    /** 为 true 时拦截所有触摸事件 */
    public boolean           disabled;
    /**
     * Fixed once in initHeader; setHeaderTranslation multiplies it by the ratio.
     */
    public int               headerHeight;
    public ActivityBase activity;

    public ViewHeadLayout(Context context) {
        super(context);
        initHeader(context);
    }

    public ViewHeadLayout(Context context, AttributeSet attrs) {
        super(context);
        initHeader(context);
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Both checks are needed: the view must exist and the manager must still report a playable
     * video.
     */
    public boolean isRecVideoShown() {
        return recVideoView != null && BookshelfRecVideoManager.hasPlayableVideo();
    }

    private void setStatusDefault() {
        status = Status.STATUS_DEFAULT;
    }

    /** 计算顶部偏移量 */
    private int computeTopOffset() {
        // With a video the manager's spacing is used; otherwise 30dp in free mode and 25dp outside
        // it. The result is subtracted from the DigestLayout height.
        if (BookshelfRecVideoManager.hasPlayableVideo()) {
            return BookshelfRecVideoManager.getSpacingPx();
        } else {
            return FreeControl.getInstance().isCurrentFreeMode() ? Util.dipToPixel(getContext(), 30) : Util.dipToPixel(getContext(), 25);
        }
    }

    /**
     * 处理透明通用栏模式
     */
    private void initHeader(Context context) {
        // The cast throws ClassCastException for any context that is not an ActivityBase.
        activity = (ActivityBase) context;
        // In transparent status bar mode the status bar height is added to the title bar height
        // and default top padding.
        if (activity.isTransparentStatusBarAble()) {
            headerHeight = this.getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height) + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding) + Util.getStatusBarHeight();
        } else {
            headerHeight = this.getResources().getDimensionPixelSize(R.dimen.bookshelf_titlebar_height) + getResources().getDimensionPixelOffset(R.dimen.bookshelf_default_top_padding);
        }
        // headerHeight must be set first, because updateHeaderDecoration uses it for the
        // decoration's starting translation.
        rebuildHeader(context);
    }

    /**
     * Re-applies the height to an existing DigestLayout only. Example: shelf header height 400px
     * with a top offset of 75px gives a 325px tall digest.
     */
    public void updateDigestHeight() {
        if (digestLayout != null) {
            int top = computeTopOffset();
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    BookSHUtil.getShelfHeaderHeight() - top);
            digestLayout.setLayoutParams(lp);
        }
    }

    /**
     * The old video view is released before the views are removed, and all child references are
     * cleared so the other methods don't act on detached views; clearing decorationView lets
     * updateHeaderDecoration add it again after removeAllViews.
     */
    public void rebuildHeader(Context context) {
        if (recVideoView != null) {
            recVideoView.release();
        }
        removeAllViews();
        recVideoView = null;
        digestLayoutNew = null;
        digestLayout = null;
        decorationView = null;
        int top = computeTopOffset();
        if (BookshelfRecVideoManager.hasPlayableVideo()) {
            recVideoView = new ShelfRecVideoParentView(context);
            // A freshly built video view takes the current disabled state.
            recVideoView.setDisable(disabled);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = lp.rightMargin = APP.getResources().getDimensionPixelSize(R.dimen.shelf_rec_margin_hor);
            addView(recVideoView, lp);
        } else {
            if (FreeControl.getInstance().isCurrentFreeMode()) {
                digestLayoutNew = new DigestLayoutNew(context);
                digestLayoutNew.setId(R.id.bookshelf_sign_new);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                addView(digestLayoutNew, lp);
            } else {
                digestLayout = new DigestLayout(context);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        BookSHUtil.getShelfHeaderHeight() - top);
                digestLayout.setId(R.id.bookshelf_sign);
                addView(digestLayout, lp);
            }
        }
        // Runs last, so the decoration is added after the content and drawn above it.
        updateHeaderDecoration();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true keeps every touch away from the children while disabled.
        if (disabled) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void destroyRecVideo() {
        if (recVideoView != null) {
            recVideoView.release();
        }
    }

    public void onShelfHidden() {
        if (recVideoView != null) {
            recVideoView.pauseIfPlaying();
        }
    }

    /**
     * The flag is stored so that a video view built later by rebuildHeader receives it too.
     */
    public void setDisable(boolean disable) {
        disabled = disable;
        if (recVideoView != null) {
            recVideoView.setDisable(disable);
        }
    }

    public void setDisableFirstAutoPlay(boolean disableFirstAutoPlay) {
        if (recVideoView != null) {
            recVideoView.setDisableFirstAutoPlay(disableFirstAutoPlay);
        }
    }

    public void setScrollRatio(float ratio) {

    }

    /**
     * The ratio is capped at 1, so the largest shift is headerHeight; there is no lower cap.
     * Example: headerHeight 200 and ratio 0.5 move the content down 100px and the decoration 100 -
     * decorationTop.
     */
    public void setHeaderTranslation(float ratio) {
        if (ratio > 1) {
            ratio = 1;
        }
        if (digestLayout != null) {
            digestLayout.setTranslationY((int) (headerHeight * ratio));
        }
        if (digestLayoutNew != null) {
            digestLayoutNew.setTranslationY((int) (headerHeight * ratio));
        }
        if (recVideoView != null) {
            recVideoView.setTranslationY((int) (headerHeight * ratio));
        }
        if (decorationView != null) {
            // At ratio 1 this equals the starting translation set in updateHeaderDecoration.
            decorationView.setTranslationY((int) (headerHeight * ratio) - decorationTop);
        }
    }

    /*
     * 设为书架模式
     */
    public void setStatusBook() {
        status = Status.STATUS_BOOK;
    }

    public void translateRecVideo(float alpha) {
        if (recVideoView != null) {
            recVideoView.onSlide(alpha);
        }
    }

    public void showRecVideo() {
        if (recVideoView != null) {
            recVideoView.resumeIfNeeded();
        }
    }

    public void hideRecVideo() {
    }

    public void resumeRecVideo() {
        if (recVideoView != null) {
            recVideoView.onFragmentResume();
        }
    }

    public void pauseRecVideo() {
        if (recVideoView != null) {
            recVideoView.onFragmentPause();
        }
    }

    public void updateHeaderDecoration() {
        if (ThemeManager.getInstance().getBoolean(R.bool.has_shelf_header_decoration)) {
            // A new view is also made when the old one was detached, for example after
            // removeAllViews in rebuildHeader.
            if (decorationView == null || decorationView.getParent() == null) {
                decorationView = new View(getContext());
                decorationTop = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_decoration_top);
                int width = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_decoration_width);
                int height = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shelf_decoration_height);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                addView(decorationView, lp);
                // Matches what setHeaderTranslation(1) would apply.
                decorationView.setTranslationY(headerHeight - decorationTop);
            }
            // The drawable is fetched again on every call, so a theme change also updates an
            // existing decoration.
            Drawable drawable = ThemeManager.getInstance().getDrawable(R.drawable.theme_shelf_header_decoration);
            decorationView.setBackgroundDrawable(drawable);
        } else {
            // Only an attached decoration is removed and its reference cleared.
            if (decorationView != null && decorationView.getParent() != null) {
                this.removeView(decorationView);
                decorationView = null;
            }
        }
    }

    public enum Status {
        STATUS_DEFAULT,
        STATUS_BOOK,
    }

}
