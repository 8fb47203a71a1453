/*
 * Base for fee tasks: a subclass fills its fields with initFormJson and starts the charge in exec,
 * while mFeePurpose, set from outside, is forwarded by SmsFeeTask in its result messages.
 */
package app.payment2;

import com.torbedor.iReader.app.APP;

import app.core.SmsSendHelper;

import org.json.JSONObject;

/** 计费抽象基类 */
public abstract class FeeTask {

    public static final int FEE_PURPOSE_ORDER = 1;    // 订单
    public static final int FEE_PURPOSE_RECHARGE = 2; // 充值
    /** 计费目的：订单 / 充值 */
    public int mFeePurpose;

    /** 抽象：发起计费请求 */
    public abstract void exec();

    /** 抽象：从 JSON 初始化字段 */
    public abstract boolean initFormJson(JSONObject json);

    /**
     * Cancelling the dialog resets SmsSendHelper, removes pending message 606 and posts 603.
     */
    public void showSMSProgressDialog(String msg) {
        APP.showProgressDialog(msg, new APP.OnProgressCancelListener() {

            @Override
            public void onCancel(Object obj) {
                SmsSendHelper.reset();
                APP.removeMessage(606);

                APP.sendEmptyMessage(603);
            }
        }, null);

    }
}
