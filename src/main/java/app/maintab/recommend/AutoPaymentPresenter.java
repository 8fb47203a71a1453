/*
 * Drives the auto-recharge settings page, sending sign, change, info and close requests through
 * one AutoPayRequest that is built with this presenter and logging click and show events for the
 * page. updateAutoPay, onCloseResult and onChangeResult apply the outcomes to the held AutoPayBean
 * and the attached view. executeCommand sets processing, and while it is set each onResume shows a
 * progress dialog and asks for the info again, so the page can reload after a command that leaves
 * the screen. The first info request comes from onViewCreated.
 */
package app.maintab.recommend;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.util.SimpleArrayMap;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.AutoPayBean;
import com.torbedor.iReader.ui.fragment.AutoPaymentFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import zalverel.book.AutoPayRequest;

/**
 * @Description: 自动充值页Presenter
 */
public class AutoPaymentPresenter extends FragmentPresenter<AutoPaymentFragment> {
    public static final String ACTION_CLOSE = "close";
    public static final String ACTION_CHANGE = "change";
    public static final String ACTION_SIGN = "sign";
    public static final String ACTION_INFO = "info";

    public boolean loading = false;
    public boolean processing = false;
    /**
     * Starts true, which matches the "no bean held yet" case that updateAutoPay also counts as a
     * change.
     */
    public boolean statusChanged = true;

    public AutoPayBean autoPayBean;
    public AutoPayRequest request;
    public JavascriptAction javascriptAction;

    public AutoPaymentPresenter(AutoPaymentFragment view) {
        super(view);
        request = new AutoPayRequest(this);
    }

    /**
     * Null beans and a detached view are ignored. The bean is always replaced and rebound, and
     * statusChanged records whether none was held or signStatus differs. When a bean was already
     * held, a toast reports the current status.
     */
    public void updateAutoPay(AutoPayBean autoPayBean) {
        if (isViewAttached() && autoPayBean != null) {
            boolean hadBean = this.autoPayBean != null;
            // For example, if the held bean has signStatus false and the new one has true, this is
            // true; if both are true, it is false.
            statusChanged = !hadBean || this.autoPayBean.signStatus != autoPayBean.signStatus;
            this.autoPayBean = autoPayBean;
            getView().bindAutoPayBean(autoPayBean);
            // The toast is skipped for the first bean, so the initial load shows no status message
            // and only later updates do.
            if (hadBean) {
                APP.showToast(getView().getResources().getString(
                        autoPayBean.signStatus ? R.string.auto_payment_open_success : R.string.auto_payment_open_fail));
            }
        }
    }

    public void executeCommand(String data) {
        // Created once on first use and then reused for every later command.
        if (javascriptAction == null) {
            javascriptAction = new JavascriptAction();
        }
        // Set before the command runs so the next onResume shows a progress dialog and requests
        // the info again.
        processing = true;
        javascriptAction.do_command(data);
    }

    public void requestSign(boolean state) {
        request.send(ACTION_SIGN, state);

        EventMapData event = new EventMapData();
        AutoPayBean.AmountBean bean;
        event.page_type = "auto_recharge";
        event.page_name = "自动充值页";
        event.cli_res_type = "open";
        // All four parts must be non-null before the lists are indexed; otherwise the event is
        // logged without ext.
        if (autoPayBean != null &&
                (bean = autoPayBean.amountInfo) != null && autoPayBean.underAmountLevel != null &&
                bean.list != null && autoPayBean.underAmountLevel.list != null) {
            SimpleArrayMap ext = new ArrayMap<>();
            AutoPayBean.PriceBean price;
            // gear is the price at the amount focus index, and balance is the price at the
            // under-amount focus index; each key is added only when that entry is non-null.
            if ((price = bean.list.get(bean.focusIndex)) != null) {
                ext.put("gear", price.price);
            }
            if ((price = autoPayBean.underAmountLevel.list.get(autoPayBean.underAmountLevel.focusIndex)) != null) {
                ext.put("balance", price.price);
            }
            event.ext = ext;
        }
        Util.clickEvent(event);

    }

    public void requestChange(boolean state) {
        request.send(ACTION_CHANGE, state);
        EventMapData event = new EventMapData();
        event.page_type = "auto_recharge";
        event.page_name = "自动充值页";
        event.cli_res_type = "save";
        Util.clickEvent(event);
    }

    public void requestInfo(boolean state) {
        request.send(ACTION_INFO, state);
    }

    public void requestClose(boolean state) {
        request.send(ACTION_CLOSE, state);
    }

    public void onCloseResult(boolean result) {
        if (isViewAttached()) {
            // On success the held bean's signStatus is cleared so it matches the closed state
            // before the page finishes; on failure only the network toast is shown.
            if (result) {
                if (autoPayBean != null) {
                    autoPayBean.signStatus = false;
                }
                getView().finish();
                APP.showToast(R.string.auto_payment_close_success);
            } else {
                APP.showToast(R.string.open_book_drm_no_net);
            }
        }
    }

    public void onChangeResult(boolean result) {
        if (isViewAttached() && result && autoPayBean != null) {
            // Both focus indices are reset to -1 before the held bean is bound again, so the
            // rebind starts with no earlier selection.
            getView().setUnderAmountFocusIndex(-1);
            getView().setAmountFocusIndex(-1);
            getView().bindAutoPayBean(autoPayBean);
            APP.showToast(R.string.auto_payment_change_success);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the view's handler exists, the info request is delayed by 3000 ms; without it, the
        // request is sent at once.
        if (processing) {
            APP.showProgressDialog("正在加载…");
            if (isViewAttached() && getView().getHandler() != null) {
                getView().getHandler().postDelayed(new Runnable() {
                    public void run() {
                        requestInfo(false);
                    }
                }, 3000);
            } else {
                requestInfo(false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first load passes true, while the refresh in onResume passes false.
        requestInfo(true);

        EventMapData event = new EventMapData();
        event.page_type = "auto_recharge";
        event.page_name = "自动充值页";
        event.cli_res_type = "show";
        Util.showEvent(event);
    }

    public AutoPayBean getAutoPayBean() {
        return autoPayBean;
    }

    public void setAutoPayBean(AutoPayBean autoPayBean) {
        this.autoPayBean = autoPayBean;
    }
}
