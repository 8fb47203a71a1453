package com.torbedor.iReader.ui.adapter;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;

import java.util.ArrayList;

import app.plugin.PageRouter;
import zalverel.fragment.FragmentClient;

/**
 * The pages of the book store, one channel each. A channel's page is built the first time it is
 * shown, from its url, and kept in the channel's FragmentClient for as long as the channel lives,
 * so swiping back to it shows it as it was left. The page in front is resumed, the others paused;
 * the parent fragment forwards its own lifecycle to getCurrentFragment.
 */
public class ChannelPagerAdapter extends PagerAdapter {

    public interface OnChannelSelectedListener {
        void onChannelSelected(int position);
    }

    public final CoverFragmentManager mCoverFragmentManager;
    public ArrayList<Channel> mChannels;
    public final CustomNestedScrollView mScrollView;
    public final BaseFragment mParent;
    public ViewPager mViewPager;
    public BaseFragment mCurrentFragment;
    public OnChannelSelectedListener mOnChannelSelectedListener;

    public ChannelPagerAdapter(CoverFragmentManager manager, ArrayList<Channel> channels,
                               CustomNestedScrollView scrollView, BaseFragment parent) {
        mCoverFragmentManager = manager;
        mChannels = channels;
        mScrollView = scrollView;
        mParent = parent;
    }

    /** Tells the selection listener about each page that comes to the front. */
    public void bindViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mScrollView != null) {
                    mScrollView.scrollTo(0, 0);
                }
                if (mOnChannelSelectedListener != null) {
                    mOnChannelSelectedListener.onChannelSelected(position);
                }
            }
        });
    }

    public void setOnChannelSelectedListener(OnChannelSelectedListener listener) {
        mOnChannelSelectedListener = listener;
    }

    public ArrayList<Channel> getChannels() {
        return mChannels;
    }

    /** Replaces the channels and rebuilds the pages; null empties the pager. */
    public void setChannels(ArrayList<Channel> channels) {
        mChannels = channels;
        notifyDataSetChanged();
    }

    public BaseFragment getCurrentFragment() {
        return mCurrentFragment;
    }

    /** The page of a channel was replaced by another fragment, which now stands for it. */
    public void onReplaceFragment(BaseFragment oldOne, BaseFragment newOne) {
        if (mChannels == null) {
            return;
        }
        for (Channel channel : mChannels) {
            if (channel != null && channel.mFragmentClient != null && channel.mFragmentClient.getFragment() == oldOne) {
                channel.mFragmentClient = new FragmentClient(newOne);
            }
        }
        if (mCurrentFragment == oldOne) {
            mCurrentFragment = newOne;
        }
    }

    @Override
    public int getCount() {
        return mChannels == null ? 0 : mChannels.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Channel channel = mChannels.get(position);
        return channel == null ? "" : channel.name;
    }

    @Override
    public int getItemPosition(Object object) {
        // Pages are rebuilt when the channels change.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FrameLayout page = new FrameLayout(container.getContext());
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        Channel channel = mChannels.get(position);
        if (channel == null) {
            return page;
        }
        BaseFragment fragment = channel.mFragmentClient == null ? null : channel.mFragmentClient.getFragment();
        if (fragment == null) {
            fragment = createFragment(channel);
            if (fragment == null) {
                return page;
            }
            channel.mFragmentClient = new FragmentClient(fragment);
            fragment.setParentCallbak(mParent);
            fragment.setCoverFragmentManager(mCoverFragmentManager);
            mCoverFragmentManager.hostFragment(fragment, page);
        } else if (fragment.getView() != null) {
            // A page built before moves into its new frame.
            View view = fragment.getView();
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            page.addView(view);
        }
        return page;
    }

    private BaseFragment createFragment(Channel channel) {
        Bundle bundle = new Bundle();
        bundle.putString("url", channel.url);
        BaseFragment fragment = PageRouter.createFragment(channel.url, bundle);
        if (fragment == null && channel.url != null) {
            fragment = WebFragment.newInstanceWithUrl(channel.url);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page's fragment lives on in its channel; only the frame goes.
        View page = (View) object;
        if (page instanceof ViewGroup) {
            ((ViewGroup) page).removeAllViews();
        }
        container.removeView(page);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        Channel channel = mChannels == null || position >= mChannels.size() ? null : mChannels.get(position);
        BaseFragment fragment = channel == null || channel.mFragmentClient == null ? null : channel.mFragmentClient.getFragment();
        if (fragment == mCurrentFragment) {
            return;
        }
        if (mCurrentFragment != null) {
            mCurrentFragment.onPause();
        }
        mCurrentFragment = fragment;
        if (fragment != null) {
            fragment.onResume();
        }
    }
}
