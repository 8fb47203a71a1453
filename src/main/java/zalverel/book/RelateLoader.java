/*
 * Fetches related listening info for a book from a signed URL and delivers it to a RelateCallback
 * as a PlayInfoBean. The cache mode for each book depends on when that book last had a network
 * success. loadRelated cancels the previous channel, picks the mode from timeCache, signs the
 * parameters and starts a new HttpChannel with two hooks. One hook is an event callback for
 * network results. The other is a CacheChecker that checks cached responses. Network outcomes are
 * posted to a main-looper handler, while the checker calls onSuccess on whatever thread runs it.
 * WeakViewCallback forwards successes to a presenter's view without keeping the presenter alive.
 */
package zalverel.book;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.account.BaseLoginTask;
import zalverel.http2.CacheChecker;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.maintab.recommend.BookBrowserFeePresenter;
import app.util2.StringUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RelateLoader
{
    // 1800s = 30m
    private static final long   CACHE_TIME = 1800 * 1000;
    public static final String  relateUrl  = URL.URL_BASE_PHP + "/zybk/api/book/relateting";

    public interface RelateCallback
    {
        public void onSuccess(PlayInfoBean playInfo);

        public void onFail();
    }

    /**
     * Holds the presenter weakly so a pending request does not keep it alive. It ignores failures
     * and passes fromCache unchanged to showPlayInfo.
     */
    public static class WeakViewCallback implements RelateCallback
    {
        public WeakReference<BookBrowserFeePresenter> viewRef;
        // 是否是缓存
        public boolean                                fromCache;

        public WeakViewCallback(BookBrowserFeePresenter presenter, boolean fromCache)
        {
            viewRef = new WeakReference<>(presenter);
            this.fromCache = fromCache;
        }

        @Override
        public void onSuccess(PlayInfoBean playInfo)
        {
            // The attached check is repeated inside the Runnable because the view may detach
            // between posting and running.
            if (viewRef != null && viewRef.get() != null && viewRef.get().isViewAttached())
            {
                if (viewRef.get().getView().getHandler() != null)
                {
                    viewRef.get().getView().getHandler().post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (viewRef != null && viewRef.get() != null && viewRef.get().isViewAttached())
                            {
                                viewRef.get().getView().showPlayInfo(playInfo, fromCache);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onFail()
        {
        }
    }

    /**
     * Holds only the latest call's channel. Each new call cancels it before replacing it, so at
     * most one request from this loader runs at a time.
     */
    public HttpChannel channel;
    public Handler     handler    = new Handler(Looper.getMainLooper());
    /**
     * Written only in the network success branch; a cached response accepted by the checker leaves
     * it unchanged.
     */
    public ArrayMap<String, Long> timeCache; // <bookId, 更新时间>

    public void loadRelated(final String bookId, final RelateCallback callback)
    {
        // An empty id or "0" returns silently, so the callback is never called.
        if (TextUtils.isEmpty(bookId) || "0".equals(bookId))
        {
            return;
        }
        if (channel != null)
        {
            channel.cancel();
        }
        // 当时间没超过缓存时间则优先读缓存，否则先读缓存再请求网络
        int responseType;
        if (timeCache == null)
        {
            timeCache = new ArrayMap<>();
            responseType = HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType();
        }
        else
        {
            // With CACHE_TIME at 1,800,000 ms, a book stored 1,000,000 ms ago uses CACHE_ELSE_NET,
            // and one stored 2,000,000 ms ago uses CACHE_THEN_NET. A loader's first call always
            // uses CACHE_THEN_NET.
            if (timeCache.containsKey(bookId) && (System.currentTimeMillis() -
                    timeCache.get(bookId)) < CACHE_TIME)
            {
                responseType = HttpChannel.CacheMode.CACHE_ELSE_NET.getRequstType();
            }
            else
            {
                responseType = HttpChannel.CacheMode.CACHE_THEN_NET.getRequstType();
            }
        }
        Map<String, String> params = new HashMap();
        params.put("act", "ting");
        params.put("usr", Account.getInstance().getUserName());
        // The timestamp changes on every call, so the signed parameters differ on every request
        // too.
        params.put("timestamp", System.currentTimeMillis() + "");
        BaseLoginTask.signParams(params);
        // bookId is added to the URL directly and is not part of the map passed to signParams.
        String target = relateUrl + "?bookId=" + bookId + "&" + Util.getUrledParamStr(params, "usr");
        String readUrl = URL.appendURLParam(target);
        channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback()
        {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object data)
            {
                // With a null callback the request still runs, but every event is dropped and
                // timeCache is not updated.
                if (callback == null)
                {
                    return;
                }
                switch (eventType)
                {
                    case 0:
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                callback.onFail();
                            }
                        });


                        break;
                    case 5:
                        String json = (String) data;
                        try
                        {
                            JSONObject object = new JSONObject(json);
                            if (object.optInt("code", -1) == 0)
                            {
                                // The body field is parsed on its own. If the result is null, no
                                // callback runs and no timestamp is stored, so the caller receives
                                // nothing.
                                final PlayInfoBean playInfoBean = JSON.parseObject(object.optString("body"),
                                        PlayInfoBean.class);
                                if (playInfoBean != null)
                                {
                                    // Only a network success refreshes this book's timestamp, and
                                    // that timestamp decides the cache mode of the next call.
                                    timeCache.put(bookId, System.currentTimeMillis());
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            callback.onSuccess(playInfoBean);
                                        }
                                    });
                                }
                            }
                            else
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        callback.onFail();
                                    }
                                });
                            }
                        }
                        catch (JSONException e)
                        {
                            // An unparsable response reaches the caller as onFail on the handler
                            // thread.
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    callback.onFail();
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // A cached response is accepted only when its code is 0, its bookId is a positive integer
        // and its bookName is not blank. For example, bookId "0" or "abc" rejects it. When
        // accepted, the checker calls onSuccess directly without posting and returns true.
        channel.setCacheChecker(new CacheChecker()
        {
            @Override
            public boolean isCacheAvailable(String responseString)
            {
                try
                {

                    JSONObject object = new JSONObject(responseString);
                    if (object.optInt("code", -1) == 0)
                    {
                        PlayInfoBean playInfoBean = JSON.parseObject(object.optString("body"),
                                PlayInfoBean.class);
                        if (playInfoBean != null && !TextUtils.isEmpty(playInfoBean.bookId) && Integer.valueOf
                                (playInfoBean.bookId) > 0 && !StringUtils.isBlank(playInfoBean.bookName))
                        {
                            if (callback != null)
                            {
                                callback.onSuccess(playInfoBean);
                            }
                            return true;
                        }
                        return false;
                    }
                    else
                    {
                        return false;
                    }
                }
                catch (JSONException | NumberFormatException e)
                {
                    return false;
                }
            }
        });
        // responseType, chosen above from timeCache, is passed here as the second argument.
        channel.fetchString(readUrl, responseType, 1);
    }
}
