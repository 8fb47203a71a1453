/*
 * Sends an account fix-register request, built from the app ids and the account's eid or sid, and
 * retries on failure from a retry budget that every instance shares. Each attempt creates a new
 * HttpChannel whose callback parses the JSON reply. A true body flag stores a temp flag in
 * TmpRegisterPrefs and then notifies the listener, while a failure can only retry or stop. Both
 * callback cases return early when canProceed() is false.
 */
package zalverel.account;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import app.localstore.TmpRegisterPrefs;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class FixRegisterRequest extends BaseLoginTask {
    public static final String TAG = "AccountFixRegister";
    /**
     * Retry budget compared against sFixCount: with 1, the first failure (count 0) retries and
     * raises the count to 1, and any later failure stops because 1 < 1 is false.
     */
    public static final int MAX_FIX_COUNT = 1;

    public HttpChannel mHttpChannel;
    public FixRegisterListener mListener;

    /**
     * Static, so the retry budget is spent across all instances in the process; nothing in this
     * class resets it.
     */
    public static volatile int sFixCount = 0;

    public void setListener(FixRegisterListener listener) {
        mListener = listener;
    }

    public void fixRegister() {
        requestFix();
    }

    private void requestFix() {
        // Every attempt, including a retry, builds a fresh channel and replaces the previous
        // reference.
        mHttpChannel = new HttpChannel();
        mHttpChannel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int msgType, Object resp) {
                switch (msgType) {
                    case 5: // response received
                        if (!canProceed()) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject((String) resp);
                            // A missing or non-boolean body, or a missing code, throws; the catch
                            // below only logs it, so no listener is called.
                            boolean success = json.getBoolean(ResponseKeys.BODY);
                            int code = json.getInt(ResponseKeys.CODE);
                            if (!success) {
                                // Codes 20707 and 20706 end the attempt without a retry, whatever
                                // the budget; on a failed reply the listener is not called.
                                if (sFixCount < MAX_FIX_COUNT && (code != 20707 && code != 20706)) {
                                    sFixCount++;
                                    requestFix();
                                }
                            } else {
                                // The flag is stored before the listener check, so it persists
                                // even with no listener set.
                                TmpRegisterPrefs.getInstance().putBoolean("isFixRegisterTemp", true);
                                if (mListener != null) {
                                    mListener.onResult(success, code);
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        break;
                    case 0: // request failed
                        if (!canProceed()) {
                            return;
                        }
                        // A transport failure retries under the same shared budget, with no code
                        // filter.
                        if (sFixCount < MAX_FIX_COUNT) {
                            sFixCount++;
                            requestFix();
                        }
                        break;
                }
            }
        });
        Map<String, String> params = buildParams();
        try {
            // Parameters travel in the body as a sorted, UTF-8 encoded string; UTF-8 is a standard
            // charset on every Java platform, so the catch is not reached in practice.
            mHttpChannel.sendRequest(URL.appendURLParamNoSign(URL.URL_ACCOUNT_USERDATA), Util.getSortedParamStr(params).getBytes("UTF-8"), true, false);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    /**
     * The eid takes precedence over the sid; when the account has neither, no account id is sent,
     * and signParams is applied to the map before it is returned.
     */
    private Map<String, String> buildParams() {
        Map<String, String> params = new ArrayMap<>();

        params.put(RequestKeys.ORIGIN_APP_ID, Device.ORIGIN_APP_ID);
        params.put(RequestKeys.NEW_APP_ID, Device.NEW_APP_ID);

        if (Account.getInstance().hasEid()) {
            params.put(RequestKeys.EID, Account.getInstance().getEid());
        } else if (Account.getInstance().hasSid()) {
            params.put(RequestKeys.SID, Account.getInstance().getSid());
        }
        signParams(params);
        return params;
    }

    public class RequestKeys {
        public static final String USR = "usr";
        public static final String ORIGIN_APP_ID = "originAppId"; // 原账户系统对应的appId
        public static final String NEW_APP_ID = "newAppId";
        public static final String EID = "zyeid";
        public static final String SID = "zysid";
    }

    public class ResponseKeys {
        public static final String BODY = "body"; // boolean
        public static final String CODE = "code";
    }
}
