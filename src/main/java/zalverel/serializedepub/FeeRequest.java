/*
 * Sends an order request as a single HTTP GET and reports the outcome once, through notifyFinished
 * or abort. execute opens a new HttpChannel whose listener maps events to an abort, a success
 * carrying the response text, or a redirect check that hands links containing "hybrid" to
 * WeixinLinkHandler. The finished flag is reset by each execute and makes onSuccess, fail and
 * abort act only on their first call, so once one has run, later events and the fail calls from
 * cancel or pause are ignored.
 */
package zalverel.serializedepub;

import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.account.LauncherByType;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.cloudnav.WeixinLinkHandler;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.StringUtils;

import java.util.HashMap;

/**
 * 订单请求
 */
public class FeeRequest extends SerializedEpubTask
{

    /**
     * Rejects a url that StringUtils.isNullString flags, then stores it with the standard URL
     * parameters appended.
     */
    public FeeRequest(String url)
    {
        super();
        if (StringUtils.isNullString(url))
        {
            throw new RuntimeException("orderUrl can not be null");
        } else
        {
            orderUrl = URL.appendURLParam(url);
            return;
        }
    }

    /**
     * Releases resources and reports success with the stored response text, at most once per
     * execute.
     */
    @Override
    public void onSuccess()
    {
        if (finished)
            return;
        finished = true;
        releaseResources();
        super.notifyFinished(true, result);
    }

    @Override
    public void execute()
    {
        // Resetting finished lets a re-executed request report again, and any previous channel is
        // cancelled first.
        finished = false;
        super.execute();
        if (httpChannel != null)
            httpChannel.cancel();
        // -1：无可用网络
        if (Device.getNetType() == -1)
        {
            abort();
            return;
        }
        HttpEventCallback cb = new HttpEventCallback()
        {

            @Override
            public void onHttpEvent(HttpRequest httpChannel, int event, Object msg)
            {
                switch (event)
                {
                case 0:
                    abort();
                    break;

                case 5:
                    // The response body is kept in result so onSuccess can pass it on.
                    result = (String) msg;
                    onSuccess();
                    break;

                case 10:
                    try
                    {
                        // Only a redirect whose location header contains "hybrid", in any letter
                        // case, is handed off as a web intent for the order flow; any other event
                        // 10 is ignored.
                        if (null != FeeRequest.this.httpChannel && FeeRequest.this.httpChannel.isRedirect())
                        {
                            @SuppressWarnings("rawtypes")
                            String redirectUrl = (String) ((HashMap) msg)
                                    .get("location");
                            if (!StringUtils.isNullString(redirectUrl)
                                    && redirectUrl.toLowerCase()
                                            .contains("hybrid"))
                            {
                                Intent localIntent = new Intent();
                                localIntent
                                        .setData(Uri.parse(redirectUrl));
                                WeixinLinkHandler.handleWebIntent(null,
                                        localIntent, LauncherByType.ORDER);
                                APP.hideProgressDialog();
                                // abort sets finished first, so the fail(3) that cancel then
                                // issues returns without reporting.
                                abort();
                                cancel();
                            }
                        }
                    } catch (Exception e)
                    {
                        // Any error while reading the redirect aborts the request and is reported
                        // through CrashHandler and the log.
                        abort();
                        CrashHandler.throwCustomCrash(e);
                        LOG.e(e);
                    }
                    break;

                default:
                    break;
                }
            }

        };
        httpChannel = new HttpChannel();
        httpChannel.setListener(cb);
        httpChannel.get(orderUrl);
    }

    /**
     * Pulls the book id out of the order URL: "...?bid=123&x=1" yields 123. It returns 0 when
     * "bid=" is missing or sits at index 0, when no "&" follows it, or when the text between them
     * is not a number.
     */
    @Override
    public int getTaskId()
    {
        int index = orderUrl.indexOf("bid=");
        int i = 0;
        if (index > 0)
        {
            index += 4;
            int j = orderUrl.indexOf("&", index);
            if (j > index)
            {
                try
                {
                    i = Integer.parseInt(orderUrl.substring(index, j));
                } catch (Exception exception)
                {
                    return 0;
                }
            }
        }
        return i;
    }

    /**
     * Counterpart of onSuccess: a failure is reported at most once per execute.
     */
    @Override
    public void fail(Object reason)
    {
        if (finished)
            return;
        finished = true;
        releaseResources();
        super.notifyFinished(false, reason);
    }

    /**
     * Only a request with a live channel reports a failure, with reason 3; the channel is then
     * dropped.
     */
    @Override
    public void cancel()
    {
        super.cancel();
        if (httpChannel != null)
        {
            httpChannel.cancel();
            fail(Integer.valueOf(3));
            httpChannel = null;
        }
    }

    /**
     * Same as cancel but with failure reason 2; a later execute starts a new request.
     */
    @Override
    public void pause()
    {
        super.pause();
        if (httpChannel != null)
        {
            httpChannel.cancel();
            fail(Integer.valueOf(2));
            httpChannel = null;
        }
    }

    /**
     * Guards the base abort with the same finished flag, so it runs at most once per execute.
     */
    @Override
    public void abort()
    {
        if (finished)
        {
            return;
        } else
        {
            finished = true;
            super.abort();
            return;
        }
    }

    @Override
    public String getTaskKey()
    {
        // Keyed by the full order URL, including the appended parameters.
        return (new StringBuilder("FeeTask_")).append(orderUrl).toString();
    }

    public HttpChannel httpChannel;
    public boolean finished;
    public String result;
    public String orderUrl;
}
