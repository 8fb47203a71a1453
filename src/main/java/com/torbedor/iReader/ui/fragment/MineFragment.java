/*
 * Personal-center page. It inflates its item rows once and routes their clicks to a MinePresenter
 * created in the constructor. The presenter calls back into the public setters to fill in the user
 * info, the recharge line, the red point and the night-mode switch. The resumed flag, set in
 * onResume and cleared in onPause, gates the click handlers and the guide overlay. Theme changes
 * redraw the content background, the header drawable and every row.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.guide.GuideUI;
import com.torbedor.iReader.guide.GuideUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.mine.AccountLineView;
import com.torbedor.iReader.ui.view.mine.MineHeadView;
import com.torbedor.iReader.ui.view.widget.ItemLineView;

import app.maintab.recommend.MinePresenter;
import zalverel.minedata.MineDataResponse;
import zalverel.maintab.WaveDrawable;

/**
 * 个人中心
 */
public class MineFragment extends BaseFragment<MinePresenter> implements View.OnClickListener, ItemLineView.OnItemListener, MineHeadView.OnMeHeadViewListener, OnThemeChangedListener {

    public View rootView;
    public ScrollView scrollView;
    public MineHeadView headView;
    public AccountLineView accountView;
    public ItemLineView messageItem;
    public ItemLineView vouchersItem;
    public ItemLineView vipItem;
    public ItemLineView myBooksItem;
    public ItemLineView settingItem;
    public ItemLineView likeItem;
    public ItemLineView helpItem;
    public ItemLineView satisfactionItem;
    public ItemLineView nightModeItem;

    /**
     * True only between onResume and onPause. Clicks, avatar taps, login and the guide are ignored
     * while it is false.
     */
    public boolean resumed;
    public GuideUI guideUI;

    public MineFragment() {
        super();
        setPresenter(new MinePresenter(this));
    }

    @Override
    public void onClick(View v) {
        if (!resumed) return;

        // Clicks that come within 200 ms of the last click are dropped, so a double tap opens only
        // one page.
        if (Util.inQuickClick(200L)) return;

        // Views are matched by identity against the cached rows. A view that matches none of them
        // does nothing.
        if (v == messageItem) {
            mPresenter.openMessageCenter();
            messageItem.clearRedPoint();
        } else if (v == accountView) {
            mPresenter.openMyProperty();
        } else if (v == vouchersItem) {
            mPresenter.openMyGift();
        } else if (v == vipItem) {
            mPresenter.openVip();
        } else if (v == myBooksItem) {
            mPresenter.openCloudPage();
        } else if (v == settingItem) {
            mPresenter.openSettingsPage();
        } else if (v == likeItem) {
            mPresenter.openPreferPage();
        } else if (v == nightModeItem) {
            mPresenter.toggleNightMode();
        } else if (v == helpItem) {
            mPresenter.openFeedback();
        } else if (v == satisfactionItem) {
            mPresenter.openSatisfaction();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation. Lookups, listeners and the status-bar
        // padding are therefore applied only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_me, container, false);
            scrollView = (ScrollView) rootView.findViewById(com.kwad.sdk.R.id.scrollView);

            messageItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_msg);
            accountView = (AccountLineView) rootView.findViewById(R.id.me_list_item_account);
            vouchersItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vouchers);
            vipItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_vip);
            myBooksItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_mybooks);
            settingItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_setting);
            likeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_like);
            nightModeItem = (ItemLineView) rootView.findViewById(R.id.me_list_item__nightmode);
            helpItem = (ItemLineView) rootView.findViewById(R.id.me_list_item_help);
            headView = (MineHeadView) rootView.findViewById(R.id.me_head_view);

            satisfactionItem = (ItemLineView) rootView.findViewById(R.id.mine_satisfaction);

            messageItem.setOnItemListener(this);
            accountView.setOnClickListener(this);
            vouchersItem.setOnItemListener(this);
            vipItem.setOnItemListener(this);
            myBooksItem.setOnItemListener(this);
            settingItem.setOnItemListener(this);
            likeItem.setOnItemListener(this);
            nightModeItem.setOnItemListener(this);
            helpItem.setOnItemListener(this);
            satisfactionItem.setOnItemListener(this);
            headView.setOnMeHeadViewListener(this);

            ((ViewGroup) rootView.findViewById(R.id.scroll_content)).setClipToPadding(true);
            // With a transparent status bar, the status bar height is added to the scroll view's
            // top padding, once, with the view that is kept.
            if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
                scrollView.setPadding(scrollView.getPaddingLeft(), scrollView.getPaddingTop() + Util.getStatusBarHeight(), scrollView.getPaddingRight(), scrollView.getPaddingBottom());
            }
        }
        // This runs on every onCreateView call, including when rootView is reused, so the
        // backgrounds follow the current theme.
        refreshContentBackground();
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (headView != null)
            headView.showPlayTrends();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared right after the base pause, so no click can reach the presenter while the page
        // is in the background. Any open guide is also closed.
        resumed = false;
        if (guideUI != null) {
            guideUI.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshHeadBackground();
        resumed = true;
        showGuide();
    }

    @Override
    public void onThemeChanged(boolean isChange) {
        super.onThemeChanged(isChange);
        headView.updateNotLoginColor();
        refreshContentBackground();
        refreshItemThemes();
        // The header drawable is replaced by refreshContentBackground, and its wave animation is
        // restarted only while the page is resumed. Otherwise onResume starts it.
        if (resumed) {
            refreshHeadBackground();
        }
    }

    @Override
    public void onLevelClick() {
        mPresenter.openHelp();
    }

    @Override
    public void onAvatarClick() {
        if (!resumed) return;

        mPresenter.openPersonalPage();
    }

    @Override
    public void onSwitchChanged(View view, boolean value) {
        if (view == nightModeItem) {
            mPresenter.applyNightMode(value);
        }
    }

    private void refreshHeadBackground() {
        // Only a WaveDrawable is animated. With the theme's waveAnimate flag off, the header holds
        // a plain drawable and nothing starts.
        if (headView.getBackground() != null && headView.getBackground() instanceof WaveDrawable) {
            WaveDrawable drawable = (WaveDrawable) headView.getBackground();
            drawable.startWaveAnimation();
        }
    }

    private void refreshContentBackground() {
        rootView.findViewById(R.id.scroll_content).setBackgroundDrawable(ThemeUtil.getContentBackground());
        Drawable headDrawable;
        if (ThemeManager.getInstance().getBoolean(R.bool.waveAnimate)) {
            headDrawable = new WaveDrawable(ThemeManager.getInstance().getColor(R.color.theme_wave_color));
        } else {
            headDrawable = ThemeManager.getInstance().getDrawable(R.drawable.scroll_header_background);
        }
        // On API 19 and below, the header is switched to a software layer before the new drawable
        // is set.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            ViewCompat.setLayerType(headView, ViewCompat.LAYER_TYPE_SOFTWARE, null);
        }
        headView.setBackgroundDrawable(headDrawable);
    }

    private void showGuide() {
        // The post delays the position math until accountView has been laid out, so
        // getLocationInWindow and getMeasuredHeight give real values.
        if (GuideUtil.needShowGuide("guide11", 1002)) {
            accountView.post(new Runnable() {
                @Override
                public void run() {
                    int[] location = {0, 0};
                    accountView.getLocationInWindow(location);
                    // Gives the vertical center of the account row, measured below the status bar.
                    // For example, a window y of 300, a status bar of 60 and a row height of 80
                    // give 300 - 60 + 40 = 280.
                    location[1] -= Util.getStatusBarHeight();
                    location[1] += accountView.getMeasuredHeight() / 2;

                    // If the page was paused before the post ran, the "guide11" flag is stored as
                    // true and nothing is shown.
                    if (!resumed){
                        SPHelperTemp.getInstance().setBoolean("guide11", true);
                        return;
                    }
                    // One GuideUI is created and reused. onPause dismisses it.
                    if (guideUI == null) {
                        guideUI = new GuideUI();
                    }
                    guideUI.postShow(getActivity(), getView(), location, "guide11");
                }
            });
        }
    }

    public void resetHeadView() {
        headView.refreshAccountInfo();
    }

    private void refreshItemThemes() {
        nightModeItem.onThemeChanged(true);
        vouchersItem.onThemeChanged(true);
        messageItem.onThemeChanged(true);
        vipItem.onThemeChanged(true);
        myBooksItem.onThemeChanged(true);
        settingItem.onThemeChanged(true);
        likeItem.onThemeChanged(true);
        helpItem.onThemeChanged(true);
        accountView.onThemeChanged(true);
    }

    public void setHeadValue(int today) {
        headView.setTodayTime(today);
    }

    @Override
    public void login() {
        // The login button opens the login page only while resumed; the account callback
        // refreshes the page after the login.
        if (!resumed) return;

        mPresenter.openLogin();
    }

    public void postRefreshUser() {
        // Runs on the fragment's handler, after whatever is already queued there.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                headView.updateAvatarFrame();
            }
        });
    }

    /**
     * 滚动到顶部
     */
    public void scrollToTop() {
        scrollView.scrollTo(0, 0);
    }

    public void setMsgRedPoint(boolean hasNew) {
        messageItem.setRedPoint(hasNew);
    }

    /**
     * Unlike clearUserInfo, this resets the header counts instead of showing the logged-out
     * header, and it leaves the message red point as it is.
     */
    public void resetLoggedOut() {
        headView.resetCounts();
        showRechargeAttr("");
        vipItem.setRightText("");
        vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
    }

    private void showRechargeAttr(String attrName) {
        // Tapping the recharge label logs a click event with page_type "mine" and cli_res_type
        // "recharge", then opens the recharge page.
        accountView.setAttr(attrName, "充值", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayMap<String, String> mapR = new ArrayMap<>();
                mapR.put("page_type", "mine");
                mapR.put("cli_res_type", "recharge");
                PluginRely.clickEvent(mapR,true,null);
                mPresenter.openRecharge();
            }
        });
    }

    public void setNightMode(boolean checked, boolean animate) {
        nightModeItem.setChecked(checked, animate);
    }

    public void showRewardInfo(MineDataResponse dd) {
        headView.showUserInfo(dd.userInfo);
        // Builds the label from the reading data. For example, readCoins 12 and voucherCount 3
        // give "12阅饼/3代金券".
        showRechargeAttr(dd.reading.readCoins + "阅饼" + "/" + dd.reading.voucherCount + "代金券");
        vipItem.setRightText(dd.reward.rewardName);
        // While logged in, the vouchers row shows no text. The logged-out paths put the vouchers
        // description back.
        vouchersItem.setRightText("");
    }

    public void clearUserInfo() {
        headView.showLoggedOut();
        showRechargeAttr("");
        vipItem.setRightText("");
        vouchersItem.setRightText(getString(R.string.mine_desc_vouchers));
        // Also hides the message red point, which resetLoggedOut does not touch.
        messageItem.setRedPoint(false);
    }
}
