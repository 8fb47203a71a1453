/*
 * Holds the fifteen order fields read from JSON by initFormJson; exec does nothing, so the object
 * only carries data.
 */
package app.payment2;

import org.json.JSONObject;

public class ChargeOrderTask extends FeeTask {
    public String orderId; //订单id
    public String cpId;
    public String cpCode ;
    public String appId; //appid
    public String vacCode;
    public String customCode;
    public String callbackUrl;//回调 url
    public String company;
    public String game; //游戏
    public String phone;//手机号
    public int money;//金额
    public String buyStr;
    public boolean vacPay;
    public boolean otherPays ;
    public String loginName;//登录名

    /**
     * No charge request is sent for this task type.
     */
    @Override
    public void exec() {
    }

    @Override
    public boolean initFormJson(JSONObject json) {

        // Every key is required: a missing or mistyped value throws, and the catch returns false
        // with the fields read before the failure already set.
        try {
            orderId = json.getString("orderId"); //订单id
            cpId = json.getString("cpId");
            cpCode = json.getString("cpCode");
            appId = json.getString("appId"); //appid
            vacCode = json.getString("vacCode");
            customCode = json.getString("customCode");
            callbackUrl = json.getString("callbackUrl");//回调 url
            company = json.getString("company");
            game = json.getString("game"); //游戏
            phone = json.getString("phone");//手机号
            // Read as an int; a JSON value such as 1.5 is truncated to 1.
            money = json.getInt("money");//金额
            buyStr = json.getString("buyStr");
            vacPay = json.getBoolean("vacPay");
            otherPays = json.getBoolean("otherPays");
            loginName = json.getString("loginName");//登录名

        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
