/*
 * Forwards a share result to a web page in a WebView. After the base handling, it switches to the
 * UI thread. On success it calls the page's shareStatus function with a JSON of the request's
 * type, pos and attr. It then always calls client_share_status with 1 for success or 0 otherwise.
 */
package zalverel.share;

import android.webkit.WebView;

import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class JsShareStatusHandler extends ShareStatusBase {

    public WebView w;
    public JsShareStatusHandler(WebView w) {
        this.w = w;
    }

    @Override
    public void handleShareStatus(MessageReq req, int status, String desc) {
        super.handleShareStatus(req, status, desc);
        // Without a WebView there is no page to notify, so only the base handling runs.
        if(w == null) {
            return;
        }
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only status 0 counts as success; any other value skips the JSON call and later
                // maps to 0.
                if(status == 0) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("type", req.mMsgType);
                        json.put("pos", req.mPos);
                        json.put("attr", req.mAttract);
                        String params = json.toString();
                        w.loadUrl("javascript:shareStatus("+params+")");
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                notifyClientStatus(status);
            }
        });
    }

    public void notifyClientStatus(int status) {
        // Resets the global shared status to Integer.MIN_VALUE before the page is told the result.
        Share.getInstance().setSharedStatus(Integer.MIN_VALUE);
        try {
            // 通知页面分享结果：成功为1，否则为0
            w.loadUrl("javascript:client_share_status('" + ((status == 0) ? 1 : 0) + "')");
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
