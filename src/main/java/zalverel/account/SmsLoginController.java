/*
 * Runs an SMS-based login: sendSms composes a message carrying a fresh UUID and hands it to
 * SmsSendHelper. When the send reports code 1, an SmsSendThread polls the login endpoint with that
 * UUID, at least MIN_INTERVAL_MS apart. Polling repeats on a transport failure or CODE_RETRY until
 * a reply parses as success, another code arrives, the time limit has passed at the next send, or
 * the attempt is cancelled or replaced. A success goes through the Handler to onTimeout, while
 * failures go to onLoginResult, which sets the cancel flag, may show a toast and notifies the
 * listener.
 */
package zalverel.account;

import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import app.core.ResourceStrings;
import app.core.SmsSendHelper;
import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;

import java.util.Map;
import java.util.UUID;

public class SmsLoginController extends BaseLoginTask {
    public static final int MSG_TIMEOUT = 100;
    public static final int MSG_LOGIN_RESULT = 200;

    public static final int ERROR_FAILED = -1;
    public static final int ERROR_TIMEOUT = -2;
    public static final int ERROR_REQUEST_FAILED = -3;
    public static final int ERROR_CANCELLED = -4;

    /**
     * Server code that makes the poller send again instead of ending the login.
     */
    public static final int CODE_RETRY = 30016;
    public static final String DEFAULT_CHANNEL_ID = "12114";
    /**
     * %s is replaced by the attempt's UUID; a format stored in preferences is used in its place
     * when present.
     */
    public static final String DEFAULT_CONTENT_FORMAT = "阅读#REG:%s";

    public Handler mHandler;
    public String mUniqueId;
    public CacheHttpClient mRequest;
    public LoginListener mListener;
    /**
     * Cleared by sendSms and set by cancel(), including the call at the start of onLoginResult; a
     * poll thread checks it before each send.
     */
    public boolean mCancelled = false;
    /**
     * Kept on the controller rather than on the thread, so the minimum send spacing also holds
     * across consecutive attempts.
     */
    public long mLastSendTime;

    public void setListener(LoginListener listener) {

        mListener = listener;
    }

    public void sendSms() {
        String channelId = DEFAULT_CHANNEL_ID;
        String content = null;

        mCancelled = false;
        reset();
        initHandler();
        mUniqueId = generateUniqueId();

        if (mListener != null) {
            mListener.onRequestStart();
        }

        String cmcc = String.valueOf(0);
        String unicom = String.valueOf(1);
        String telecom = String.valueOf(3);

        String sim = DeviceInfor.getSimType();

        String spChannelKey;
        String spContentKey;

        // SIM types "0", "1" and "3" each select their own preference keys; any other value, or an
        // empty one, falls back to the unknow keys.
        if (!TextUtils.isEmpty(sim)) {
            if (unicom.equals(sim)) {
                spChannelKey = "login_sms_channel_unicom";
                spContentKey = "login_sms_format_unicom";
            } else if (telecom.equals(sim)) {
                spChannelKey = "login_sms_channel_telecom";
                spContentKey = "login_sms_format_telecom";
            } else if (cmcc.equals(sim)) {
                spChannelKey = "login_sms_channel_cmcc";
                spContentKey = "login_sms_format_cmcc";
            } else {
                spChannelKey = "login_sms_channel_unknow";
                spContentKey = "login_sms_format_unknow";
            }
        } else {
            spChannelKey = "login_sms_channel_unknow";
            spContentKey = "login_sms_format_unknow";
        }
        // A malformed stored format makes String.format throw; the exception is swallowed, content
        // stays null, and the default format is applied below.
        try {
            String format = SPHelper.getInstance().getString(spContentKey, DEFAULT_CONTENT_FORMAT);
            channelId = SPHelper.getInstance().getString(spChannelKey, DEFAULT_CHANNEL_ID);
            content = String.format(format, mUniqueId);
        } catch (Exception ignore) {
        }
        if (TextUtils.isEmpty(channelId)) {
            channelId = DEFAULT_CHANNEL_ID;
        }
        if (TextUtils.isEmpty(content)) {
            content = String.format(DEFAULT_CONTENT_FORMAT, mUniqueId);
        }
        LOG.E("LOG", "channel:" + channelId + ",content:" + content);

        SmsSendHelper.sendSmsWithCallback(channelId, content, new SmsSendHelper.SmsCallback() {
            @Override
            public void onResult(int code, Object result) {

                // Code 0 ends the login as ERROR_FAILED only when a listener is set; with no
                // listener, nothing is cancelled or reported.
                if (code == 0) {
                    if (mListener != null) {
                        onLoginResult(ERROR_FAILED);
                    }
                } else if (code == 1) {
                    // 1: start polling the login result
                    new SmsSendThread().start();
                }
            }
        }, null, new Runnable() {
            @Override
            public void run() {
                // The helper's Runnable argument also ends the login as ERROR_FAILED, without the
                // listener check used above.
                onLoginResult(ERROR_FAILED);
            }
        });
    }

    private String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public void cancel() {
        mCancelled = true;
    }

    private void initHandler() {
        // new Handler() binds to the Looper of the calling thread, so sendSms must run on a thread
        // with a Looper, and the messages are handled on that thread rather than on the poll
        // thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TIMEOUT:
                        onTimeout();
                        break;
                    case MSG_LOGIN_RESULT:
                        onLoginResult(msg.arg1);
                        break;
                }
            }
        };
    }

    /**
     * Reached through MSG_TIMEOUT, which the poller posts after a reply parses as success; it
     * reports success with the inherited pcodeSid, newlyBound and mergedFlag.
     */
    private void onTimeout() {
        APP.showToast(ResourceStrings.SMS_LOGIN_SUCC);

        mHandler.removeMessages(MSG_LOGIN_RESULT);

        if (null != mListener && null != mListener) {
            mListener.onLoginResult(true, null, 0, "", pcodeSid, newlyBound, mergedFlag);
        }
    }

    /**
     * Called directly from the poll thread and its HTTP callbacks, as well as from the Handler,
     * and it needs the mHandler that sendSms creates. Cancelling first stops any later poll. A
     * toast is shown for every error except 0 and ERROR_CANCELLED, and a listener, if set, gets
     * false with the error code.
     */
    private void onLoginResult(int error) {
        cancel();

        if (error != ERROR_CANCELLED) {
            if (error != 0) {
                String text;

                if (TextUtils.isEmpty(message)) {
                    text = ResourceStrings.SMS_LOGIN_FAIL;
                } else {
                    // The inherited message, when non-empty, is put in front of the fail tip; it
                    // is cleared after the toast so a later failure does not repeat it.
                    text = message + APP.getString(R.string.login_fail_tip);
                }

                APP.showToast(text);
                message = "";
            }
        }

        mHandler.removeMessages(MSG_LOGIN_RESULT);
        if (null != mListener) {
            mListener.onLoginResult(false, null, error, "", null, false, false);
        }
    }

    /**
     * unique_id carries the current mUniqueId, which ties each poll to its attempt.
     */
    private Map<String, String> buildParams() {
        Map<String, String> params = new ArrayMap<>();

        params.put(SmsParams.VER, "1.0");
        params.put(SmsParams.CHANNEL_ID, Device.CHANNEL_ID);
        params.put(SmsParams.VERSION_ID, Device.APP_UPDATE_VERSION);
        params.put(SmsParams.IMEI, DeviceInfor.getEncryptDeviceId());
        params.put(SmsParams.DEVICE, DeviceInfor.mModelNumber);
        params.put(SmsParams.USER_NAME, Account.getInstance().getUserName());
        params.put(SmsParams.UNIQUE_ID, mUniqueId);
        params.put(SmsParams.IS_BINDME, "1");

        params.put("encrypt_method", "1");

        signParams(params);
        return params;
    }

    /**
     * Each thread polls for one attempt: its start time and mAttemptId belong to the thread, while
     * mLastSendTime and mCancelled belong to the controller.
     */
    public class SmsSendThread extends Thread {
        public static final int TIMEOUT_MS = 15000;
        public static final int MIN_INTERVAL_MS = 3000; //多次请求最小间隔，以避免以30016作为返回码的重试不停地发送请求

        public long mStartTime = 0;

        /**
         * The id of the attempt this thread polls for; a newer attempt replaces mUniqueId.
         */
        private final String mAttemptId = mUniqueId;

        public HttpEventListener mHttpListener = new HttpEventListener() {
            @Override
            public void onHttpEvent(int msgType, Object obj) {
                // Events for a replaced attempt are dropped without touching the shared state.
                if (!TextUtils.equals(mAttemptId, mUniqueId)) {
                    return;
                }
                switch (msgType) {
                    case 0: // request failed
                        if (!canProceed()) {
                            onLoginResult(ERROR_CANCELLED);
                            return;
                        }
                        sendRequest();
                        break;
                    case 5: // response received
                        if (!canProceed()) {
                            onLoginResult(ERROR_CANCELLED);
                            return;
                        }
                        // A success is handed to the Handler thread instead of being handled here;
                        // a failed parse with CODE_RETRY polls again, and any other code ends the
                        // login with that code.
                        if (parseLoginResponse((String) obj)) {
                            mHandler.sendEmptyMessage(MSG_TIMEOUT);
                        } else {
                            if (errorCode == CODE_RETRY) {
                                sendRequest();
                            } else {
                                onLoginResult(errorCode);
                            }
                        }
                        break;
                    // Type 11 ends the login as ERROR_REQUEST_FAILED, but when canProceed() is
                    // false it returns without reporting, unlike the other two cases.
                    case 11:
                        if (!canProceed()) {
                            return;
                        }
                        onLoginResult(ERROR_REQUEST_FAILED);
                        break;
                }
            }
        };

        @Override
        public void run() {
            // Thread.run does nothing here because no Runnable was passed to the constructor.
            super.run();
            sendRequest();
        }

        private void sendRequest() {
            // This check is where retries stop: once the attempt is cancelled or replaced, no
            // further request is sent and nothing is reported.
            if (mCancelled || !TextUtils.equals(mAttemptId, mUniqueId)) {
                return;
            }
            if (checkTimeout()) {
                return;
            }

            try {
                long currTime = System.currentTimeMillis();
                long difference = currTime - mLastSendTime;
                // Sleeps off the rest of the gap: for example, a last send at 10,000 ms and a
                // current time of 11,200 ms give a difference of 1,200 ms and a sleep of 1,800 ms;
                // a difference of zero or less skips the sleep.
                if (difference < MIN_INTERVAL_MS && difference > 0) {
                    long sleepTime = MIN_INTERVAL_MS - difference;
                    Thread.sleep(sleepTime);
                    LOG.I("LOGIN", "sleep " + sleepTime);
                }
            } catch (InterruptedException e) {
                LOG.e(e);
            }
            // The time is recorded after the sleep, so the next gap is measured from the real
            // send.
            mLastSendTime = System.currentTimeMillis();

            Map<String, String> params = buildParams();
            mRequest = new CacheHttpClient(mHttpListener);
            LOG.log2File(URL.URL_ACCOUNT_SMS_LOGIN, params);
            mRequest.postAsync(URL.appendURLParamNoSign(URL.URL_ACCOUNT_SMS_LOGIN), params);
        }

        /**
         * The first call only records the start time; later calls end the login as ERROR_TIMEOUT
         * once more than 15,000 ms have passed, for example on a send due at 15,001 ms. The check
         * runs only before a send, so a request already in flight is not cut short.
         */
        private boolean checkTimeout() {
            if (mStartTime == 0) {
                mStartTime = System.currentTimeMillis();
            } else {
                long duration = System.currentTimeMillis() - mStartTime;
                if (duration > TIMEOUT_MS) {
                    onLoginResult(ERROR_TIMEOUT);
                    return true;
                }
            }
            return false;
        }
    }


    public class SmsParams {
        public static final String VER = "ver";
        public static final String CHANNEL_ID = "channel_id";
        public static final String VERSION_ID = "version_id";
        public static final String IMEI = "imei";
        public static final String DEVICE = "device";
        public static final String USER_NAME = "user_name";
        public static final String UNIQUE_ID = "unique_id";
        public static final String IS_BINDME = "is_bindme";
    }
}
