/*
 * Runs an Alipay SDK payment on a new thread and reports the outcome through the app's message and
 * broadcast channels. payInBackground stores the two message arguments on the instance. The worker
 * then blocks on PayTask.pay and parses the returned string with SingleDownloadTask. Only result
 * status 9000 counts as success, which sends message 614 and a success broadcast. Any other
 * status, or a parse failure, sends message 615 with a JSON status code plus a failure broadcast,
 * but only when a current handler exists.
 */
package zalverel.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.tools.LOG;

/**
 * 支付宝 SDK 支付。
 * <p/>
 * 支付结果通过 APP 消息和广播通知。
 */
public class AlipayPayment {
    public static final String ACTION_PAY_SUCCESS = "com.alipay.android.app.pay.ACTION_PAY_SUCCESS";
    /**
     * This is the only status treated as success; any other value, including an unparseable
     * result, takes the failure path.
     */
    public static final String RESULT_SUCCESS_CODE = "9000";
    public static final String ALIPAY_PAY_PACKAGE = "com.alipay.android.app.pay";// 支付插件包名
    public static final String ALIPAY_WALLET_PACKAGE = "com.alipay.mobilepay.android";// 支付钱包包名
    /**
     * Per-instance copies of the caller's message arguments, read back by the worker thread. A
     * second payInBackground call on the same instance before the first finishes replaces the
     * values the first worker will send.
     */
    public int messageArg1;
    public int messageArg2;

    /**
     * 支付宝支付接口，后台异步执行
     *
     * @param activity      活动
     * @param orderInfo     服务端编好的订单信息，字符串
     * @param messageArg1   结果消息的 arg1
     * @param messageArg2   结果消息的 arg2
     */
    public void payInBackground(final Activity activity, final String orderInfo, final int messageArg1, final int messageArg2) {
        this.messageArg1 = messageArg1;
        this.messageArg2 = messageArg2;

        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // Blocks this worker thread until the SDK returns its raw result string, which is
                // why pay runs off the caller's thread.
                String result = alipay.pay(orderInfo,true);
                int nMessageWhat;
                String sCoin = null;
                String sFee = null;
                SingleDownloadTask singleDownloadTask = null;
                try {
                    // 解析支付结果
                    singleDownloadTask = new SingleDownloadTask(result);
                } catch (Exception e) {
                    // A parse exception is logged and leaves singleDownloadTask null, which later
                    // forces the failure branch with null status and result extras.
                    LOG.e(e);
                }
                if (singleDownloadTask != null) {
                    // sFee carries the result status code and sCoin the result text; both go into
                    // the broadcast extras.
                    sFee = singleDownloadTask.getResultStatus();
                }
                if (singleDownloadTask != null) {
                    sCoin = singleDownloadTask.getResult();
                }
                if (singleDownloadTask != null && TextUtils.equals(singleDownloadTask.getResultStatus(), RESULT_SUCCESS_CODE)) {
                    nMessageWhat = 614; // 支付成功
                } else {
                    nMessageWhat = 615; // 支付失败
                }
                // On success, message 614 goes through APP.sendMessage with both args whether or
                // not a current handler exists.
                if (nMessageWhat == 614) {
                    APP.sendMessage(nMessageWhat, AlipayPayment.this.messageArg1, AlipayPayment.this.messageArg2);
                    Intent intent = new Intent("com.torbedor.iReader.RECEIVER_FEE_ZHIFUBAO_OK");
                    intent.putExtra("status", sFee);
                    intent.putExtra("result", sCoin);
                    APP.getAppContext().sendBroadcast(intent);
                } else {
                    // Failure is reported only when a current handler exists; with no handler,
                    // neither message 615 nor the failure broadcast is sent.
                    if (APP.getCurrHandler() != null) {
                        Message msg = APP.getCurrHandler().obtainMessage();
                        msg.what = nMessageWhat;
                        msg.arg1 = AlipayPayment.this.messageArg1;
                        msg.arg2 = AlipayPayment.this.messageArg2;
                        int nStatus;
                        // 结果无法解析或没有状态码时按普通失败处理
                        switch (sFee == null ? "" : sFee){
                            case "6001":
                                nStatus = -9000;
                                break;
                            case "6002":
                                 nStatus = -9001;
                                break;
                            default:
                                nStatus = -8000;
                        }
                        // The JSON built from nStatus travels in msg.obj alongside what and both
                        // args.
                        msg.obj = OnlineHelper.getPayResultJson(nStatus);
                        APP.sendMessage(msg);
                        Intent intent = new Intent("com.torbedor.iReader.RECEIVER_FEE_ZHIFUBAO_FAIL");
                        intent.putExtra("status", sFee);
                        intent.putExtra("result", sCoin);
                        APP.getAppContext().sendBroadcast(intent);
                    }
                }
            }
        };
        // 后台线程发起支付请求
        Thread payThread = new Thread(payRunnable);
        // Returns immediately; the outcome arrives only through the message and the broadcast.
        payThread.start();
    }
}
