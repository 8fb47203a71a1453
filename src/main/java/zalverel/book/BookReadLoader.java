/*
 * Requests a book's read info for a book id and an optional chapter over HTTP and reports the
 * result to a listener. loadBook builds the URL with buildReadUrl, registers a callback on a new
 * HttpChannel and starts the fetch. The callback decodes the response, and when its code field is
 * 0 it parses the whole response into a VipBean with parseVipBean. Results from event type 5 are
 * posted to the application's handler before the listener is called. Event type 0 calls onLoadFail
 * directly on whatever thread delivers it. The listener field is read only when a result is
 * delivered, so it can be replaced or cleared after loading starts.
 */
package zalverel.book;

import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fetcher.VipBean;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BookReadLoader
{
    public static final String readUrl = URL.URL_BASE_PHP + "/zybk/api/book/read";

    public ReadListener        listener;

    public BookReadLoader(ReadListener loadListener)
    {
        listener = loadListener;
    }

    /**
     * chapterId becomes an empty value when it is null or empty. For example, bookId "12" with a
     * null chapterId gives ".../read?bid=12&chapterId=", and then URL.appendURLParam adds its own
     * parameters.
     */
    private String buildReadUrl(String bookId, String chapterId)
    {
        StringBuilder url = new StringBuilder(readUrl).append("?bid=").append(bookId).append("&chapterId=")
                .append(TextUtils.isEmpty(chapterId) ? "" : chapterId);

        return URL.appendURLParam(url.toString());
    }

    /**
     * Returns null when parsing throws anything and only logs the error, so onSuccess can receive
     * a null VipBean.
     */
    private VipBean parseVipBean(String result)
    {
        VipBean vipBean = null;
        try
        {
            vipBean = JsonUtils.parseObject(result, VipBean.class);
        }
        catch (Throwable throwable)
        {
            LOG.e(throwable);
        }
        return vipBean;

    }

    /**
     * Each call creates its own channel and does not cancel earlier ones, so two calls in a row
     * can both report to the same listener.
     */
    public void loadBook(String bookId, String chapterId)
    {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setOnHttpEventListener(new HttpEventCallback()
        {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object data)
            {

                switch (eventType)
                {
                    case 0:
                        // This failure is not posted to the handler, unlike the failures in the
                        // other branches.
                        if (listener != null)
                        {
                            listener.onLoadFail();
                        }
                        break;
                    case 5:
                        String json = (String) data;
                        try
                        {
                            JSONObject object = new JSONObject(json);
                            // A missing or non-integer code reads as -1 and takes the failure
                            // branch.
                            if (object.optInt("code", -1) == 0)
                            {
                                // The whole response string is parsed here, not a nested field of
                                // it.
                                VipBean vipBean = parseVipBean(json);
                                IreaderApplication.getInstance().getHandler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (listener != null)
                                        {
                                            listener.onSuccess(vipBean);
                                        }
                                    }
                                });
                            }
                            else
                            {
                                IreaderApplication.getInstance().getHandler().post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (listener != null)
                                        {
                                            listener.onLoadFail();
                                        }
                                    }
                                });
                            }
                        }
                        catch (JSONException e)
                        {
                            // Malformed JSON is reported as a failure on the handler thread.
                            LOG.e(e);
                            IreaderApplication.getInstance().getHandler().post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (listener != null)
                                    {
                                        listener.onLoadFail();
                                    }
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        httpChannel.fetchString(buildReadUrl(bookId, chapterId), 2, 1);
    }

    public interface ReadListener
    {
        public void onSuccess(VipBean vipBean);

        public void onLoadFail();
    }
}
