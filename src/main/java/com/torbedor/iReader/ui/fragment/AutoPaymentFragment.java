/*
 * Fragment screen for setting up automatic payment, holding a tip line, a threshold picker, an
 * amount picker, a submit button and a cancel link. The presenter owns an AutoPayBean, and
 * bindAutoPayBean renders it into the views. The picker dialog writes the user's choice straight
 * back into that bean's focusIndex. The selection indices seen at first bind are kept as a
 * baseline, so a signed user can save only after changing a choice. The presenter's loading flag
 * tells the bind step whether it follows a submit, and the bean is saved to instance state and
 * bound again on restore.
 */
package com.torbedor.iReader.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.AutoPayBean;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AlphaImageView;
import com.torbedor.iReader.ui.view.AutoPayDialogContent;
import com.torbedor.iReader.ui.view.AutoPaymentItem;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.AutoPayCancelContent;
import com.torbedor.iReader.ui.view.widget.AutoPayDialogItem;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import app.maintab.recommend.AutoPaymentPresenter;
import app.plugin.PageRouter;

/**
 * Click handler for the header icon, both picker rows, the pay button and the cancel hint; the
 * presenter is attached in the constructor, so mPresenter is set before any view exists.
 */
public class AutoPaymentFragment extends BaseFragment<AutoPaymentPresenter> implements View.OnClickListener {
    public View          rootView;
    public View          contentView;
    public EmptyViewGroup emptyView;
    public TitleBar      titleBar;
    public TextView      headerHintText;
    public AlphaImageView headerHintIcon;
    public AutoPaymentItem priceLowItem;
    public AutoPaymentItem levelItem;
    public AutoPaymentItem methodItem;
    /**
     * Set in onCreateView and used as the window width of both the amount dialog and the cancel
     * dialog.
     */
    public int windowWidth = 0;
    public TextView payButton;
    public TextView          hintText;
    public ZYDialog          cancelDialog;
    public Menu<PlayTrendsView> playTrendsMenu;
    public AutoPayDialogContent amountDialogContent;
    public ZYDialog amountDialog;
    /**
     * Baseline selection index for the threshold list; -1 means not yet recorded, and only the
     * first bind after view creation fills it in.
     */
    public int underAmountFocusIndex = - 1;
    /**
     * Baseline selection index for the amount list, with the same -1 rule as
     * underAmountFocusIndex.
     */
    public int amountFocusIndex = - 1;

    public AutoPaymentFragment() {
        setPresenter(new AutoPaymentPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment host attaches the returned view.
        rootView = inflater.inflate(R.layout.fragment_auto_payment, null);
        // Dialog width is the display width less a 25 dip margin converted to pixels by
        // Util.dipToPixel2.
        windowWidth = DeviceInfor.DisplayWidth() - Util.dipToPixel2(getActivity(), 25);
        // Reset on every view creation so the next bindAutoPayBean records a fresh baseline,
        // because the fragment object can outlive an earlier view.
        underAmountFocusIndex = -1;
        amountFocusIndex = -1;
        initViews();
        initTitleBar();
        return rootView;
    }

    private void initViews() {
        contentView = rootView.findViewById(R.id.auto_payment_content);
        emptyView = rootView.findViewById(R.id.auto_payment_empty);
        titleBar = rootView.findViewById(com.maplehaze.adsdk.R.id.title_bar);
        headerHintText = rootView.findViewById(R.id.header_hint_text);
        headerHintIcon = rootView.findViewById(R.id.header_hint_icon);
        priceLowItem = rootView.findViewById(R.id.price_low);
        levelItem = rootView.findViewById(R.id.auto_payment_level);
        methodItem = rootView.findViewById(R.id.auto_payment_method);
        payButton = rootView.findViewById(R.id.auto_payment_btn);
        hintText = rootView.findViewById(R.id.auto_payment_cancel);
        headerHintIcon.setOnClickListener(this);
        priceLowItem.setOnClickListener(this);
        levelItem.setOnClickListener(this);
        payButton.setOnClickListener(this);
        hintText.setOnClickListener(this);
        // Content is shown first, and the empty view is only revealed when
        // showContentOrEmpty(false) is called; its refetch asks the presenter for info with false.
        showContentOrEmpty(true);
        emptyView.setReFetchListener(new EmptyViewGroup.ReFetchListener() {
            @Override
            public void onReFetch() {
                if (mPresenter != null) {
                    mPresenter.requestInfo(false);
                }
            }
        });
    }

    private void initTitleBar() {
        titleBar.setTitle(R.string.auto_payment_title);
        titleBar.setNavigationIconDefault();
        titleBar.setImmersive(getIsImmersive());
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Menu view is built lazily and cached in mView while the context reference still
        // resolves. Once the context is gone, the cached view is dropped and null is returned.
        playTrendsMenu = new Menu<PlayTrendsView>() {
            @Override
            public PlayTrendsView getMenuView() {
                if (mContextRef != null) {
                    Context context = mContextRef.get();
                    if (context != null) {
                        if (mView != null) {
                            return mView;
                        } else {
                            mView = new PlayTrendsView(context);
                            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            mView.setLayoutParams(lp);
                            mView.setDefaultPadding();
                            return mView;
                        }
                    } else {
                        if (mView != null) {
                            mView = null;
                        }
                        return mView;
                    }

                } else {
                    return mView;
                }
            }
        };
        titleBar.addMenu(playTrendsMenu);
        titleBar.onThemeChanged(true);
        Util.setActionBarBackground(titleBar.getNavigationView(), getActivity());
        // false registers the menu view as an audio play entry; onDestroy passes true to remove it
        // again.
        togglePlayTrendsMenu(false);
    }

    public void togglePlayTrendsMenu(boolean goneOrShow) {
        if (playTrendsMenu != null) {
            if (goneOrShow) {
                PluginRely.removeViewAudioPlayEntry(playTrendsMenu.getMenuView());
            } else {
                PluginRely.addViewAudioPlayEntry(playTrendsMenu.getMenuView());
            }
        }
    }

    /**
     * Toggles content and empty view as a pair, and gives the empty view status 1 with the
     * no-network text when content is hidden, or status 0 with an empty message otherwise.
     */
    public void showContentOrEmpty(boolean isShowContent) {
        contentView.setVisibility(isShowContent ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(isShowContent ? View.GONE : View.VISIBLE);
        if (isShowContent) {
            emptyView.showStatus(0, "");
        } else {
            emptyView.showStatus(1, getResources().getString(R.string.tip_no_Net));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        togglePlayTrendsMenu(true);
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by identity against the stored fields, so each listener set in
        // initViews must match one branch here.
        if (v == headerHintIcon) {
            if (mPresenter != null && mPresenter.getAutoPayBean() != null && mPresenter.getAutoPayBean().tips != null) {
                if (!TextUtils.isEmpty(mPresenter.getAutoPayBean().tips.url)) {
                    PageRouter.openUrl(getActivity(), mPresenter.getAutoPayBean().tips.url, null);
                }
            }
        } else if (v == priceLowItem) {
            if (mPresenter != null && mPresenter.getAutoPayBean() != null) {
                // Both pickers share showAmountDialog and differ only in the target row and the
                // AmountBean list passed in.
                showAmountDialog(priceLowItem, mPresenter.getAutoPayBean().underAmountLevel);
            }
        } else if (v == levelItem) {
            if (mPresenter != null && mPresenter.getAutoPayBean() != null) {
                showAmountDialog(levelItem, mPresenter.getAutoPayBean().amountInfo);
            }
        } else if (v == payButton) {
            submitPayment();
        } else if (v == hintText) {
            // Cancelling is offered only when the bean says auto payment is already signed;
            // otherwise the tap does nothing and no click event is logged.
            if (mPresenter != null && mPresenter.getAutoPayBean() != null && mPresenter.getAutoPayBean().signStatus) {
                showCancelDialog();
                EventMapData mapData = new EventMapData();
                mapData.page_type = "auto_recharge";
                mapData.page_name = "自动充值页";
                mapData.cli_res_type = "close";
                Util.clickEvent(mapData);
            }
        }
    }


    public void onNoOp() {
    }

    /**
     * Renders the bean and records baseline indices. For each list, a focusIndex at or beyond the
     * list size falls back to 0. For example, a size of 3 with a focusIndex of 5 shows item 0.
     */
    public void bindAutoPayBean(AutoPayBean bean) {
        if (bean != null) {
            if (bean.tips != null) {
                headerHintText.setText(bean.tips.text);
            }
            if (bean.underAmountLevel != null && bean.underAmountLevel.list != null) {
                int focusIndex = 0;
                if (bean.underAmountLevel.focusIndex < bean.underAmountLevel.list.size()) {
                    focusIndex = bean.underAmountLevel.focusIndex;
                }
                // Only the first bind after onCreateView sets the baseline, so later binds from
                // refreshes do not hide a pending change.
                if (underAmountFocusIndex < 0) {
                    underAmountFocusIndex = focusIndex;
                }
                AutoPayBean.PriceBean item = bean.underAmountLevel.list.get(focusIndex);
                priceLowItem.valueText.setText(item.price + bean.underAmountLevel.unit);
            }
            if (bean.amountInfo != null && bean.amountInfo.list != null) {
                int focusIndex = 0;
                if (bean.amountInfo.focusIndex < bean.amountInfo.list.size()) {
                    focusIndex = bean.amountInfo.focusIndex;
                }
                if (amountFocusIndex < 0) {
                    amountFocusIndex = focusIndex;
                }
                AutoPayBean.PriceBean item = bean.amountInfo.list.get(focusIndex);
                // The amount row also shows the item's hint text, while the threshold row above
                // shows only the price and unit.
                bindPriceItem(levelItem, item, bean.amountInfo.unit);
            }
            updatePayState(bean.signStatus);
        }
        // Cleared after updatePayState, which reads the flag to decide whether this bind is the
        // answer to a submit; it is cleared even when bean is null.
        mPresenter.loading = false;
    }

    /**
     * When loading is set, this bind follows a submit, so a success or failure toast is shown. On
     * success the fragment closes and the button is not updated.
     */
    private void updatePayState(boolean sign) {
        if (mPresenter.loading) {
            APP.showToast(getResources().getString(sign ? R.string.auto_payment_open_success : R.string.auto_payment_open_fail));
            if (sign) {
                finish();
                return;
            }
        }
        // A signed user gets the save label with the button disabled until updatePayButtonEnabled
        // sees a change. An unsigned user gets the open label with the button enabled.
        payButton.setText(getResources().getString(sign ? R.string.save_note : R.string.auto_payment_btn));
        if (sign) {
            hintText.setText(R.string.auto_payment_close_hint);
            payButton.setEnabled(false);
        } else {
            payButton.setEnabled(true);
            String hint = getResources().getString(R.string.auto_payment_close_hint_2);
            SpannableString spannableHint = new SpannableString(hint);
            StyleSpan notPayedSpan = new StyleSpan(Typeface.BOLD);
            // Makes characters at indices 1 through 5 of the hint bold, so the hint string needs
            // at least 6 characters.
            spannableHint.setSpan(notPayedSpan, 1, 6, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            hintText.setText(spannableHint);
        }
    }

    /**
     * Fills one reusable content view with the list of amountBean and shows it in a dialog;
     * nothing is shown for a null item, bean or an empty list.
     */
    private void showAmountDialog(final AutoPaymentItem item, final AutoPayBean.AmountBean amountBean) {
        if (item == null || amountBean == null ||
                amountBean.list == null || amountBean.list.size() <= 0) {
            return;
        }
        if (amountDialogContent == null) {
            amountDialogContent = new AutoPayDialogContent(getActivity());
        }
        amountDialogContent.titleView.setText(amountBean.title);
        amountDialogContent.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAmountDialog();
            }
        });
        // Rows are rebuilt only when the count differs from the current children. For example, 4
        // threshold rows followed by a 3-item amount list clears them and adds 3 new rows, while
        // an equal count reuses and rebinds the rows.
        boolean needUpdate = (amountBean.list.size() != amountDialogContent.contentLayout.getChildCount());
        if (needUpdate) {
            amountDialogContent.contentLayout.removeAllViews();
        }
        for (int i = 0; i < amountBean.list.size(); i++) {
            AutoPayDialogItem contentItem;
            if (needUpdate) {
                contentItem = new AutoPayDialogItem(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                amountDialogContent.contentLayout.addView(contentItem, lp);
            } else {
                contentItem = (AutoPayDialogItem) amountDialogContent.contentLayout.getChildAt(i);
            }
            // The check mark follows the bean's current focusIndex, so an earlier pick in the same
            // list shows as selected when the dialog reopens.
            contentItem.selectView.setSelectStatus((amountBean.focusIndex == i));
            final int index = i;
            contentItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The pick is written into the presenter's bean itself, which is what the
                    // presenter submits; the row text and button state are then refreshed before
                    // closing.
                    amountBean.focusIndex = index;
                    bindPriceItem(item, amountBean.list.get(amountBean.focusIndex), amountBean.unit);
                    updatePayButtonEnabled();
                    dismissAmountDialog();
                }
            });
            // Text is rebound on every show, because reused rows may hold prices from the other
            // list.
            contentItem.priceText.setText(amountBean.list.get(i).price + amountBean.unit);
        }
        // A new dialog is made on each show because dismissAmountDialog nulls the field. The
        // content view is first detached from the previous dialog's parent, since a view can have
        // only one parent.
        if (amountDialog == null) {
            if (amountDialogContent.getParent() != null) {
                ((ViewGroup) amountDialogContent.getParent()).removeView(amountDialogContent);
            }
            amountDialog = ZYDialog.newDialog(getActivity()).setContent(amountDialogContent)
                    .setWindowWidth(windowWidth)
                    .setGravity(Gravity.CENTER).create();
            // Back or outside dismissal also clears the field, so the next show builds a new
            // dialog.
            amountDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissAmountDialog();
                }
            });
        }
        amountDialog.show();
    }

    private void dismissAmountDialog() {
        if (amountDialog != null) {
            if (amountDialog.isShowing()) {
                amountDialog.dismiss();
            }
            amountDialog = null;
        }
    }

    /**
     * Only matters for a signed user. The button is enabled when either list's focusIndex differs
     * from its baseline. For example, with a baseline amount of 1, picking 2 enables it, and
     * picking 1 again with an unchanged threshold disables it.
     */
    private void updatePayButtonEnabled() {
        if (mPresenter == null) return;
        if (mPresenter.getAutoPayBean() != null) {
            if (mPresenter.getAutoPayBean().signStatus) {
                boolean pressButton = false;
                if (mPresenter.getAutoPayBean().underAmountLevel != null) {
                    if (mPresenter.getAutoPayBean().underAmountLevel.focusIndex != underAmountFocusIndex) {
                        pressButton = true;
                    }
                }
                if (mPresenter.getAutoPayBean().amountInfo != null) {
                    if (mPresenter.getAutoPayBean().amountInfo.focusIndex != amountFocusIndex) {
                        pressButton = true;
                    }
                }

                payButton.setEnabled(pressButton);
            }
        }
    }

    /**
     * The hint line is hidden when the price has no text, otherwise it is filled through a format
     * string with that text.
     */
    private void bindPriceItem(AutoPaymentItem item, AutoPayBean.PriceBean priceBean, String unit) {
        item.valueText.setText(priceBean.price + unit);
        if (TextUtils.isEmpty(priceBean.text)) {
            item.setHintNameVisable(false);
        } else {
            item.setHintNameVisable(true);
            item.hintNameText.setText(getResources().getString(R.string.auto_payment_pay_level_hint, priceBean.text));
        }

    }

    /**
     * A signed user sends a change only while the button is enabled, that is, after a real edit.
     * An unsigned user always sends a sign request.
     */
    private void submitPayment() {
        if (mPresenter != null && mPresenter.getAutoPayBean() != null) {
            if (mPresenter.getAutoPayBean().signStatus) {
                if (payButton.isEnabled()) {
                    mPresenter.requestChange(true);
                }
            } else {
                mPresenter.requestSign(true);
            }
        }
    }

    /**
     * Replaces the baseline that updatePayButtonEnabled compares against.
     */
    public void setUnderAmountFocusIndex(int index) {
        this.underAmountFocusIndex = index;
    }

    public void setAmountFocusIndex(int index) {
        this.amountFocusIndex = index;
    }

    /**
     * The dialog is built once and kept until dismissed, when the listener clears the field so the
     * next call builds it again.
     */
    private void showCancelDialog() {
        if (cancelDialog == null) {
            AutoPayCancelContent autoPayCancelContent = new AutoPayCancelContent(getActivity());
            autoPayCancelContent.negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCancelDialog();
                    EventMapData mapData = new EventMapData();
                    mapData.page_type = "auto_recharge_win";
                    mapData.page_name = "自动充值页";
                    mapData.cli_res_type = "cancel";
                    Util.clickEvent(mapData);
                }
            });
            autoPayCancelContent.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCancelDialog();
                    if (mPresenter != null) {
                        // Closing goes through the presenter, and its result comes back through a
                        // later bind.
                        mPresenter.requestClose(true);
                    }

                    EventMapData mapData = new EventMapData();
                    mapData.page_type = "auto_recharge_win";
                    mapData.page_name = "自动充值页";
                    mapData.cli_res_type = "close";
                    Util.clickEvent(mapData);
                }
            });
            cancelDialog = ZYDialog.newDialog(getActivity()).setContent(autoPayCancelContent)
                    .setWindowWidth(windowWidth)
                    .setGravity(Gravity.CENTER).create();
            // Clears the field on any dismissal, including back or outside taps, not only the two
            // buttons.
            cancelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancelDialog = null;
                }
            });
        }
        cancelDialog.show();
    }

    private void dismissCancelDialog() {
        if (cancelDialog != null) {
            if (cancelDialog.isShowing()) {
                cancelDialog.dismiss();
            }
            cancelDialog = null;
        }
    }

    /**
     * Same handling as onActivityResult for request code 28672 with RESULT_OK. If the presenter's
     * processing flag is set, the flag is cleared and the submit is retried; otherwise info is
     * requested again with true.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 28672 && resultCode == Activity.RESULT_OK) {
            if (mPresenter != null) {
                if (mPresenter.processing) {
                    mPresenter.processing = false;
                    submitPayment();
                } else {
                    mPresenter.requestInfo(true);
                }
            }
        }
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 28672 && resultCode == Activity.RESULT_OK) {
            if (mPresenter != null) {
                if (mPresenter.processing) {
                    mPresenter.processing = false;
                    submitPayment();
                } else {
                    mPresenter.requestInfo(true);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The whole bean, including any picks not yet submitted, is stored as a Serializable under the
     * key "autoPaymentBean".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null && mPresenter.getAutoPayBean() != null) {
            if (outState != null) {
                outState.putSerializable("autoPaymentBean", mPresenter.getAutoPayBean());
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("autoPaymentBean")) {
            AutoPayBean bean = (AutoPayBean) savedInstanceState.getSerializable("autoPaymentBean");
            if (bean != null && mPresenter != null) {
                mPresenter.setAutoPayBean(bean);
                bindAutoPayBean(bean);
            }
        }
    }
}
