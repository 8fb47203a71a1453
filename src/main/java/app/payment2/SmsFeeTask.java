/*
 * Sends one SMS from parallel address and content arrays at smsIndex and reports the outcome
 * through APP messages. initFormJson splits the space-separated SmsAddress and SmsContent strings
 * and reads the start index and a wait given in seconds. exec posts 602 when the index is past the
 * end; otherwise SmsSendHelper sends, and its callback posts 601 when the last message succeeds,
 * 605 when an earlier one does, and 602 on failure, as does the Runnable.
 */
package app.payment2;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import app.core.SmsSendHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsFeeTask extends FeeTask {
    /** smsAddresses[i] 发送短信到 address[i] content[i] */
    public String smsAddresses[];
    public String[] smsContents;
    public int smsIndex;
    public int confirmWaitMs;

    @Override
    public void exec() {
        // Also covers a SendSmsIndex beyond the address count, e.g. index 2 with two addresses.
        if(smsIndex >= smsAddresses.length) {
            APP.sendEmptyMessage(602);
            return;
        }
        SmsSendHelper.sendSmsWithCallback(
                smsAddresses[smsIndex], smsContents[smsIndex],
                new SmsSendHelper.SmsCallback() {
                    @Override
                    public void onResult(int resultCode, Object extra) {
                        if (resultCode == 1) {
                            // 短信发送成功：判断是否还有 pending 的后续短信
                            if (smsIndex + 1 == smsAddresses.length) {
                                APP.sendMessage(601, mFeePurpose, 1);
                            } else {
                                APP.sendEmptyMessage(605);
                            }
                        } else {
                            // 短信发送失败
                            APP.sendMessage(602, mFeePurpose, 0);
                        }
                    }
                },
                this,
                new Runnable() {
                    @Override
                    public void run() {
                        APP.sendEmptyMessage(602);
                    }
                }
        );
    }

    @Override
    public boolean initFormJson(JSONObject json) {
        try {
            // Splits on single spaces; contents are read at the same index as addresses.
            smsAddresses = json.getString("SmsAddress").split(" ");
            smsContents = json.getString("SmsContent").split(" ");
            smsIndex = Integer.parseInt(json.getString("SendSmsIndex"));
            // Seconds to milliseconds: ConfirmWait 30 gives 30000.
            confirmWaitMs = json.getInt("ConfirmWait") * 1000;
        } catch (JSONException e) {
            LOG.E("json", "FeeSMS2 initFormJson error");
            return false;
        }
        return true;
    }
}
