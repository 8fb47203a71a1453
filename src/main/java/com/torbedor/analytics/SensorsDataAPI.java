package com.torbedor.analytics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects analytics events (track, profile_set) with the common and dynamic properties, queues
 * them and posts them as a JSON array to the configured server through the app's http channel:
 * when the queue reaches the bulk size, every flush interval, or on flush. Events the server did
 * not take stay queued.
 */
public class SensorsDataAPI {

    private static final String TAG = "SensorsDataAPI";
    private static final String KEY_ANONYMOUS_ID = "sa_anonymous_id";
    private static final String KEY_INSTALL_TRACKED = "sa_install_tracked";

    private static volatile SensorsDataAPI sInstance;
    /**
     * Answers sharedInstance before start: it has no server and drops every event.
     */
    private static final SensorsDataAPI DISABLED = new SensorsDataAPI(null, new SAConfigOptions(null));

    private final SAConfigOptions options;
    private final Context context;
    private final LinkedList<String> queue = new LinkedList<>();
    private long queueBytes;
    private final JSONObject superProperties = new JSONObject();
    private SensorsDataDynamicSuperProperties dynamicSuperProperties;
    private final String anonymousId;
    private String loginId;
    private volatile boolean networkEnabled = true;
    private boolean sending;
    private final Handler handler;

    private final Runnable periodicFlush = new Runnable() {
        @Override
        public void run() {
            flush();
            handler.postDelayed(this, options.flushInterval);
        }
    };

    private SensorsDataAPI(Context context, SAConfigOptions options) {
        this.context = context == null ? null : context.getApplicationContext();
        this.options = options;
        this.anonymousId = createAnonymousId();
        if (!TextUtils.isEmpty(options.serverUrl)) {
            HandlerThread thread = new HandlerThread(TAG);
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.postDelayed(periodicFlush, options.flushInterval);
        } else {
            handler = null;
        }
    }

    /**
     * Starts the collection; later calls keep the first settings.
     */
    public static void startWithConfigOptions(Context context, SAConfigOptions options) {
        if (sInstance == null) {
            synchronized (SensorsDataAPI.class) {
                if (sInstance == null) {
                    sInstance = new SensorsDataAPI(context, options);
                }
            }
        }
    }

    /**
     * The started instance; before start, one that drops everything.
     */
    public static SensorsDataAPI sharedInstance() {
        SensorsDataAPI instance = sInstance;
        return instance == null ? DISABLED : instance;
    }

    boolean isAutoTracked(int type) {
        return (options.autoTrackEventType & type) != 0;
    }

    @SuppressLint("HardwareIds")
    private String createAnonymousId() {
        if (context == null) {
            return "";
        }
        if (options.collectAndroidId) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!TextUtils.isEmpty(androidId)) {
                return androidId;
            }
        }
        String id = SPHelper.getInstance().getString(KEY_ANONYMOUS_ID, "");
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            SPHelper.getInstance().setString(KEY_ANONYMOUS_ID, id);
        }
        return id;
    }

    private String distinctId() {
        return TextUtils.isEmpty(loginId) ? anonymousId : loginId;
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        merge(superProperties, properties);
    }

    public synchronized void registerDynamicSuperProperties(SensorsDataDynamicSuperProperties properties) {
        dynamicSuperProperties = properties;
    }

    public synchronized void login(String id) {
        loginId = id;
    }

    public void enableNetworkRequest(boolean enabled) {
        networkEnabled = enabled;
    }

    public void track(String event, JSONObject properties) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        JSONObject props = new JSONObject();
        SensorsDataDynamicSuperProperties dynamic;
        synchronized (this) {
            merge(props, superProperties);
            dynamic = dynamicSuperProperties;
        }
        if (dynamic != null) {
            try {
                merge(props, dynamic.getDynamicSuperProperties());
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        merge(props, properties);
        enqueue("track", event, props);
    }

    /**
     * The install event is recorded once per installation.
     */
    public void trackAppInstall(JSONObject properties) {
        if (SPHelper.getInstance().getBoolean(KEY_INSTALL_TRACKED, false)) {
            return;
        }
        SPHelper.getInstance().setBoolean(KEY_INSTALL_TRACKED, true);
        track("$AppInstall", properties);
    }

    public void profileSet(JSONObject properties) {
        enqueue("profile_set", null, properties == null ? new JSONObject() : properties);
    }

    private void enqueue(String type, String event, JSONObject properties) {
        if (TextUtils.isEmpty(options.serverUrl)) {
            return;
        }
        JSONObject record = new JSONObject();
        try {
            record.put("type", type);
            if (event != null) {
                record.put("event", event);
            }
            record.put("time", System.currentTimeMillis());
            record.put("distinct_id", distinctId());
            record.put("anonymous_id", anonymousId);
            record.put("properties", properties);
        } catch (Exception e) {
            LOG.e(e);
            return;
        }
        if (options.logEnabled) {
            LOG.I(TAG, record.toString());
        }
        boolean full;
        synchronized (queue) {
            String text = record.toString();
            queue.addLast(text);
            queueBytes += text.length();
            while (queueBytes > options.maxCacheSize && queue.size() > 1) {
                queueBytes -= queue.removeFirst().length();
            }
            full = queue.size() >= options.flushBulkSize;
        }
        if (full) {
            flush();
        }
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                into.put(key, from.opt(key));
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * The events now queued, or null when nothing is to be sent.
     */
    private ArrayList<String> takeBatch() {
        synchronized (queue) {
            if (sending || queue.isEmpty() || !networkEnabled || TextUtils.isEmpty(options.serverUrl)) {
                return null;
            }
            sending = true;
            return new ArrayList<>(queue);
        }
    }

    private void onSent(ArrayList<String> batch, boolean ok) {
        synchronized (queue) {
            if (ok) {
                for (String text : batch) {
                    if (queue.remove(text)) {
                        queueBytes -= text.length();
                    }
                }
            }
            sending = false;
        }
    }

    private static byte[] toBody(ArrayList<String> batch) {
        JSONArray array = new JSONArray();
        for (String text : batch) {
            try {
                array.put(new JSONObject(text));
            } catch (Exception ignore) {
            }
        }
        try {
            return array.toString().getBytes("UTF-8");
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Sends the queue in the background.
     */
    public void flush() {
        final ArrayList<String> batch = takeBatch();
        if (batch == null) {
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.putHeader("Content-Type", "application/json");
        channel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest sender, int event, Object data) {
                if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING || event == 6) {
                    onSent(batch, true);
                } else if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
                    onSent(batch, false);
                }
            }
        });
        channel.postBytes(options.serverUrl, toBody(batch));
    }

    /**
     * Sends the queue on this thread.
     */
    public void flushSync() {
        final ArrayList<String> batch = takeBatch();
        if (batch == null) {
            return;
        }
        final boolean[] ok = new boolean[1];
        HttpChannel channel = new HttpChannel();
        channel.putHeader("Content-Type", "application/json");
        channel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest sender, int event, Object data) {
                if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING || event == 6) {
                    ok[0] = true;
                }
            }
        });
        channel.postBytesSync(options.serverUrl, toBody(batch));
        onSent(batch, ok[0]);
    }
}
