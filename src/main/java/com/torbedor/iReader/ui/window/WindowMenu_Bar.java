package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * The menu of a reader: a top bar with back (1), bookmark (3), monthly package (6), listen (9)
 * and more (4), whose taps go to the ListenerMenuBar as onMenuBar(window id, item, 0, offset
 * under the bar); the night (19) and eye-protection (5, long press 7) buttons floating above the
 * bottom panel, which holds the menu items in rows of col for the IWindowMenu.
 */
public class WindowMenu_Bar extends WindowBase {

    /**
     * Decides whether an item shows its red point, which starts hidden.
     */
    public interface IRedPointListener {
        void onViewShow(int itemId, View redPoint);
    }

    public int mBarPadding;
    public int mCol = 4;
    public ArrayList<MenuItem> mMenus;
    public ListenerMenuBar mListenerMenuBar;
    public IWindowMenu mIWindowMenu;
    public IRedPointListener mRedPointListener;

    public LinearLayout mTitleBar;
    public LinearLayout mBottomPanel;
    public LinearLayout mFloatLayout;
    public TextView mPackOrderView;
    public TextView mTTSView;
    public TextView mNightView;
    public TextView mEyeProtectView;
    public int mBackgroundColor;
    public int mTextColor;

    public WindowMenu_Bar(Context context) {
        super(context);
    }

    public WindowMenu_Bar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowMenu_Bar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int id) {
        // The top bar's padding comes from setBarPadding.
        noPaddingTop = true;
        super.build(id);
        enableAnimation();
        boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        mBackgroundColor = night ? Color.rgb(0x22, 0x22, 0x22) : Color.WHITE;
        mTextColor = night ? Color.rgb(0x88, 0x88, 0x88) : Color.rgb(0x33, 0x33, 0x33);
        buildTitleBar();
        buildBottomPanel();
        buildFloatButtons();
        refreshEyeProtectImage();
    }

    private void buildTitleBar() {
        Context context = getContext();
        mTitleBar = new LinearLayout(context);
        mTitleBar.setOrientation(LinearLayout.HORIZONTAL);
        mTitleBar.setGravity(Gravity.CENTER_VERTICAL);
        mTitleBar.setBackgroundColor(mBackgroundColor);
        mTitleBar.setClickable(true);
        int padding = Util.dipToPixel2(context, 8);
        mTitleBar.setPadding(padding, mBarPadding, padding, 0);
        mTitleBar.addView(newBarItem("返回", 1));
        mTitleBar.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
        mTitleBar.addView(newBarItem("书签", 3));
        mPackOrderView = newBarItem("包月", 6);
        mTitleBar.addView(mPackOrderView);
        mTTSView = newBarItem("听书", 9);
        mTitleBar.addView(mTTSView);
        mTitleBar.addView(newBarItem("更多", 4));
        addTitleBar(mTitleBar);
    }

    private TextView newBarItem(String text, final int menuId) {
        TextView view = new TextView(getContext());
        int padding = Util.dipToPixel2(getContext(), 10);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(mTextColor);
        view.setText(text);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBarClick(menuId);
            }
        });
        return view;
    }

    private void onBarClick(int menuId) {
        if (mListenerMenuBar != null && !Util.inQuickClick()) {
            // The offset is the bottom of the top bar, where a drop-down menu starts.
            mListenerMenuBar.onMenuBar(getId(), menuId, 0, mTitleBarLayout.getBottom());
        }
    }

    private void buildBottomPanel() {
        Context context = getContext();
        mBottomPanel = new LinearLayout(context);
        mBottomPanel.setOrientation(LinearLayout.VERTICAL);
        mBottomPanel.setBackgroundColor(mBackgroundColor);
        mBottomPanel.setClickable(true);
        if (mMenus != null && mMenus.size() > 0) {
            int columns = Math.max(mCol, 1);
            LinearLayout row = null;
            for (int i = 0; i < mMenus.size(); i++) {
                if (i % columns == 0) {
                    row = new LinearLayout(context);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    mBottomPanel.addView(row);
                }
                row.addView(newMenuItem(mMenus.get(i)), new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            // The last row is filled up so its items keep the width of the rows above.
            int rest = mMenus.size() % columns;
            for (int i = rest == 0 ? columns : rest; i < columns; i++) {
                row.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
            }
        }
        addButtom(mBottomPanel);
    }

    private View newMenuItem(final MenuItem item) {
        Context context = getContext();
        FrameLayout box = new FrameLayout(context);
        box.setVisibility(item.mVISIBLE);
        TextView label = new TextView(context);
        int padding = Util.dipToPixel2(context, 10);
        label.setPadding(0, padding, 0, padding);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(mTextColor);
        if (item.mImageId != 0) {
            label.setCompoundDrawablesWithIntrinsicBounds(0, item.mImageId, 0, 0);
        }
        label.setText(item.mName);
        box.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View redPoint = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        redPoint.setBackgroundDrawable(dot);
        redPoint.setVisibility(GONE);
        int size = Util.dipToPixel2(context, 6);
        box.addView(redPoint, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
        if (mRedPointListener != null) {
            mRedPointListener.onViewShow(item.mId, redPoint);
        }
        box.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIWindowMenu != null && !Util.inQuickClick()) {
                    mIWindowMenu.onClickItem(item, v);
                }
            }
        });
        box.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mIWindowMenu != null) {
                    mIWindowMenu.onLongClickItem(item, v);
                }
                return true;
            }
        });
        return box;
    }

    private void buildFloatButtons() {
        Context context = getContext();
        mFloatLayout = new LinearLayout(context);
        mFloatLayout.setOrientation(LinearLayout.VERTICAL);
        mNightView = newFloatButton(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? "日间" : "夜间", 19);
        mEyeProtectView = newFloatButton("护眼", 5);
        mEyeProtectView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onBarClick(7);
                return true;
            }
        });
        mFloatLayout.addView(mNightView);
        mFloatLayout.addView(mEyeProtectView);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(ALIGN_PARENT_BOTTOM);
        params.rightMargin = Util.dipToPixel2(context, 16);
        addView(mFloatLayout, params);
        fixProtectEyePosition();
    }

    private TextView newFloatButton(String text, final int menuId) {
        TextView view = new TextView(getContext());
        int size = Util.dipToPixel2(getContext(), 44);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(mBackgroundColor);
        view.setBackgroundDrawable(circle);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(mTextColor);
        view.setTextSize(12);
        view.setText(text);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.bottomMargin = Util.dipToPixel2(getContext(), 10);
        view.setLayoutParams(params);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuId == 19) {
                    boolean toNight = !ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
                    mNightView.setText(toNight ? "日间" : "夜间");
                }
                onBarClick(menuId);
            }
        });
        return view;
    }

    /**
     * Keeps the floating buttons just above the bottom panel, whose height changes with the
     * window size.
     */
    public void fixProtectEyePosition() {
        if (mFloatLayout == null) {
            return;
        }
        mButtomLayout.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mFloatLayout.getLayoutParams();
                int margin = mButtomLayout.getHeight() + Util.dipToPixel2(getContext(), 10);
                if (params.bottomMargin != margin) {
                    params.bottomMargin = margin;
                    mFloatLayout.setLayoutParams(params);
                }
            }
        });
    }

    /** Shows whether eye protection is on, as the config now stands. */
    public void refreshEyeProtectImage() {
        if (mEyeProtectView == null) {
            return;
        }
        boolean protect = ConfigMgr.getInstance().getReadConfig().mProtectEyes;
        mEyeProtectView.setTextColor(protect ? Color.parseColor("#888bb900") : mTextColor);
        mEyeProtectView.setCompoundDrawablesWithIntrinsicBounds(0,
                protect ? R.drawable.menu_eyes_icon2 : R.drawable.menu_eyes_icon1, 0, 0);
    }

    @Override
    public boolean contains(float x, float y) {
        return super.contains(x, y) || (mFloatLayout != null && mFloatLayout.getVisibility() == VISIBLE
                && x >= mFloatLayout.getLeft() && x < mFloatLayout.getRight()
                && y >= mFloatLayout.getTop() && y < mFloatLayout.getBottom());
    }

    /** Top padding of the top bar, the status bar height when the bar shows under it. */
    public void setBarPadding(int padding) {
        mBarPadding = padding;
        if (mTitleBar != null) {
            mTitleBar.setPadding(mTitleBar.getPaddingLeft(), padding, mTitleBar.getPaddingRight(), 0);
        }
    }

    public void setCol(int col) {
        mCol = col;
    }

    public void setMenus(ArrayList<MenuItem> menus) {
        mMenus = menus;
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        mListenerMenuBar = listener;
    }

    public void setIWindowMenu(IWindowMenu menu) {
        mIWindowMenu = menu;
    }

    public void setIRedPointListener(IRedPointListener listener) {
        mRedPointListener = listener;
    }

    /** Books without a monthly package hide its item. */
    public void GonePackOrder() {
        if (mPackOrderView != null) {
            mPackOrderView.setVisibility(GONE);
        }
    }

    /** Books that cannot be read aloud hide the listen item. */
    public void goneTTS() {
        if (mTTSView != null) {
            mTTSView.setVisibility(GONE);
        }
    }
}
