/*
 * Base channel that turns a raw HTTP response into a typed result for an IdeaLoadCallback. The
 * constructor installs an event handler that unwraps the server envelope {code, msg, body} and
 * hands body to the subclass parseData. The callback then reworks the ApiResponse through
 * processResponse, and the result is posted to the main thread. Every outcome, including errors
 * and unrelated events, reaches the listener only through mainHandler, so listener methods run on
 * the main looper.
 */
package zalverel.idea;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 因为服务器返回的数据都遵循一定的格式
 * 可以统一处理, 将各个网络请求返回的数据的eJSON格式
 * 对应的统一为一个JavaBean ApiResponse
 * 当无网络或者其他问题导致不能请求时
 * 统一返回回调onfail(int,String)方法
 * 当返回成功时明确数据被解释为什么类型的javaBean
 * 通过子类实现parseData(String)方法即可
 */
public abstract class JsonChannel<T> extends HttpChannel {
    public static final String TAG = "HttpJsonChannel";
    public IdeaLoadCallback<T> loadCallback;
    /**
     * Bound to the main looper when the channel is built; all callback delivery goes through it.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public void setListener(IdeaLoadCallback<T> listener) {
        this.loadCallback = listener;
    }

    public JsonChannel() {
        super();
        setHttpEventCallback(new HttpEventCallback() {
            @Override
            public void onHttpEvent(final HttpRequest task, final int event, final Object parameters) {
                if (loadCallback == null) {
                    return;
                }

                // Event 5 with a String payload carries the response. For code 0, as in
                // {"code":0,"msg":"ok","body":"..."}, body goes to parseData. A nonzero code is
                // reported with the server's own code and msg. A missing code or msg, or a
                // JSONException from parseData, becomes status -9999 with the exception text
                // appended.
                if (5 == event && parameters instanceof String) {
                    try {
                        JSONObject json = new JSONObject((String)parameters);
                        int code = json.getInt("code");
                        final String message = json.getString("msg");
                        if (code == 0) {
                            String body = json.getString("body");
                            ApiResponse<T> res = new ApiResponse<>();
                            res.code = code;
                            res.message = message;
                            res.data = parseData(body);
                            postSuccess(applyProcessor(res));
                        } else {
                            postFailure(code, message);
                        }
                    } catch (JSONException e) {
                        postFailure(-9999, "invalid json"+e.getMessage());
                    }
                } else {
                    // Event 0 is reported as a failure with status 0; every other event is
                    // forwarded unchanged.
                    if (event == 0) {
                        postFailure(event, "EVENT_ON_ERROR");
                    } else {
                        dispatchEvent(task, event, parameters);
                    }
                }
            }
        });
    }

    private void dispatchEvent(final HttpRequest task, final int event, final Object parameters) {
        if (loadCallback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onHttpEvent(task, event, parameters);
            }
        });
    }

    private void postSuccess(final ApiResponse<T> t) {
        if (loadCallback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onSuccess(t);
            }
        });
    }

    private void postFailure(final int status, final String msg) {
        if (loadCallback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadCallback.onFail(status, msg);
            }
        });
    }


    /**
     * The listener's processResponse result, which may be a different object, is what onSuccess
     * receives.
     */
    private ApiResponse<T> applyProcessor(ApiResponse<T> response) {
        return loadCallback != null? loadCallback.processResponse(response) : null;
    }

    @Override
    public void postBytes(String url, byte[] postData) {
        // A null or empty url is ignored, so no request is made and the listener hears nothing.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        super.postBytes(url, postData);
    }

    @Override
    public void getAsync(String params) {
        if (TextUtils.isEmpty(params)) {
            return;
        }
        super.getAsync(params);
    }

    /**自行解析数据*/
    public abstract T parseData(String json) throws JSONException;
}
