/*
 * Base for per-platform share handlers. Subclasses check, send and release; this class holds the
 * context, the request and the status listener, and reports outcomes. A result first goes to the
 * global Share status, then to the listener, then Share.recycle() runs. clearState drops all three
 * references, so anything that reads the request or context must run before it. Success also posts
 * signed share statistics to the server asynchronously.
 */
package zalverel.share;

import android.app.Activity;
import android.content.Context;

import com.torbedor.iReader.Platform.Share.IShareStatus;
import com.torbedor.iReader.Platform.Share.MessageReq;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareEnum;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import zalverel.account.BaseLoginTask;
import zalverel.http2.CacheHttpClient;
import zalverel.http2.HttpEventListener;
import zalverel.auth.AuthManager;

import java.util.Map;

public abstract class ShareHandler {
    public Context context;
    public MessageReq request;

    public IShareStatus listener;

    public ShareHandler(Context ctx, MessageReq req) {
        this.context = ctx;
        this.request = req;
    }

    /** 检测请求是否有效 */
    public abstract boolean isAvailable();
    /** 执行请求分享内容 */
    public abstract void send();
    /** 释放与分享相关资源 */
    public abstract void release();

    public void setListener(IShareStatus l) {
        this.listener = l;
    }

    /**
     * Ends a share with any status. The status is stored before the listener sees it, and state is
     * cleared last, so this handler holds no request afterwards.
     */
    public void finishWithStatus(int status, String desc) {
        Share.getInstance().setSharedStatus(status);
        if(listener != null)
            listener.onShareStatus(request, status, desc);
        Share.getInstance().recycle();
        clearState();
    }

    /**
     * After this, methods that read request or context without a null check will fail.
     */
    public void clearState() {                  //释放各项资源
        request = null;
        context = null;
        listener = null;
    }

    /**
     * Success always uses status 0 with an empty description. Clearing is left to reportToServer,
     * which clears state only when it reaches the upload.
     */
    public void onShareSuccess() {                      //分享成功
        Share.getInstance().setSharedStatus(0);
        if(listener != null)
            listener.onShareStatus(request, 0, "");
        reportToServer();
        Share.getInstance().recycle();
    }

    /**
     * The context must be an Activity or the cast throws. The listener is read when the runnable
     * runs, so a clearState before then means no status 8 is delivered.
     */
    public void notifyStatusOnMainThread() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener != null)
                    listener.onShareStatus(request, 8, "");
            }
        });
    }

    public void reportToServer() {
        if (null == request) {
            LOG.I("share", "onCallBackServer fail");
            return;
        }
        // WEIXIN_FRIEND shares are reported from WeixinShareHandler.send through
        // reportShareResult, so they return here without uploading or clearing state.
        if(request.mEnum == ShareEnum.WEIXIN_FRIEND){
            return;
        }
        final String loginName = Account.getInstance().getUserName();
        // Picks the app id by platform, and any other enum keeps the empty string. Example:
        // QQ_ZONE uses the "qq" id and WEIXIN uses the "weixin" id.
        String appId = "";
        if (request.mEnum == ShareEnum.QQ || request.mEnum == ShareEnum.QQ_ZONE) {
            appId = AuthManager.getAppId(context, "qq");
        } else if (request.mEnum == ShareEnum.WEIBO) {
            appId = AuthManager.getAppId(context, "weibo");
        } else if (request.mEnum == ShareEnum.WEIXIN || request.mEnum == ShareEnum.WEIXIN_FRIEND) {
            appId = AuthManager.getAppId(context, "weixin");
        }

        final Map<String, String> stats_params = request.getAttractMap(loginName, appId);
        BaseLoginTask.signParams(stats_params);
        // The signed params are already held in a local map, so the upload no longer needs the
        // request or context, which are cleared here.
        clearState();           //置回初始态
        CacheHttpClient client = new CacheHttpClient(new HttpEventListener() {

            @Override
            public void onHttpEvent(int msgType, Object obj) {
                if (msgType == PluginRely.HTTP_EVENT_ON_ERROR) {
                    clearState();
                }
            }
        });
         client.postAsync(URL.appendURLParam(URL.URL_ACCOUNT_SHARE_RESULT), stats_params);
    }

    /**
     * Same signed upload as reportToServer, but without the null check, the enum exclusion or
     * state clearing. Request and context must still be set, and HTTP events are ignored.
     */
    public void reportShareResult() {
        final String loginName = Account.getInstance().getUserName();

        String appId = "";
        if (request.mEnum == ShareEnum.QQ || request.mEnum == ShareEnum.QQ_ZONE) {
            appId = AuthManager.getAppId(context, "qq");
        } else if (request.mEnum == ShareEnum.WEIBO) {
            appId = AuthManager.getAppId(context, "weibo");
        } else if (request.mEnum == ShareEnum.WEIXIN || request.mEnum == ShareEnum.WEIXIN_FRIEND) {
            appId = AuthManager.getAppId(context, "weixin");
        }

        final Map<String, String> stats_params = request.getAttractMap(loginName, appId);
        BaseLoginTask.signParams(stats_params);
        CacheHttpClient client = new CacheHttpClient(new HttpEventListener() {

            @Override
            public void onHttpEvent(int msgType, Object obj) {
            }
        });
        client.postAsync(URL.appendURLParam(URL.URL_ACCOUNT_SHARE_RESULT), stats_params);
    }
}
