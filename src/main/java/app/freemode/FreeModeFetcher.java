/*
 * Talks to the free-mode server endpoints: fetchFreeInfo reads the user's current free info and
 * postFreeMode sends a new status. Both build a signed parameter map, register an HttpChannel
 * listener, then fire one request whose query string carries the parameters. On a response with
 * code 0, the body is parsed into a FreeAdConfig and handed to the callback's success method; any
 * other code goes to the failure method. Network errors, JSON errors and request exceptions are
 * only logged or toasted, so in those cases the callback is never called.
 */
package app.freemode;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import zalverel.account.BaseLoginTask;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 免费模式数据拉取与推送器，负责和服务器通信
 */
public class FreeModeFetcher {

    /**
     * The callback may be null, since every call to it is guarded; results arrive through the
     * HttpChannel listener rather than as a return value.
     */
    public void fetchFreeInfo(final FreeModeService.LoadCallback callback) {
        HttpChannel hc = new HttpChannel();
        Map<String, String> postData = new HashMap<>();
        postData.put("usr", Account.getInstance().getUserName());
        // Signing runs on the finished map, and the same map is then URL-encoded into the query
        // string, so whatever signParams leaves in it is sent with the request.
        BaseLoginTask.signParams(postData);
        hc.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int action, Object data) {
                switch (action) {
                    case FreeModeConstants.HTTP_EVENT_RESPONSE:
                        String response = (String) data;
                        LOG.I("GZGZ", "get_free --> " + response);

                        try {
                            JSONObject jObj = new JSONObject(response);
                            // A missing or non-numeric code defaults to -1 and so counts as
                            // failure; for example, a reply with only a msg field leads to
                            // onLoadFail.
                            int code = jObj.optInt("code", -1);
                            if (code == 0) {
                                JSONObject jObjBody = jObj.optJSONObject("body");
                                FreeAdConfig info = FreeAdConfig.parseConfig(jObjBody);
                                if (callback != null) {
                                    callback.onLoadSuccess(info);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onLoadFail();
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON is only printed, and neither
                            // onLoadSuccess nor onLoadFail is called.
                            e.printStackTrace();
                        }
                        break;

                    // No callback is called on a network error; the user sees a toast, and a
                    // String payload is logged.
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        // 网络错误提示
                        APP.showToast(APP.getString(R.string.pay_result_fail_net_error));
                        if (data instanceof String) {
                            LOG.E("http error", (String) data);
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        try {
            LOG.I("GZGZ", "get_free " + URL.appendURLParam(URL.URL_FREE_GET) + "&"
                    + Util.getUrledParamStr(postData));
            // The URL is the free-get address with common params appended, then '&' and the
            // encoded map, e.g. base?common&usr=u1 plus any fields signing added.
            hc.requestUrl(URL.appendURLParam(URL.URL_FREE_GET) + "&" + Util.getUrledParamStr(postData));
        } catch (Exception e) {
            // If building or sending the request throws, the callback is never called.
            LOG.E("FreeFetcher", "requestGetFree exception" + e.getMessage());
        }
    }

    public void postFreeMode(int status, final FreeModeService.SetCallback callback) {
        HttpChannel hc = new HttpChannel();
        Map<String, String> postData = new HashMap<>();
        postData.put("usr", Account.getInstance().getUserName());
        // status is sent as its decimal string, e.g. 1 becomes "1", and is put before signParams
        // runs, like usr.
        postData.put("status", String.valueOf(status));
        BaseLoginTask.signParams(postData);
        hc.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int action, Object data) {
                switch (action) {
                    case FreeModeConstants.HTTP_EVENT_RESPONSE:
                        String response = (String) data;
                        try {
                            JSONObject jObj = new JSONObject(response);
                            int code = jObj.optInt("code", -1);
                            // msg defaults to an empty string, so onFail receives "" rather than
                            // null when the server omits it.
                            String msg = jObj.optString("msg", "");
                            if (code == 0) {
                                JSONObject jObjBody = jObj.optJSONObject("body");
                                FreeAdConfig info = FreeAdConfig.parseConfig(jObjBody);
                                if (callback != null) {
                                    callback.onSuccess(info);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFail(msg);
                                }
                            }
                        } catch (JSONException e) {
                            // As in fetchFreeInfo, an unparsable reply reaches neither onSuccess
                            // nor onFail.
                            e.printStackTrace();
                        }
                        break;

                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        APP.showToast(APP.getString(R.string.pay_result_fail_net_error));
                        if (data instanceof String) {
                            LOG.E("http error", (String) data);
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        try {
            LOG.I("GZGZ", "set_free " + URL.appendURLParam(URL.URL_FREE_SET) + "&"
                    + Util.getUrledParamStr(postData));
            hc.requestUrl(URL.appendURLParam(URL.URL_FREE_SET) + "&" + Util.getUrledParamStr(postData));
        } catch (Exception e) {
            LOG.E("FreeFetcher", "requestSetFree exception" + e.getMessage());
        }
    }
}
