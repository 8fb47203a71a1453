package com.torbedor.iReader.core.fee;

import android.app.Activity;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import app.payment2.FeeTask;
import zalverel.pay.AlipayPayment;

/**
 * Pays through the Alipay SDK with the order the server signed; the result comes as message 614
 * (paid) or 615.
 */
public class FeeZhiFuBao3 extends FeeTask {

    public String orderInfo;

    @Override
    public boolean initFormJson(JSONObject json) {
        orderInfo = json.optString("OrderInfo", "");
        if (orderInfo.length() == 0) {
            LOG.E("json", "FeeZhiFuBao3 initFormJson error");
            return false;
        }
        return true;
    }

    @Override
    public void exec() {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            APP.sendMessage(615, mFeePurpose, 0);
            return;
        }
        new AlipayPayment().payInBackground(activity, orderInfo, mFeePurpose, 0);
    }
}
