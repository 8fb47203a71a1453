package zalverel.book;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fetcher.AutoPayBean;
import com.torbedor.iReader.ui.fragment.AutoPaymentFragment;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import app.maintab.recommend.AutoPaymentPresenter;
import zalverel.account.BaseLoginTask;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

/**
 * Requests of the auto recharge page to the account server: read the settings (info), sign up
 * (sign; the answer is the payment command to run), change the amounts (change) and cancel
 * (close). Answers go back to the presenter on the main thread.
 */
public class AutoPayRequest {

    public static final String URL_AUTO_RECHARGE = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=AutoRecharge.";

    public AutoPaymentPresenter presenter;

    public AutoPayRequest(AutoPaymentPresenter presenter) {
        this.presenter = presenter;
    }

    /** showLoading shows the progress dialog until the answer comes. */
    public void send(final String action, boolean showLoading) {
        if (presenter.loading) {
            return;
        }
        presenter.loading = true;
        if (showLoading) {
            APP.showProgressDialog("");
        }
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        putAmounts(action, params);
        BaseLoginTask.signParams(params);
        HttpChannel channel = new HttpChannel();
        channel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object data) {
                if (event == 0) {
                    finish(action, null);
                } else if (event == 5) {
                    finish(action, data instanceof String ? (String) data : null);
                }
            }
        });
        channel.getAsync(URL.appendURLParam(URL_AUTO_RECHARGE + action + "&" + Util.getUrledParamStr(params)));
    }

    /** sign and change send the recharge amount and the balance that triggers it, as chosen. */
    private void putAmounts(String action, Map<String, String> params) {
        AutoPayBean bean = presenter.getAutoPayBean();
        if (bean == null || !presenter.isViewAttached()
                || !(AutoPaymentPresenter.ACTION_SIGN.equals(action) || AutoPaymentPresenter.ACTION_CHANGE.equals(action))) {
            return;
        }
        AutoPaymentFragment view = presenter.getView();
        String amount = priceAt(bean.amountInfo, view.amountFocusIndex);
        String balance = priceAt(bean.underAmountLevel, view.underAmountFocusIndex);
        if (amount != null) {
            params.put("amount", amount);
        }
        if (balance != null) {
            params.put("balance", balance);
        }
    }

    private static String priceAt(AutoPayBean.AmountBean level, int index) {
        if (level == null || level.list == null || level.list.isEmpty()) {
            return null;
        }
        int i = index >= 0 && index < level.list.size() ? index : Math.max(0, Math.min(level.focusIndex, level.list.size() - 1));
        AutoPayBean.PriceBean price = level.list.get(i);
        return price == null ? null : price.price;
    }

    private void finish(final String action, final String response) {
        JSONObject body = null;
        try {
            if (response != null) {
                JSONObject json = new JSONObject(response);
                if (json.optInt("code", -1) == 0) {
                    body = json.optJSONObject("body");
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        final JSONObject result = body;
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                presenter.loading = false;
                APP.hideProgressDialog();
                deliver(action, result);
            }
        });
    }

    private void deliver(String action, JSONObject body) {
        if (AutoPaymentPresenter.ACTION_INFO.equals(action)) {
            presenter.processing = false;
            if (body != null) {
                presenter.updateAutoPay(JSON.parseObject(body.toString(), AutoPayBean.class));
            } else if (presenter.isViewAttached()) {
                presenter.getView().showContentOrEmpty(false);
            }
        } else if (AutoPaymentPresenter.ACTION_SIGN.equals(action)) {
            if (body != null) {
                presenter.executeCommand(body.toString());
            } else {
                APP.showToast(com.vellelor.cata.bkyd.R.string.auto_payment_open_fail);
            }
        } else if (AutoPaymentPresenter.ACTION_CHANGE.equals(action)) {
            presenter.onChangeResult(body != null);
        } else if (AutoPaymentPresenter.ACTION_CLOSE.equals(action)) {
            presenter.onCloseResult(body != null);
        }
    }
}
