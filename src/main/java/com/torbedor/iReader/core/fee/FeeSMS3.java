package com.torbedor.iReader.core.fee;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import app.core.SmsSendHelper;
import app.payment2.FeeTask;

/**
 * Pays by one short message that the user confirms first: exec hands the task to the pay page
 * (message 606), which calls sendSMS; the page hears 601 when the message went out, 602 when not.
 */
public class FeeSMS3 extends FeeTask implements Serializable {

    public String smsAddress;
    public String smsContent;

    @Override
    public boolean initFormJson(JSONObject json) {
        try {
            smsAddress = json.getString("SmsAddress");
            smsContent = json.getString("SmsContent");
            return true;
        } catch (JSONException e) {
            LOG.E("json", "FeeSMS3 initFormJson error");
            return false;
        }
    }

    @Override
    public void exec() {
        Message msg = new Message();
        msg.what = 606;
        Bundle data = new Bundle();
        data.putSerializable("feeSMS", this);
        msg.setData(data);
        APP.sendMessage(msg);
    }

    public void sendSMS() {
        SmsSendHelper.sendSmsWithCallback(smsAddress, smsContent, new SmsSendHelper.SmsCallback() {
            @Override
            public void onResult(int resultCode, Object extra) {
                APP.sendMessage(resultCode == SmsSendHelper.RESULT_SUCCESS ? 601 : 602, mFeePurpose, resultCode);
            }
        }, this, new Runnable() {
            @Override
            public void run() {
                APP.sendMessage(602, mFeePurpose, 0);
            }
        });
    }
}
