package com.torbedor.iReader.core.fee;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import java.io.Serializable;

import app.payment2.FeeTask;

/**
 * Pays by phone bill through the HuaFuBao app: exec hands the task to the pay page (message
 * 609), which calls openHuaFuBao; without the app the page offers to install it (610).
 */
public class FeeHuaFuBao2 extends FeeTask implements Serializable {

    public static final String HUAFUBAO_PACKAGE = "com.umpay.huafubao";

    public String merId;
    public String goodsId;
    public String orderId;
    public String merDate;
    public String amount;
    public String merPriv;
    /**
     * The order is above the phone-bill limit and is paid in parts.
     */
    public boolean largeFee;

    @Override
    public boolean initFormJson(JSONObject json) {
        merId = json.optString("MerId");
        goodsId = json.optString("GoodsId");
        orderId = json.optString("OrderId");
        merDate = json.optString("MerDate");
        amount = json.optString("Amount");
        merPriv = json.optString("MerPriv");
        largeFee = "1".equals(json.optString("IsLargeFee"));
        if (orderId.length() == 0) {
            LOG.E("json", "FeeHuaFuBao2 initFormJson error");
            return false;
        }
        return true;
    }

    public boolean isLargeFee() {
        return largeFee;
    }

    @Override
    public void exec() {
        if (!isAppInstalled()) {
            APP.sendEmptyMessage(610);
            return;
        }
        Message msg = new Message();
        msg.what = 609;
        Bundle data = new Bundle();
        data.putSerializable("feeHuaFuBao", this);
        msg.setData(data);
        APP.sendMessage(msg);
    }

    private boolean isAppInstalled() {
        try {
            APP.getAppContext().getPackageManager().getPackageInfo(HUAFUBAO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the HuaFuBao app with the order; it tells the result to the page it returns to.
     */
    public void openHuaFuBao() {
        Activity activity = APP.getCurrActivity();
        Intent intent = APP.getAppContext().getPackageManager().getLaunchIntentForPackage(HUAFUBAO_PACKAGE);
        if (activity == null || intent == null) {
            APP.sendMessage(602, mFeePurpose, 0);
            return;
        }
        intent.putExtra("merId", merId);
        intent.putExtra("goodsId", goodsId);
        intent.putExtra("orderId", orderId);
        intent.putExtra("merDate", merDate);
        intent.putExtra("amount", amount);
        intent.putExtra("merPriv", merPriv);
        activity.startActivity(intent);
    }
}
