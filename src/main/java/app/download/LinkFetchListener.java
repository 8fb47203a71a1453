package app.download;

import android.support.annotation.NonNull;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LinkFetchListener 用于处理获取 TWS 数据下载链接的请求回调。
 * <p>该类实现了 {@link HttpEventCallback} 接口，在请求出错和返回数据时，
 * 解析响应并把链接或错误通知给内部的 {@link BookDataManager} 实例。</p>
 */
public class LinkFetchListener implements HttpEventCallback {

    // 使用弱引用持有 BookDataManager 实例
    public WeakReference<BookDataManager> owner;

    // 当前正在处理的 TwsRequest 请求
    public TwsRequest request;

    /**
     * 构造函数
     *
     * @param owner   BookDataManager 的实例，用于管理 TWS 相关逻辑
     * @param request 当前 TwsRequest 请求
     */
    public LinkFetchListener(BookDataManager owner, @NonNull TwsRequest request) {
        this.owner = new WeakReference<>(owner);
        this.request = request;
    }

    /**
     * 处理接口的响应数据，通过回调链接或错误。
     *
     * @param response 响应内容，JSON 格式的字符串
     */
    private void handleLinkResponse(String response) {
        // Once the owner has been collected, nothing is parsed and no error is reported.
        if (owner == null || owner.get() == null) {
            return;
        }
        LOG.D("TWS", "获取链接数据：" + response);
        try {
            JSONObject resp = new JSONObject(response);
            // Code 0 means success, with body as an array of links; only the first link is used.
            int code = resp.optInt("code");
            if (code == 0) {
                JSONArray links = resp.optJSONArray("body");
                // If body is missing, optJSONArray returns null. The resulting exception is caught
                // and reported as code 2, the same as a parse failure.
                if (links.length() > 0) {
                    notifyLink(links.getString(0));
                } else {
                    notifyError(6, "链接数据为空");
                }
            } else {
                // Non-zero server codes are passed through unchanged, with the server's msg.
                notifyError(code, resp.optString("msg"));
            }
        } catch (Throwable e) {
            notifyError(2, "链接数据解析失败");
        }
    }

    /**
     * 通知 owner 开始下载链接指向的数据。
     *
     * @param link 数据下载链接
     */
    private void notifyLink(String link) {
        if (owner != null && owner.get() != null) {
            owner.get().startDownload(request, link);
        }
    }

    /**
     * 通知 owner 错误事件，便于错误处理。
     *
     * @param code  错误码
     * @param error 错误信息
     */
    private void notifyError(int code, String error) {
        if (owner != null && owner.get() != null) {
            owner.get().notifyError(request, code, error);
        }
    }

    /**
     * 处理 HTTP 请求事件回调，包括请求错误和成功响应。
     *
     * @param request 当前的 HttpRequest 对象
     * @param what    事件标识符，不同的值代表不同的事件类型
     * @param obj     附加的事件数据，可能是错误信息或响应内容
     */
    @Override
    public void onHttpEvent(HttpRequest request, int what, Object obj) {
        // Only event 0 (error) and event 5 (response) are handled; other events are ignored. A
        // non-String response on event 5 produces no callback at all.
        switch (what) {
            case PluginRely.HTTP_EVENT_ON_ERROR:
                // 请求错误事件，通知错误信息
                String err = "请求数据下载地址出错" + this.request.getBookId() + "_" + this.request.getChapterId();
                notifyError(-1, obj instanceof String ? (String) obj : err);
                break;
            case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                // 请求成功事件，解析并处理响应数据
                if (obj instanceof String) {
                    handleLinkResponse((String) obj);
                }
                break;
        }
    }
}
