/*
 * Presents a single-page guide in a ViewPager, built in code inside a white FrameLayout, that is
 * left through its start button. The button's click comes back to onClick, which calls finish, and
 * finish adds a slide-out exit transition. Back presses are swallowed, so the button is the way
 * out. In legacy status bar mode, a strip in the status bar color is laid over the top of the
 * pager.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

import zalverel.util3.StatusBarUtil;

import java.util.ArrayList;

public class UpdateUserGuideActivity extends ActivityBase implements View.OnClickListener {

    public FrameLayout rootLayout;

    /**
     * Every close goes through here, so leaving always plays the push_right_out exit animation
     * after the base finish.
     */
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.push_right_out);
    }

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public void onClick(View v) {
        finish();    //直接退出
    }

    @Override
    public boolean isSupportStartShowAd() {
        return false;
    }

    /**
     * Left empty so the back key does not close the guide.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void setCurrAcvitity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window background is set to a fully transparent color and the decor background is
        // removed, so the visible background comes from rootLayout, which is set to white further
        // down.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.getWindow().getDecorView().setBackgroundDrawable(null);
        final ViewPager viewPager = new ViewPager(this);
        ArrayList<View> viewList = new ArrayList<>();
        View view;

        // The page is inflated with the application context and no parent, and its start button is
        // wired to this activity's onClick.
        view = View.inflate(APP.getAppContext(), R.layout.select_book_viewpager_second, null);
        view.findViewById(R.id.btn_start).setOnClickListener(UpdateUserGuideActivity.this);
        viewList.add(view);

        final SelBookPagerAdapter selBookPagerAdapter = new SelBookPagerAdapter(viewList);
        viewPager.setAdapter(selBookPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        rootLayout = new FrameLayout(this);

        final FrameLayout.LayoutParams pagerLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rootLayout.addView(viewPager, pagerLp);

        final FrameLayout.LayoutParams skipLp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        skipLp.gravity = Gravity.RIGHT | Gravity.TOP;
        skipLp.topMargin = Util.dipToPixel2(StatusBarUtil.statusBarMode >= 2 ? IreaderApplication
              .getInstance() : IreaderApplication.getInstance(), StatusBarUtil.statusBarMode >= 2 ? 38 : 18);
        skipLp.rightMargin = Util.dipToPixel2(IreaderApplication.getInstance(), 15);
        // In legacy status bar mode, a view exactly as tall as the status bar and filled with its
        // color is added after the pager. The FrameLayout therefore draws it on top of the pager's
        // upper edge.
        if (StatusBarUtil.isLegacyMode()) {
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util
                  .getStatusBarHeight());
            final View cover = new View(this);
            cover.setBackgroundColor(StatusBarUtil.getStatusBarColor());
            rootLayout.addView(cover, lp);
        }

        rootLayout.setBackgroundColor(getResources().getColor(R.color.white));
        setContentView(rootLayout);
    }
}
