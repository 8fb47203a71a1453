/*
 * Requests a verification code for a phone number and reports the start and the outcome to a
 * LoginStatusListener. sendCode builds and signs the parameters, creates a new HttpChannel, calls
 * onStart and then posts. The channel callback parses the reply through parseResponse into the
 * shared mCode, mMessage, mInterval and mRemains fields, then calls onResult with them and the
 * caller's type.
 */
package zalverel.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONObject;

public class SmsCodeRequest {
    public static final int FLAG_NORMAL = 1;
    public static final int CODE_SUCCESS = 0;
    public HttpChannel mHttpChannel;
    public String mCountryCode;
    public LoginStatusListener mListener;

    /**
     * Set only by parseResponse and kept between calls, so a transport failure reports the message
     * and interval of the last parsed reply, or null and 0 before any reply.
     */
    public int mCode;
    public String mMessage;
    public int mRemains;
    public int mInterval;

    public void setCountryCode(String code) {
        mCountryCode = code;
    }

    public void setListener(LoginStatusListener listener) {
        mListener = listener;
    }

    public void sendCode(String phone, final int type, boolean joinFlag, boolean voiceFirst) {
        Map<String, String> params = new ArrayMap<>();

        // A null or empty country code is left out of the request entirely.
        if (!TextUtils.isEmpty(mCountryCode)) {
            params.put(RequestFields.COUNTRY_CODE, mCountryCode);
        }
        params.put(RequestFields.PHONE, phone);
        // voiceFirst sends flag 3; otherwise FLAG_NORMAL is sent as 1.
        if (voiceFirst) {
            params.put(RequestFields.FLAG, RequestFields.FLAG_VOICE);
        } else {
            params.put(RequestFields.FLAG, String.valueOf(FLAG_NORMAL));
        }
        BaseLoginTask.signParams(params);

        mHttpChannel = new HttpChannel();
        mHttpChannel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int msgType, Object resp) {
                switch (msgType) {
                    case 0: // request failed
                        if (mListener != null) {
                            // The failure path passes -1 as the code and mInterval, where the
                            // response path passes mRemains.
                            mListener.onResult(false, -1, mMessage, type, mInterval);
                        }
                        break;
                    case 5: // response received
                        boolean success = parseResponse((String) resp);
                        if (mListener != null) {
                            mListener.onResult(success, mCode, mMessage, type, mRemains);
                        }
                        break;
                }
            }
        });

        if (mListener != null) {
            mListener.onStart();
        }
        try {
            mHttpChannel.sendRequest(URL.appendURLParam(URL.URL_ACCOUNT_PCODE_GET), Util.getSortedParamStr(params).getBytes("UTF-8"), true, false);
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
        }
    }

    /**
     * Returns true only when code equals CODE_SUCCESS (0); a missing code throws, which yields
     * false and leaves mCode unchanged.
     */
    private boolean parseResponse(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            mCode = json.getInt(ResponseFields.CODE);
            mMessage = json.optString(ResponseFields.MSG);
            // When body is absent or not an object, optJSONObject gives null and the next line
            // throws; the catch then returns false, although mCode and mMessage already hold the
            // new reply's values.
            JSONObject body = json.optJSONObject(ResponseFields.BODY);
            // Missing interval or remains keys default to 120.
            mInterval = body.optInt(ResponseFields.INTERVAL, 120);
            mRemains = body.optInt(ResponseFields.REMAINS, 120);
            return mCode == CODE_SUCCESS;
        } catch (Exception e) {
        }
        return false;
    }

    public enum ChannelType {sms, phone} //0 短信，1 电话

    public class RequestFields {
        public static final String PHONE = "phone";
        public static final String TRANS_MODE = "trans_mode";
        public static final String FLAG = "flag";
        public static final String COUNTRY_CODE = "country_code";
        public static final String TRANS_MODE_DEFAULT = "1";
        public static final String FLAG_DEFAULT = "1";
        public static final String FLAG_VOICE = "3";
    }

    public class ResponseFields {
        public static final String CODE = "code";
        public static final String MSG = "msg";
        public static final String BODY = "body";
        public static final String INTERVAL = "interval";
        public static final String REMAINS = "remains";
    }
}
