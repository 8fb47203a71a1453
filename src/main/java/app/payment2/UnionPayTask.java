/*
 * Pay task whose behaviour depends on a channel name: only channel TCL, compared
 * case-insensitively, requires a non-empty Tn in the JSON and does anything in exec. exec passes
 * mode 00 and the Tn to startPayActivity, which builds a Bundle of request extras while an
 * activity is current.
 */
package app.payment2;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;

import org.json.JSONObject;

public class UnionPayTask extends FeeTask {
    public JSONObject params;
    public String channel;
    public UnionPayTask(String channel) {
        this.channel = channel;
    }

    @Override
    public void exec() {
        // Any other channel does nothing here.
        if(channel.equalsIgnoreCase("TCL")) {
            startPayActivity("00", params.optString("Tn", ""), null);
        }
    }

    @Override
    public boolean initFormJson(JSONObject json) {
        // Keeps the JSON object itself; a null argument returns false, and for other channels any
        // non-null object is accepted.
        params = json;
        if(params == null) {
            return false;
        }
        if(channel.equalsIgnoreCase("TCL")) {
            if(TextUtils.isEmpty(params.optString("Tn", ""))) {
                return false;
            }
        }

        return true;
    }

    /** 银联支付 */
    private void startPayActivity(String tradeId, String transaction, String extData) {
        // No current activity means no extras are built.
        if(APP.getCurrActivity() == null) {
            return;
        }
        Bundle params = new Bundle();
        params.putInt("reqOriginalId", 2);
        params.putString("ex_mode", tradeId);
        params.putString("tn", transaction);
        params.putString("extra", extData);
    }

}
