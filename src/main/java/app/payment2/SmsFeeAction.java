/*
 * Reads an SMS destination and body from a fee JSON object and, when executed, sends that message
 * through SmsSendHelper.
 */
package app.payment2;

import com.torbedor.iReader.tools.LOG;

import app.core.SmsSendHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsFeeAction extends FeeTask {
    public String smsAddress;
    public String smsContent;

    @Override
    public boolean initFormJson(JSONObject json) {
        try {
            smsAddress = json.getString("SmsAddress");
            smsContent = json.getString("SmsContent");
            return true;
        } catch (JSONException e) {
            LOG.E("json", "FeeSMS4 initFormJson error");
            return false;
        }
    }

    @Override
    public void exec() {
        SmsSendHelper.sendSms(smsAddress, smsContent);
    }

}
