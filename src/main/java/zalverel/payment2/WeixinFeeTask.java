package zalverel.payment2;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import app.payment2.FeeTask;

import org.json.JSONObject;

/**
 * Pays through WeChat Pay with the order the server prepared (its prepay id and signature). The
 * payment itself happens in the WeChat app, whose answer reaches the app's WeChat pay result
 * screen; without WeChat installed, or when the request cannot be sent, message 602 (failed) goes
 * out at once.
 */
public class WeixinFeeTask extends FeeTask {

    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;

    @Override
    public boolean initFormJson(JSONObject json) {
        if (json == null) {
            return false;
        }
        appId = json.optString("appid");
        partnerId = json.optString("partnerid");
        prepayId = json.optString("prepayid");
        packageValue = json.optString("package");
        nonceStr = json.optString("noncestr");
        timeStamp = json.optString("timestamp");
        sign = json.optString("sign");
        if (appId.length() == 0 || prepayId.length() == 0 || sign.length() == 0) {
            LOG.E("json", "WeixinFeeTask initFormJson error");
            return false;
        }
        return true;
    }

    @Override
    public void exec() {
        IWXAPI api = WXAPIFactory.createWXAPI(APP.getAppContext(), appId);
        api.registerApp(appId);
        if (!api.isWXAppInstalled()) {
            APP.sendMessage(602, mFeePurpose, 0);
            return;
        }
        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;
        if (!api.sendReq(req)) {
            APP.sendMessage(602, mFeePurpose, 0);
        }
    }
}
