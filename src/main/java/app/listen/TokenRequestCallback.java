/*
 * Handles the response of a play-token HTTP request tagged with a key and quality. A finished
 * response clears the pending key and is then parsed. A zero code with a non-empty token posts a
 * TokenSaveTask to the manager's handler. Any other outcome sends message 412 describing the DRM
 * failure when a fee is required, or posts a TokenFailReloadTask otherwise. A network error only
 * shows a toast.
 */
package app.listen;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.serializedEpub.bean.DrmResultInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRequestCallback implements HttpEventCallback {
    public final String key;
    public final int quality;
    public final AudioPlayManager playManager;

    public TokenRequestCallback(AudioPlayManager manager, String key, int quality) {
        this.playManager = manager;
        this.key = key;
        this.quality = quality;
    }

    @Override
    public void onHttpEvent(HttpRequest request, int msgType, Object rspData) {
        if (msgType == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
            // Clearing happens before parsing, so the key is released whether the response is good
            // or malformed.
            AudioPlayManager.clearPendingToken(this.playManager, this.key);
            int tokenStatus = 0;
            int vipStatus = 0;
            String msg = "";
            String token = "";
            String tokenType = "";
            // A parse failure, such as a missing body object, leaves the token empty while the
            // code keeps whatever was read before the failure, so the failure path below runs.
            try {
                JSONObject json = new JSONObject((String) rspData);
                tokenStatus = json.optInt("code");
                msg = json.optString("msg");
                vipStatus = json.getJSONObject("body").optInt("vipStatus");
                AudioPlayManager.setVipCode(this.playManager, json.optJSONObject("body").optString("vipCode"));
                token = json.optJSONObject("body").optString("token");
                tokenType = json.optJSONObject("body").optString("type");
            } catch (JSONException e) {
                LOG.e(e);
            }

            if (tokenStatus == 0 && !TextUtils.isEmpty(token)) {
                // 请求成功
                AudioPlayManager.getHandler(this.playManager).post(new TokenSaveTask(this, token, tokenType));
            } else {
                DrmResultInfo result = new DrmResultInfo(tokenStatus, msg, AudioPlayManager.getBookId(this.playManager),
                        AudioPlayManager.getChapterId(this.playManager), vipStatus);
                Message m = Message.obtain();
                // Message 412 carries book and chapter ids in arg1 and arg2, with the message
                // text, login flag and DRM status in its bundle.
                m.what = 412;
                m.arg1 = result.bookId;
                m.arg2 = result.chapterId;
                Bundle bundle = new Bundle();
                bundle.putString("KEY_TOKEN_INVALID_MSG", result.msg);
                // Code 50000 is flagged as the not-logged-in case.
                bundle.putBoolean("KEY_TOKEN_UN_LOGIN", tokenStatus == 50000);
                bundle.putInt("KEY_DRM_STATUS", result.mStatus);
                m.setData(bundle);
                if (AudioPlayManager.checkFeeRequired(this.playManager)) {
                    AudioPlayManager.getHandler(this.playManager).sendMessage(m);
                } else {
                    AudioPlayManager.getHandler(this.playManager).post(new TokenFailReloadTask(this));
                }
            }
        } else if (msgType == PluginRely.HTTP_EVENT_ON_ERROR) {
            APP.showToast(R.string.drm_alubum_requst_token_fail);
        }
    }
}
