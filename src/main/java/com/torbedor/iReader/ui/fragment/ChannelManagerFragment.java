package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;

/**
 * Lets the user choose the channels of the book store: "my channels" on top and the other
 * channels below. A tap on another channel flies it to the end of mine; in edit mode a tap on one
 * of mine flies it back, unless it cannot be edited. Out of edit mode a tap on one of mine opens
 * it. On closing, the new order is stored and the listener gets my channels, the one to show and
 * whether the pages must be built again.
 */
public class ChannelManagerFragment extends BaseFragment {

    public interface OnCloseListener {
        void OnClose(ArrayList<Channel> list, int currentSelected, boolean reload);
    }

    private static final int COLUMNS = 4;
    private static final int FLY_DURATION = 300;

    /** My channels and the others as they are being edited. */
    public ArrayList<Channel> mUserChannelDatas = new ArrayList<>();
    public ArrayList<Channel> mOtherChannelDatas = new ArrayList<>();
    /** The lists the two grids show. */
    public ArrayList<Channel> mUserChannelList = new ArrayList<>();
    public ArrayList<Channel> mOtherChannelList = new ArrayList<>();
    public ChannelAdapter mUserAdapter;
    public ChannelAdapter mOtherAdapter;
    public ChannelGridView mUserChannelGridView;
    public ChannelGridView mOtherChannelGridView;
    /** The copy of a channel that flies from one grid to the other. */
    public View mAnimatingView;
    public UiHelper mUiHelper;

    public ArrayList<Channel> mOriginalChannels;
    public Channel mSelectedChannel;
    public int mCurrSelected;
    public boolean mEditMode;
    public boolean mClosed;
    public OnCloseListener mOnCloseListener;
    public TextView mEditButton;

    /**
     * args carries "currSelected", the page shown, and "original_channels", my channels.
     */
    public static ChannelManagerFragment newInstance(Bundle args) {
        ChannelManagerFragment fragment = new ChannelManagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mOnCloseListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCurrSelected = args.getInt("currSelected", 0);
            mOriginalChannels = args.getParcelableArrayList("original_channels");
        }
        if (mOriginalChannels == null) {
            mOriginalChannels = ChannelManager.getInstance().getFinalData().get(ChannelManager.KEY_CHANNEL_MY);
        }
        if (mOriginalChannels != null) {
            mUserChannelDatas.addAll(mOriginalChannels);
            if (mCurrSelected >= 0 && mCurrSelected < mOriginalChannels.size()) {
                mSelectedChannel = mOriginalChannels.get(mCurrSelected);
            }
        }
        ArrayList<Channel> more = ChannelManager.getInstance().getFinalData().get(ChannelManager.KEY_CHANNEL_MORE);
        if (more != null) {
            for (Channel channel : more) {
                if (!mUserChannelDatas.contains(channel)) {
                    mOtherChannelDatas.add(channel);
                }
            }
        }
        mUserChannelList.addAll(mUserChannelDatas);
        mOtherChannelList.addAll(mOtherChannelDatas);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.WHITE);
        mUiHelper = new UiHelper(root);
        int padding = Util.dipToPixel2(context, 16);

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(0, getIsImmersive() ? Util.getStatusBarHeight() : 0, 0, 0);

        RelativeLayout bar = new RelativeLayout(context);
        TextView title = newText("频道管理", 17, Color.rgb(0x22, 0x22, 0x22));
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.addView(title, titleParams);
        TextView close = newText("关闭", 15, Color.rgb(0x66, 0x66, 0x66));
        close.setPadding(padding, padding * 3 / 4, padding, padding * 3 / 4);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        });
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bar.addView(close, closeParams);
        page.addView(bar);

        ScrollView scroll = new ScrollView(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, 0, padding, padding);

        LinearLayout userHead = new LinearLayout(context);
        userHead.setOrientation(LinearLayout.HORIZONTAL);
        userHead.setGravity(Gravity.CENTER_VERTICAL);
        userHead.addView(newText("我的频道", 15, Color.rgb(0x22, 0x22, 0x22)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mEditButton = newText("编辑", 14, Color.rgb(0xE8, 0x55, 0x4D));
        mEditButton.setPadding(padding, padding / 2, 0, padding / 2);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(!mEditMode);
            }
        });
        userHead.addView(mEditButton);
        content.addView(userHead);

        mUserAdapter = new ChannelAdapter(mUserChannelList, true);
        mUserChannelGridView = newGrid(context, mUserAdapter);
        mUserChannelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onUserChannelClick(view, position);
            }
        });
        content.addView(mUserChannelGridView);

        TextView otherHead = newText("更多频道", 15, Color.rgb(0x22, 0x22, 0x22));
        otherHead.setPadding(0, padding, 0, padding / 2);
        content.addView(otherHead);
        mOtherAdapter = new ChannelAdapter(mOtherChannelList, false);
        mOtherChannelGridView = newGrid(context, mOtherAdapter);
        mOtherChannelGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                moveChannel(view, position, true);
            }
        });
        content.addView(mOtherChannelGridView);

        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    private TextView newText(String text, int sp, int color) {
        TextView view = new TextView(getActivity());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    private ChannelGridView newGrid(Context context, ChannelAdapter adapter) {
        ChannelGridView grid = new ChannelGridView(context);
        grid.setNumColumns(COLUMNS);
        int spacing = Util.dipToPixel2(context, 8);
        grid.setHorizontalSpacing(spacing);
        grid.setVerticalSpacing(spacing);
        grid.setSelector(new GradientDrawable());
        grid.setAdapter(adapter);
        return grid;
    }

    private void setEditMode(boolean edit) {
        mEditMode = edit;
        mEditButton.setText(edit ? "完成" : "编辑");
        mUserAdapter.notifyDataSetChanged();
    }

    private void onUserChannelClick(View view, int position) {
        if (!mEditMode) {
            // Opens the channel.
            mSelectedChannel = mUserChannelList.get(position);
            closePage();
            return;
        }
        Channel channel = mUserChannelList.get(position);
        if (channel.isEditable) {
            moveChannel(view, position, false);
        }
    }

    /**
     * Flies the channel at position to the other grid: from the others to the end of mine, or
     * from mine to the same place among the others. Where the places do not line up, it moves at
     * once.
     */
    private void moveChannel(View itemView, int position, boolean isToUser) {
        if (mAnimatingView != null && mAnimatingView.getParent() != null) {
            return;
        }
        ArrayList<Channel> from = isToUser ? mOtherChannelDatas : mUserChannelDatas;
        ArrayList<Channel> to = isToUser ? mUserChannelDatas : mOtherChannelDatas;
        if (position < 0 || position >= from.size()) {
            return;
        }
        Channel channel = from.get(position);
        if (position > to.size() || (isToUser && position != to.size())) {
            moveAtOnce(channel, isToUser);
            return;
        }
        ChannelGridView sourceGrid = isToUser ? mOtherChannelGridView : mUserChannelGridView;
        ChannelGridView targetGrid = isToUser ? mUserChannelGridView : mOtherChannelGridView;
        int[] start = mUiHelper.locationOf(itemView);
        int[] end = mUiHelper.slotOf(targetGrid, isToUser ? to.size() : position, itemView);

        mAnimatingView = mUiHelper.addCopy(itemView, channel.name, start);
        (isToUser ? mOtherAdapter : mUserAdapter).hideItem(position);

        ObjectAnimator x = ObjectAnimator.ofFloat(mAnimatingView, "translationX", start[0], end[0]);
        ObjectAnimator y = ObjectAnimator.ofFloat(mAnimatingView, "translationY", start[1], end[1]);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(x, y);
        set.setDuration(FLY_DURATION);
        set.addListener(new ChannelManagerAnimatorListener(this, isToUser, position, channel));
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mUserChannelGridView.setIsToOtherGridAnimating(false);
            }
        });
        set.start();
    }

    private void moveAtOnce(Channel channel, boolean isToUser) {
        if (isToUser) {
            mOtherChannelDatas.remove(channel);
            mUserChannelDatas.add(channel);
        } else {
            mUserChannelDatas.remove(channel);
            mOtherChannelDatas.add(0, channel);
        }
        mUserChannelList.clear();
        mUserChannelList.addAll(mUserChannelDatas);
        mOtherChannelList.clear();
        mOtherChannelList.addAll(mOtherChannelDatas);
        mUserAdapter.notifyDataSetChanged();
        mOtherAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onBackPress() {
        closePage();
        return true;
    }

    /**
     * Stores the new order, tells the listener and closes the page; only the first call counts.
     */
    private void closePage() {
        if (mClosed) {
            return;
        }
        mClosed = true;
        boolean changed = !mUserChannelDatas.equals(mOriginalChannels);
        if (changed) {
            saveChannels();
        }
        int selected = mSelectedChannel == null ? -1 : mUserChannelDatas.indexOf(mSelectedChannel);
        if (selected < 0) {
            selected = 0;
        }
        if (mOnCloseListener != null) {
            mOnCloseListener.OnClose(new ArrayList<>(mUserChannelDatas), selected, changed);
        }
        finish();
    }

    /**
     * Writes the lists back to the channel manager: the others go to its "more" list and each of
     * mine is put at its place, which the manager stores.
     */
    private void saveChannels() {
        ChannelManager manager = ChannelManager.getInstance();
        ArrayList<Channel> my = manager.getFinalData().get(ChannelManager.KEY_CHANNEL_MY);
        ArrayList<Channel> more = manager.getFinalData().get(ChannelManager.KEY_CHANNEL_MORE);
        if (my == null || more == null) {
            return;
        }
        more.clear();
        more.addAll(mOtherChannelDatas);
        for (Channel channel : mUserChannelDatas) {
            if (!my.contains(channel)) {
                // Channels new to mine are taken from "more" by changeChannelPosition.
                more.add(channel);
            }
        }
        my.retainAll(mUserChannelDatas);
        for (int i = 0; i < mUserChannelDatas.size(); i++) {
            manager.changeChannelPosition(mUserChannelDatas.get(i).id, i);
        }
    }

    /**
     * The grid of a channel list. It shows all its rows, as the page scrolls, and ignores taps
     * while a channel flies into it.
     */
    public static class ChannelGridView extends GridView {

        private boolean mIsToOtherGridAnimating;

        public ChannelGridView(Context context) {
            super(context);
        }

        public int getVisibleFirstPosition() {
            return getFirstVisiblePosition();
        }

        public void setIsToOtherGridAnimating(boolean animating) {
            mIsToOtherGridAnimating = animating;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return mIsToOtherGridAnimating || super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return mIsToOtherGridAnimating || super.onTouchEvent(ev);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }
    }

    /**
     * The channels of one grid. One slot can be kept empty-looking while a channel flies from it
     * or to it.
     */
    public class ChannelAdapter extends BaseAdapter {

        private final ArrayList<Channel> mList;
        private final boolean mIsUser;
        private int mHiddenPosition = -1;

        public ChannelAdapter(ArrayList<Channel> list, boolean isUser) {
            mList = list;
            mIsUser = isUser;
        }

        /** Keeps the slot at position looking empty. */
        public void hideItem(int position) {
            mHiddenPosition = position;
            notifyDataSetChanged();
        }

        /** Shows channel at position, still looking empty unless visible. */
        public void setVisibleItem(int position, Channel channel, boolean visible) {
            mHiddenPosition = visible ? -1 : position;
            notifyDataSetChanged();
        }

        /** Shows the slot at position again. */
        public void setVisibleItem(int position) {
            if (mHiddenPosition == position) {
                mHiddenPosition = -1;
            }
            notifyDataSetChanged();
        }

        /** The channel that was at position has left; no slot stays hidden. */
        public void removeVisibleItem(int position) {
            mHiddenPosition = -1;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView instanceof TextView ? (TextView) convertView : newItemView(parent.getContext());
            Channel channel = mList.get(position);
            boolean editable = channel.isEditable;
            String name = channel.name == null ? "" : channel.name;
            view.setText(mIsUser && mEditMode && editable ? name + " ×" : name);
            view.setSelected(mIsUser && channel == mSelectedChannel);
            view.setAlpha(mIsUser && mEditMode && !editable ? 0.5f : 1f);
            view.setVisibility(position == mHiddenPosition ? View.INVISIBLE : View.VISIBLE);
            return view;
        }

        private TextView newItemView(Context context) {
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setSingleLine();
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            view.setTextColor(Color.rgb(0x33, 0x33, 0x33));
            int padding = Util.dipToPixel2(context, 8);
            view.setPadding(0, padding, 0, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.rgb(0xF5, 0xF5, 0xF5));
            background.setCornerRadius(Util.dipToPixel2(context, 4));
            view.setBackgroundDrawable(background);
            return view;
        }
    }

    /**
     * The layer over the page where a channel's copy flies; positions are in the layer's
     * coordinates.
     */
    public static class UiHelper {

        private final FrameLayout mLayer;

        public UiHelper(FrameLayout layer) {
            mLayer = layer;
        }

        public int[] locationOf(View view) {
            int[] layer = new int[2];
            int[] item = new int[2];
            mLayer.getLocationInWindow(layer);
            view.getLocationInWindow(item);
            return new int[] {item[0] - layer[0], item[1] - layer[1]};
        }

        /**
         * Where slot index of the grid lies, the items being the size of sample; the slot after
         * the last item is worked out from the columns.
         */
        public int[] slotOf(GridView grid, int index, View sample) {
            int first = grid.getFirstVisiblePosition();
            View child = grid.getChildAt(index - first);
            if (child != null) {
                return locationOf(child);
            }
            int[] origin = locationOf(grid);
            int columns = Math.max(1, grid.getNumColumns());
            int column = index % columns;
            int row = index / columns;
            int x = origin[0] + grid.getPaddingLeft() + column * (sample.getWidth() + grid.getHorizontalSpacing());
            int y = origin[1] + grid.getPaddingTop() + row * (sample.getHeight() + grid.getVerticalSpacing());
            return new int[] {x, y};
        }

        /** Puts a copy of the item at the given place in the layer. */
        public View addCopy(View item, String text, int[] at) {
            TextView copy = new TextView(item.getContext());
            if (item instanceof TextView) {
                TextView source = (TextView) item;
                copy.setTextSize(TypedValue.COMPLEX_UNIT_PX, source.getTextSize());
                copy.setTextColor(source.getTextColors());
                copy.setPadding(source.getPaddingLeft(), source.getPaddingTop(), source.getPaddingRight(),
                        source.getPaddingBottom());
                copy.setBackgroundDrawable(source.getBackground().getConstantState() != null
                        ? source.getBackground().getConstantState().newDrawable() : null);
            }
            copy.setGravity(Gravity.CENTER);
            copy.setSingleLine();
            copy.setText(text);
            copy.setTranslationX(at[0]);
            copy.setTranslationY(at[1]);
            mLayer.addView(copy, new FrameLayout.LayoutParams(item.getWidth(), item.getHeight(), Gravity.LEFT | Gravity.TOP));
            return copy;
        }

        public void removeView(View view) {
            mLayer.removeView(view);
        }
    }
}
