/*
 * Sends password change and reset requests to the account server and reports the outcome to an
 * SmsCodeListener. changePasswordByOldPwd and changePasswordByPcodeSid first check the new
 * password's length. Each method then builds a form map whose "data" field holds the password JSON
 * encrypted with a fresh AES key, and that key is itself RSA-encrypted with
 * Account.publicKeyPrimary. The map is signed and posted through a new CacheHttpClient. Every
 * request shares mHttpCallback, which parses the reply and passes success, error code and message
 * to mListener. Set the listener and verify mode before calling a method, because both are read
 * while the request is built.
 */
package com.torbedor.iReader.account;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;
import zalverel.account.BaseLoginTask;
import zalverel.account.SmsCodeListener;
import app.util2.AesCipher;
import app.util2.RsaUtils;

import org.json.JSONObject;

public class AccountPWDChanger extends BaseLoginTask {
    public enum ChangeType {
        RestByPcodeSid,
        ChangeByOldPwd,
        ChangeByPcode
    }

    /**
     * Form field names used as keys in the request map; ENCRYPT_METHOD is always sent as "1"
     * alongside the encrypted "data" field.
     */
    public class RequestKeys {
        public final static String ENCRYPT_METHOD = "encrypt_method";
        public static final String PHONE = "phone";
        public static final String PCODE = "pcode";
        public static final String USER_NAME = "user_name";
        public static final String OLD_PWD = "old_pwd";
        public static final String PASSWORD = "password";
        public static final String PCODE_SID = "pcode_sid";
        public static final String NEW_PWD = "new_pwd";
        public static final String SESSION_ID = "session_id";
        public static final String CHANNEL_ID = "channel_id";
        public static final String VERSION_ID = "version_id";
        public static final String DEVICE = "device";

    }

    public class ResponseKeys {
        public static final String CODE = "code";
        public static final String BODY = "body";
        public static final String MSG = "msg";
    }

    /**
     * Replaced by a new client on every request, so it refers only to the most recent one.
     */
    public CacheHttpClient mHttpRequest;
    /**
     * Receives onStart when a request is posted and onResult when it finishes; when null, nothing
     * is notified.
     */
    public SmsCodeListener mListener;

    /**
     * In verify mode the code is checked against the signed-in account: its user name goes with
     * the request.
     */
    public boolean needVerify;

    public void setNeedVerify(boolean needVerify) {
        this.needVerify = needVerify;
    }

    public void setListener(SmsCodeListener listener) {
        mListener = listener;
    }

    /**
     * Accepts lengths 8 through 16 inclusive. A 7-character password shows the format toast and
     * returns false, a 16-character one passes, and null or empty fails the same way as too short.
     */
    private boolean checkPasswordFormat(String p) {
        if (TextUtils.isEmpty(p) || p.length() < 8 || p.length() > 16) {
            APP.showToast(R.string.login_pwd_format_error);
            return false;
        }
        return true;
    }

    /**
     * Shared by every request; only event types 0 and 5 reach the listener, and others are
     * ignored. On failure the listener gets -1 with the current message. On completion
     * parseLoginResponse decides success, and errorCode and message are read only after it
     * returns.
     */
    public HttpEventListener mHttpCallback = new HttpEventListener() {

        @Override
        public void onHttpEvent(int requestType, Object data) {
            switch (requestType) {
                // 0：请求失败
                case 0:
                    if (mListener != null) {
                        mListener.onResult(false, -1, message);
                    }
                    break;
                // 5：数据接收完成
                case 5:
                    boolean code = parseLoginResponse((String) data);
                    if (mListener != null) {
                        mListener.onResult(code, errorCode, message);
                    }
                    break;
            }
        }
    };

    /**
     * Sends the signed-in user name, the old and new passwords inside the encrypted data, and the
     * session, device, version and channel fields.
     */
    public void changePasswordByOldPwd(String oldPWD, String newPWD) {
        if (!checkPasswordFormat(newPWD)) {
            return;
        }
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put(RequestKeys.USER_NAME, Account.getInstance().getUserName());
        try {
            // The AES key is new for each call. Only its RSA-encrypted form travels as "aes_key",
            // while the password JSON is encrypted with the plain key and stored under "Data".
            String key = AesCipher.generateKey();
            String enKey = RsaUtils.encryptWithPublicKey(key, Account.publicKeyPrimary);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aes_key", enKey);
            JSONObject jsonData = new JSONObject();
            jsonData.put(RequestKeys.OLD_PWD, oldPWD);
            jsonData.put(RequestKeys.NEW_PWD, newPWD);
            String enData = AesCipher.encrypt(jsonData.toString(), key);
            jsonObject.put("Data", enData);
            params.put("data", jsonObject.toString());
        } catch (Exception e) {
        }
        params.put(RequestKeys.SESSION_ID, Account.getInstance().getSessionId());
        params.put(RequestKeys.DEVICE, DeviceInfor.mModelNumber);
        params.put(RequestKeys.VERSION_ID, Device.getVersionId());
        params.put(RequestKeys.CHANNEL_ID, Device.getChannelId());
        params.put(RequestKeys.ENCRYPT_METHOD, "1");
        // Signing runs after every field is in the map, so the signature is computed over the
        // complete request.
        signParams(params);
        mHttpRequest = new CacheHttpClient(mHttpCallback);
        // onStart fires before the log write and the post, so the listener sees the start before
        // any result.
        if (mListener != null) mListener.onStart();
        // 日志中不记录会话凭证
        ArrayMap<String, String> logParams = new ArrayMap<String, String>(params);
        logParams.remove(RequestKeys.SESSION_ID);
        LOG.log2File(URL.URL_ACCOUNT_PWD_CHANGE_PWD, logParams);
        mHttpRequest.postAsync(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_PWD), params);
    }


    /**
     * Identifies the request by pcodeSid rather than an old password; the new password goes only
     * inside the encrypted data.
     */
    public void changePasswordByPcodeSid(String pcodeSid, String pwd) {
        if (!checkPasswordFormat(pwd)) {
            return;
        }
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        try {
            String key = AesCipher.generateKey();
            String enKey = RsaUtils.encryptWithPublicKey(key, Account.publicKeyPrimary);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aes_key", enKey);
            JSONObject jsonData = new JSONObject();
            jsonData.put(RequestKeys.PASSWORD, pwd);
            String enData = AesCipher.encrypt(jsonData.toString(), key);
            jsonObject.put("Data", enData);
            params.put("data", jsonObject.toString());
        } catch (Exception e) {
        }
        params.put(RequestKeys.PCODE_SID, pcodeSid);
        if (needVerify) {
            params.put(RequestKeys.USER_NAME, Account.getInstance().getUserName());
        }
        params.put(RequestKeys.SESSION_ID, Account.getInstance().getSessionId());
        params.put(RequestKeys.DEVICE, DeviceInfor.mModelNumber);
        params.put(RequestKeys.VERSION_ID, Device.getVersionId());
        params.put(RequestKeys.CHANNEL_ID, Device.getChannelId());
        params.put(RequestKeys.ENCRYPT_METHOD, "1");
        signParams(params);
        mHttpRequest = new CacheHttpClient(mHttpCallback);
        if (mListener != null) mListener.onStart();
        // 日志中不记录会话凭证
        ArrayMap<String, String> logParams = new ArrayMap<String, String>(params);
        logParams.remove(RequestKeys.SESSION_ID);
        // pcode_sid is also kept out of the logged copy, along with the session id.
        logParams.remove(RequestKeys.PCODE_SID);
        LOG.log2File(URL.URL_ACCOUNT_PWD_CHANGE_SID, logParams);
        mHttpRequest.postAsync(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PWD_CHANGE_SID), params);

    }

    /**
     * Unlike the two change methods, this skips the length check and sends only pcode_sid, the
     * encrypted password and encrypt_method, with no session or device fields and no log entry.
     */
    public void restPasswordByPcodeSid(String pcodeSid, String pwd) {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put(RequestKeys.PCODE_SID, pcodeSid);
        try {
            String key = AesCipher.generateKey();
            String enKey = RsaUtils.encryptWithPublicKey(key, Account.publicKeyPrimary);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("aes_key", enKey);
            JSONObject jsonData = new JSONObject();
            jsonData.put(RequestKeys.PASSWORD, pwd);
            String enData = AesCipher.encrypt(jsonData.toString(), key);
            jsonObject.put("Data", enData);
            params.put("data", jsonObject.toString());
        } catch (Exception e) {
        }
        params.put(RequestKeys.ENCRYPT_METHOD, "1");
        signParams(params);
        mHttpRequest = new CacheHttpClient(mHttpCallback);
        if (mListener != null) mListener.onStart();
        mHttpRequest.postAsync(URL.appendURLParamNoSign(URL.URL_ACCOUNT_PASSWORD_REST), params);
    }

}
