/*
 * Serves a fixed list of already-built views as ViewPager pages. Each view itself is the page key,
 * so isViewFromObject is an identity check.
 */
package com.torbedor.iReader.cloud3.ui;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CloudAdapterViewPager extends PagerAdapter {
    public List<View> views;

    public CloudAdapterViewPager(List<View> views) {
        this.views = views;
    }

    /**
     * 重写父类方法实现从ViewPager移除page
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the list keeps it, so instantiateItem can add it again.
        container.removeView(views.get(position));
    }

    // 获取当前窗口页面的总数
    public int getCount() {
        // A null list gives zero pages.
        return views == null ? 0 : views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return super.getItemPosition(object);
    }

    // 初始化position位置的界面
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0 to 3 have fixed titles; any other position gets an empty string.
        switch (position) {
            case 0:
                return "书籍";
            case 1:
                return "听书";
            case 2:
                return "预订";
            case 3:
                return "笔记本";
        }

        return "";
    }

    // 联系viewpager与view，返回boolean
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
