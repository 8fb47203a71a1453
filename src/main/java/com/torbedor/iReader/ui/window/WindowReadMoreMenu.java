/*
 * Builds a bottom-anchored "more" menu over a semi-transparent full-window layer, configured from
 * the window's public fields, book info and listener. Callers set book info, menu flags (through
 * resetMenuStatus) and the listener before build, because build reads them once when it creates
 * the ReadMoreLayout. The detail and cancel buttons report their choice to the ListenerSite as a
 * MenuItem, and cancel also closes the window. Enter and exit slide animations share the
 * isAnimating flag, so a new animation is ignored while one is still marked running.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.knowledge.widget.ReadMoreLayout;
import com.torbedor.iReader.knowledge.widget.ReadMoreMenu;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import app.chm.reader.BaseBookReader;

public class WindowReadMoreMenu extends AbsWindow {
    public MenuItem menuItem;
    public ReadMoreLayout readMoreLayout;
    /**
     * Set when an enter or exit animation starts; the enter animation clears it on its own end,
     * while the exit animation hands its end to the inherited mAnimationListener.
     */
    public boolean isAnimating;
    /**
     * These ten values are passed in this order to setMenuStatus during build; resetMenuStatus
     * fills them by position, so changes after build do not reach an existing menu.
     */
    public boolean isShowProgress;
    public boolean isLandscape;
    public boolean showBottomBar;
    public boolean showCover;
    public boolean isBookmarked;
    public boolean isShowMenuItem;
    public boolean isFullScreen;
    public int displayMode;
    public boolean isNightMode;
    public boolean isFromShelf;
    public ListenerSite listenerSite;
    public BaseBookReader bookInfo;


    public WindowReadMoreMenu(Context context) {
        super(context);
    }

    public WindowReadMoreMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadMoreMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int style) {
        super.build(style);
        View view = new View(getContext());
        // Dimming layer, added to the root before the menu so the menu draws above it.
        view.setBackgroundColor(0x80000000);
        RelativeLayout.LayoutParams lpsover = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lpsover);
        addRoot(view);
        // Item that the cancel button forwards to the listener before closing.
        menuItem = new MenuItem("", 0, -1);


        readMoreLayout = new ReadMoreLayout(getContext());
        // A listener set before build is pushed into the new menu here; one set later goes through
        // setListenerSite.
        if (listenerSite != null) {
            readMoreLayout.menu.setListenerSite(listenerSite);
        }
        // Stays true when there is no book info or no book item; otherwise the type and ID check
        // below decides.
        boolean canShowDetail = true;

        if (bookInfo != null && bookInfo.getBookItem() != null) {
            // True only for type 28 or book ID 0, e.g. type 5 with ID 123 gives false.
            canShowDetail = (bookInfo.getBookItem().mType == 28) || bookInfo.getBookItem().mBookID == 0;
        }
        readMoreLayout.menu.setMenuStatus(isShowProgress, isLandscape, showBottomBar, showCover, isBookmarked, isShowMenuItem,
                isFullScreen, displayMode, isNightMode, isFromShelf, canShowDetail);
        readMoreLayout.setBookInfo(bookInfo);
        readMoreLayout.detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listenerSite != null) {
                    MenuItem item = new MenuItem("", R.drawable.menu_more_detail, 16);
                    listenerSite.onSite(item);
                }
            }
        });
        readMoreLayout.cancelView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Repeated fast taps return early, so the listener is not notified twice and close
                // is not called twice.
                if (Util.inQuickClick()) {
                    return;
                }
                if (listenerSite != null && menuItem != null) {
                    listenerSite.onSite(menuItem);
                }
                // Runs even with no listener, so cancel always closes the window.
                close();
            }
        });
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pins the wrap-content menu to the bottom of the window, above the dimming layer.
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        readMoreLayout.setLayoutParams(lps);
        addRoot(readMoreLayout);
    }

    @Override
    public void onCloseAnimation() {
        // Skips a close request while an animation is marked running.
        if (this.isAnimating) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.options_panel_exit);
        // If the animation cannot be loaded, nothing starts and isAnimating stays false.
        if (animation != null) {
            this.isAnimating = true;
            animation.setDuration(200);
            animation.setAnimationListener(mAnimationListener);
            readMoreLayout.startAnimation(animation);
        }
    }

    @Override
    public void onEnterAnimation() {
        if (this.isAnimating) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(this.getContext(), R.anim.options_panel_enter);
        if (animation != null) {
            this.isAnimating = true;
            animation.setDuration(200);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Lets the next open or close animation run.
                    isAnimating = false;
                }
            });
            readMoreLayout.startAnimation(animation);
        }
    }

    @Override
    public boolean contains(float x, float y) {
        // Reports a hit only strictly inside the menu's vertical span and between its left edge
        // and its width value; points on an edge count as outside.
        int top = readMoreLayout.getTop();
        int left = readMoreLayout.getLeft();
        int height = readMoreLayout.getHeight();
        if (x > left && x < readMoreLayout.getWidth() && y > top && y < top + height) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the ten arguments into the status fields by position; takes effect only on a later
     * build.
     */
    public void resetMenuStatus(boolean isSeekBar, boolean isLandscape, boolean isShowBottomBar, boolean isNightModel, boolean isBookmarked, boolean isEInk,
                                boolean isShowSetting, int isGestureMode, boolean isVerticalSeekBar, boolean isBookShelf) {
        this.isShowProgress = isSeekBar;
        this.isLandscape = isLandscape;
        this.showBottomBar = isShowBottomBar;
        this.showCover = isNightModel;
        this.isBookmarked = isBookmarked;
        this.isShowMenuItem = isEInk;
        this.isFullScreen = isShowSetting;
        this.displayMode = isGestureMode;
        this.isNightMode = isVerticalSeekBar;
        this.isFromShelf = isBookShelf;
    }

    public void setBookInfo(BaseBookReader bookInfo) {
        this.bookInfo = bookInfo;
    }

    /**
     * Stores the listener for build and, if the menu already exists, passes it straight to its
     * ReadMoreMenu.
     */
    public void setListenerSite(ListenerSite listenerSite) {
        this.listenerSite = listenerSite;
        if (readMoreLayout != null) {
            ReadMoreMenu menu = readMoreLayout.menu;
            if (menu != null) {
                menu.setListenerSite(listenerSite);
            }
        }

    }
}
