/*
 * ViewPager for folder pages that installs a custom scroller with a decelerate interpolator and a
 * fixed duration, and holds back paging in certain shelf states. The pager does not intercept
 * touches while the shelf mode is Edit_Normal, or while the attached fragment reports a popup
 * image or an empty shelf as shown; otherwise default interception applies. The fragment checks
 * apply only after setBookShelfFragment is called.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.ZYViewPagerScroller;

import zalverel.bookshelf.ShelfManager;

import java.lang.reflect.Field;

public class FolderViewPager extends ViewPager {

    public ZYViewPagerScroller scroller;
    public float lastTouchX;
    public BookShelfFragment bookShelfFragment;

    public FolderViewPager(Context context) {
        super(context);
        init(context);
        initScroller(context);
    }

    public FolderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        initScroller(context);
    }

    private void init(Context context) {
    }

    /**
     * ViewPager's scroller is a private field, so it is replaced by reflection; any failure is
     * logged and the pager keeps its default scroller.
     */
    private void initScroller(Context context) {
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            scroller = new ZYViewPagerScroller(context,
                    AnimationUtils.loadInterpolator(context, R.anim.interpolator_decelerate));
            scroller.setZYDuration(400);
            mScroller.set(this, scroller);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // In this mode the pager never takes touches away from its children.
        if (ShelfManager.getInstance().getShelfMode()
                == BookShelfFragment.ShelfMode.Edit_Normal) {
            return false;
        }

        // With no fragment attached only the default interception decides; with one, either
        // overlay flag blocks paging, and super runs only when both flags are false.
        return !(bookShelfFragment != null
                && (bookShelfFragment.isPopupImageShown()
                || bookShelfFragment.isEmptyShelfShown()))
                && super.onInterceptTouchEvent(ev);
    }

    public void setBookShelfFragment(BookShelfFragment bookShelfFragment) {
        this.bookShelfFragment = bookShelfFragment;
    }
}
