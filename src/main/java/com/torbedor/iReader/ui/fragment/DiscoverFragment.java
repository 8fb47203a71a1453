/*
 * Builds the discover screen as a vertical list of rows from the DiscoverItems the presenter hands
 * to renderData, adding a themed row and then a divider for each LineItemData. Each row keeps its
 * LineItemData as its tag, and onClick reads it back to clear the row's badge and pass the item to
 * the presenter, but only between onResume and onPause. The root view is inflated once and reused,
 * while applyTheme runs on every onCreateView and on every theme change to set the content
 * background and the header background. The play entry view is registered with PlayEntryUtils on
 * first inflation and removed again in onDestroy.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.discover.LineItemData;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.discover.DiscoverItemLineView;
import com.torbedor.iReader.ui.view.widget.ItemLineView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import zalverel.discover.DiscoverItems;
import zalverel.maintab.WaveDrawable;
import app.player.entry.PlayEntryUtils;
import app.maintab.recommend.DiscoverPresenter;

/**
 * "发现" 界面
 */
public class DiscoverFragment extends BaseFragment<DiscoverPresenter> implements ItemLineView.OnItemListener,
        OnThemeChangedListener {
    /**
     * Set true in onResume and false in onPause, and onClick returns early while it is false.
     */
    public boolean resumed;
    public View headerView;
    public View scrollContent;
    public View rootView;
    public ScrollView scrollView;
    public ViewGroup contentLayout;
    public PlayTrendsView playTrendsView;

    /**
     * The presenter is created in the constructor, so mPresenter already exists when addItemView
     * and onClick use it.
     */
    public DiscoverFragment() {
        setPresenter(new DiscoverPresenter(this));
    }

    /**
     * Clears the list first, so a second call replaces the rows instead of appending to them; N
     * items give 2N children, because a divider also follows the last row, and an empty list
     * leaves the layout empty. onCreateView must have run, since contentLayout is only set there.
     */
    public void renderData(DiscoverItems items) {
        contentLayout.removeAllViews();
        for (LineItemData itemData : items.items) {
            addItemView(itemData);
            addDivider();
        }
    }

    public void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

    /**
     * Builds one 60dp high row with 20dp side padding, a title, an icon, the arrow and the badge
     * state from updateItemStyle, then appends it to contentLayout.
     */
    private void addItemView(LineItemData data) {
        DiscoverItemLineView itemLineView = new DiscoverItemLineView(getActivity());
        itemLineView.setTitle(data.title);
        // A non-empty icon string wins and gets a transparent placeholder before setLeftIcon;
        // otherwise a non-zero resId is loaded as a drawable, and with neither the icon stays
        // transparent.
        if (!TextUtils.isEmpty(data.icon)) {
            itemLineView.setIconDrawable(new ColorDrawable(Color.TRANSPARENT));
            itemLineView.setLeftIcon(data.icon);
        } else if (data.resId != 0) {
            itemLineView.setIconDrawable(getResources().getDrawable(data.resId));
        } else {
            itemLineView.setIconDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        itemLineView.setContentDescription("ceshiyixiaha");
        itemLineView.setArrowDrawable(getResources().getDrawable(R.drawable.arrow_next));
        // onClick reads this tag back to find which item was tapped.
        itemLineView.setTag(data);
        itemLineView.setOnItemListener(this);
        // When redPointKey gives an empty key, updateItemStyle returns at once and the row keeps
        // its default badge state.
        updateItemStyle(itemLineView, data.focus, mPresenter.redPointKey(data));
        LinearLayout.LayoutParams itemParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(getActivity(), 60));
        itemLineView.setPadding(Util.dipToPixel2(getActivity(), 20), 0, Util.dipToPixel2(getActivity(), 20), 0);
        addThemeView(itemLineView, "background", R.drawable.theme_item_bg_selector);
        addThemeView(itemLineView);
        contentLayout.addView(itemLineView, itemParams);
    }

    @Override
    public void onClick(View v) {
        // Taps that arrive while the fragment is not resumed are dropped without reaching the
        // presenter.
        if (!resumed) {
            return;
        }
        if (v instanceof ItemLineView) {
            if (v.getTag() != null && v.getTag() instanceof LineItemData) {
                ItemLineView itemLineView = (ItemLineView) v;
                // The row's red point and right text are cleared on screen before the presenter
                // handles the click.
                resetItemLine(itemLineView);
                LineItemData itemData = (LineItemData) v.getTag();
                mPresenter.onItemClicked(itemData);
            }
        }
    }

    private void addDivider() {
        View view = new View(getActivity());
        view.setBackgroundResource(R.drawable.drawable_common_divide_line);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.leftMargin = Util.dipToPixel2(getActivity(), 15);
        params.rightMargin = Util.dipToPixel2(getActivity(), 15);
        contentLayout.addView(view, params);
    }

    @Override
    public void onSwitchChanged(View view, boolean isSelector) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused when onCreateView runs again, so the child lookups,
        // the PlayEntryUtils registration and the status bar padding happen only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_discover, container, false);
            scrollView = rootView.findViewById(R.id.scrollView);
            headerView = rootView.findViewById(R.id.tv_discover);
            scrollContent = rootView.findViewById(R.id.scroll_content);
            playTrendsView = rootView.findViewById(R.id.audio_playentry_discover);
            PlayEntryUtils.addView(playTrendsView);
            contentLayout = rootView.findViewById(R.id.content);
            // This padding sits inside the first-inflation block, so the status bar height is
            // added once and does not pile up when the view is reused.
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + Util.getStatusBarHeight(),
                        scrollView.getPaddingRight(), scrollView.getPaddingBottom());
            }
        }
        // This runs on every creation, including reuse of the cached view, so a returning view
        // picks up the current theme.
        applyTheme();
        return rootView;
    }

    /**
     * The header gets a new WaveDrawable in the theme's wave color when the theme's waveAnimate
     * flag is set, and the theme's scroll header drawable otherwise.
     */
    private void applyTheme() {
        scrollContent.setBackgroundDrawable(ThemeUtil.getContentBackground());
        Drawable bg;
        if (ThemeManager.getInstance().getBoolean(R.bool.waveAnimate)) {
            bg = new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color));
        } else {
            bg = ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);
        }

        // On API 19 and lower, the header is switched to a software layer before its background is
        // set.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            ViewCompat.setLayerType(headerView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }
        headerView.setBackgroundDrawable(bg);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The animation is restarted only when the header currently holds a WaveDrawable, and the
        // instanceof test already rules out null.
        if (headerView.getBackground() != null && headerView.getBackground() instanceof WaveDrawable) {
            ((WaveDrawable) headerView.getBackground()).restartAnimation();
        }
        resumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onDestroy() {
        // Pairs with the PlayEntryUtils.addView call made on first inflation.
        PlayEntryUtils.removeView(playTrendsView);
        super.onDestroy();
    }

    @Override
    public void onThemeChanged(boolean isNight) {
        super.onThemeChanged(isNight);
        // Rebuilds both backgrounds, so the wave choice follows the new theme.
        applyTheme();
    }

    /**
     * 根据焦点样式显示红点或右侧提示文字
     */
    public void updateItemStyle(DiscoverItemLineView itemView, LineItemData.Focus focus, String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        // The presenter's decision is also written into focus.selected, so the item data carries
        // the current badge state.
        boolean selected = mPresenter.shouldShowRedPoint(key, focus);
        focus.selected = selected;
        if (!selected) {
            itemView.setNewRedPointVisibility(false);
            itemView.setRightText("");
        } else {
            // With selected true, focus_style_3 shows only the red point, focus_style_4 shows only
            // styleSuffix as right text, and any other style shows nothing, the same as when not
            // selected.
            if ("focus_style_3".equals(focus.style)) {
                itemView.setNewRedPointVisibility(true);
                itemView.setRightText("");
            } else if ("focus_style_4".equals(focus.style)) {
                itemView.setNewRedPointVisibility(false);
                itemView.setRightText(focus.styleSuffix);
            } else {
                itemView.setNewRedPointVisibility(false);
                itemView.setRightText("");
            }
        }
    }

    /**
     * Clears both kinds of badge that updateItemStyle can show.
     */
    private void resetItemLine(ItemLineView itemLineView) {
        itemLineView.hideRedPoint();
        itemLineView.setRightText("");
    }
}
