package zalverel.payment2;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import app.payment2.FeeTask;

import org.json.JSONObject;

/**
 * Pays through Payeco (payment SDK). That SDK is not part of this build, so no payment can start: the order the
 * server sent is kept, and exec reports the payment as failed (message 602); nothing is paid.
 */
public class PayecoFeeTask extends FeeTask {

    public JSONObject order;

    @Override
    public boolean initFormJson(JSONObject json) {
        order = json;
        return json != null;
    }

    @Override
    public void exec() {
        LOG.E("fee", "PayecoFeeTask: payment channel not available");
        APP.sendMessage(602, mFeePurpose, 0);
    }
}
