package com.torbedor.iReader.message.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.ui.fragment.MessageBaseFragment;

import java.util.List;

/**
 * Pages of the message centre: the views of its tab fragments (notices first, then messages),
 * which the message page has created already.
 */
public class MessagePagerAdapter extends PagerAdapter {

    /**
     * Tab titles in page order.
     */
    private static final String[] TITLES = {"通知", "消息"};

    private final List<MessageBaseFragment> fragments;

    public MessagePagerAdapter(List<MessageBaseFragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = fragments.get(position).getView();
        if (view != null && view.getParent() != container) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position < TITLES.length ? TITLES[position] : "";
    }
}
