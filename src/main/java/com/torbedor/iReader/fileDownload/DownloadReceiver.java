/*
 * Singleton receiver for the app's own download broadcasts. onReceive passes each event with
 * extras through sendDownloadStatus, which turns it into a JSON status for the ResultCallback
 * listener. It then either reports an installed package to the web view through
 * WebJsBridge.downloadWebSender or hands the raw bundle to the web view. register and unregister
 * act on instance, not on this, so getInstance must have created it first.
 */
package com.torbedor.iReader.fileDownload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;

import app.payment.WebJsBridge;
import app.download2.ResultCallback;
import app.util2.StringUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class DownloadReceiver extends BroadcastReceiver
{
    /**
     * Holding the view weakly keeps this long-lived singleton from pinning it; each use checks
     * both the reference and get().
     */
    public WeakReference<CustomWebView> webView = null;
    public static DownloadReceiver instance;
    public ResultCallback listener;
    /**
     * Uptime in milliseconds of the last Change event passed to the listener; a single value is
     * shared by every book.
     */
    public long lastChangeTime;

    /**
     * The listener accessors are synchronized, so a listener set on one thread is seen by the
     * broadcast thread.
     */
    private synchronized ResultCallback getListener()
    {
        return listener;
    }

    public synchronized void setListener(ResultCallback listener)
    {
        this.listener = listener;
    }

    public void setBookStatusChangedListener(ResultCallback listener)
    {
        setListener(listener);
    }

    /**
     * The web view that hears the download broadcasts; null stops it.
     */
    public void setDownloadListener(CustomWebView view)
    {
        // Unlike setWebView, this accepts null and clears the reference instead of wrapping null.
        webView = view == null ? null : new WeakReference<CustomWebView>(view);
    }

    /**
     * 返回下载状态 download_cancel download_start download_pause download_wait download_finish
     * download_error
     */
    private synchronized void sendDownloadStatus(String action, Bundle extras)
    {
        // A missing or zero bookid means no callback at all.
        int bookId = extras.getInt("bookid", 0);
        if (bookId == 0)
        {
            return;
        }

        if (StringUtils.isNullString(action))
        {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("bookId", bookId);
            if (action.equals("com.torbedor.iReader.download.Cancel"))
            {
                jsonObject.put("status", "download_cancel");
            } else if (action.equals("com.torbedor.iReader.download.Wait"))
            {
                jsonObject.put("status", "download_wait");
            } else if (action.equals("com.torbedor.iReader.download.Start"))
            {
                jsonObject.put("status", "download_start");
            } else if (action.equals("com.torbedor.iReader.download.Pause"))
            {
                jsonObject.put("status", "download_pause");
            } else if (action.equals("com.torbedor.iReader.download.Error"))
            {
                jsonObject.put("status", "download_error");
            } else if (action.equals("com.torbedor.iReader.download.Finish"))
            {
                jsonObject.put("status", "download_finish");
            }
            // This check stands apart from the chain above. An action that matches none of the
            // branches, such as Install, still reaches the listener with only bookId and no
            // status.
            if (action.equals("com.torbedor.iReader.download.Change"))
            {
                float percent = extras.getFloat("percent", 0);
                jsonObject.put("status", "download_change");
                jsonObject.put("data", percent);
                // 进度回调至少间隔500毫秒
                long currentTimeMillis = SystemClock.uptimeMillis();
                // Example: with lastChangeTime at 10000, an event at 10400 is dropped because
                // 10400 <= 10500, and lastChangeTime stays 10000. An event at 10600 is forwarded
                // and sets lastChangeTime to 10600.
                if (currentTimeMillis <= lastChangeTime + 500L)
                {
                    return;
                }
                lastChangeTime = currentTimeMillis;
            }
            ResultCallback listener = getListener();
            if(listener != null)
            {
                listener.onResult(jsonObject);
            }
        } catch (Exception ex)
        {
        }
    }

    /**
     * @return 获取实例
     */
    public static final DownloadReceiver getInstance()
    {
        if (instance == null)
        {
            synchronized (DownloadReceiver.class)
            {
                if (instance == null)
                {
                    instance = new DownloadReceiver();
                }
            }
        }
        return instance;
    }

    public void setWebView(CustomWebView webView)
    {
        this.webView = new WeakReference<CustomWebView>(webView);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if (StringUtils.isNullString(action))
        {
            return;
        }
        Bundle extras = intent.getExtras();
        // The listener is notified first and independently of the web view; it is skipped when the
        // intent has no extras.
        if (getListener() != null && extras != null)
        {
            sendDownloadStatus(action, extras);
        }
        // Install needs no extras and always returns here, so it never reaches
        // dispatchDownloadBundle.
        if (action.equals("com.torbedor.iReader.download.Install"))
        {
            if (webView == null || webView.get() == null)
            {
                return;
            }
            String packageName = intent.getStringExtra("packageName");
            if (StringUtils.isNullString(packageName))
            {
                return;
            }
            WebJsBridge.downloadWebSender.sendAppStatus(webView.get(), packageName);
            return;
        }
        // Every other action needs extras before it can be dispatched to a live web view.
        if (extras == null)
        {
            return;
        }
        if (webView != null && webView.get() != null)
        {
            WebJsBridge.dispatchDownloadBundle(webView.get(), action, extras);
        }
    }

    public final void register(Context context)
    {
        try
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torbedor.iReader.download.Wait");
            filter.addAction("com.torbedor.iReader.download.Start");
            filter.addAction("com.torbedor.iReader.download.Pause");
            filter.addAction("com.torbedor.iReader.download.Error");
            filter.addAction("com.torbedor.iReader.download.Finish");
            filter.addAction("com.torbedor.iReader.download.Cancel");
            filter.addAction("com.torbedor.iReader.download.Change");
            filter.addAction("com.torbedor.iReader.download.Install");
            // From Android 13 the receiver is registered as not exported, so only broadcasts from
            // within the app are delivered; registration errors are logged, not thrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                context.registerReceiver(instance, filter, Context.RECEIVER_NOT_EXPORTED);
            } else
            {
                context.registerReceiver(instance, filter);
            }
        } catch (Exception ex)
        {
            LOG.e(ex);
        }
    }

    public final void unregister(Context context)
    {
        // Without an instance there is nothing to unregister; errors such as unregistering twice
        // are logged.
        if(instance == null){
            return;
        }
        try
        {
            context.unregisterReceiver(instance);
        } catch (Exception ex)
        {
            LOG.e(ex);
        }
    }
}
