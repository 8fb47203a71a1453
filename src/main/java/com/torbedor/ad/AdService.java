/*
 * A background Android service that accepts three intent actions: caching a downloaded resource
 * file, fetching and storing an ad schedule, and sending a log report with a bounded number of
 * retries. The download, schedule and report requests are asynchronous HttpRequests. Each
 * increments activeTaskCount before it starts, and its finish or error callback decrements it.
 * Downloads run on a single-thread executor and are deduplicated through the synchronized
 * downloadingUrls list, keyed by temp path. A handler tick every 30 seconds stops the service and
 * exits the process once the count reaches zero; otherwise it re-arms itself.
 */
package com.torbedor.ad;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import zalverel.jsbridge.JsBridge;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.http2.NetworkTypeProvider;
import app.device.AdStorage;
import app.device.DeviceUtils;
import app.device.FileUtils;
import app.device.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import com.torbedor.iReader.plugin.PluginRely;

public class AdService extends Service {

    /**
     * Delay in milliseconds between idle checks; 30 * 1000 gives 30 seconds.
     */
    public static final int HEARTBEAT_DELAY = 30 * 1000;
    /**
     * Message code the handler treats as the idle-check tick.
     */
    public static final int MSG_TICK = 10000;
    /**
     * Attempt budget used when the intent has no max_retry extra; with 3, a report is sent at most
     * three times.
     */
    public static final int DEFAULT_MAX_RETRY = 3;

    public Handler handler;
    public NetworkTypeProvider networkState;
    /**
     * Count of requests started and not yet finished or failed; the tick stops the process only
     * when it is zero or below.
     */
    public int activeTaskCount;
    /**
     * With one thread, DownloadTask2 runs execute strictly one after another, so their
     * check-then-add steps never interleave.
     */
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Holds the temp file paths, not the URLs, of downloads in flight; it is shared by the
     * executor thread and HTTP callbacks through the synchronized accessors.
     */
    public List<String> downloadingUrls = new ArrayList<>();

    public AdService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        // Order matters: networkState must exist before any request is built, and the handler must
        // exist before scheduleTick posts to it.
        initSdk();
        initNetworkProvider();
        initHandler();
        scheduleTick();
        Logger.debug("LOG", "AdService create");
    }

    // ===========================================================
    // === Core entry point for multi-type commands        =======
    // ===========================================================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service can receive a null intent; null intents, null actions and
        // unknown actions are ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.torbedor.ad.download.resource")) {
                    handleDownloadResource(intent);

                } else if (action.equals("com.torbedor.ad.update.adschedule")) {
                    handleUpdateSchedule(intent);

                } else if (action.equals("com.torbedor.ad.report.log")) {
                    handleReportLog(intent);
                }
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    // ===========================================================
    // === handlers for the three actions                  =======
    // ===========================================================

    /**
     * Downloads a resource in the background unless it is cached or already downloading.
     */
    private void handleDownloadResource(Intent intent) {
        // The type extra defaults to 0 and, together with the url, selects the cache path.
        int type = intent.getIntExtra("type", 0);
        String url = intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) return;

        String cachePath = DeviceUtils.getCachePath(url, type);
        // The download writes to the .tmp path and is renamed only on completion, so an existing
        // cachePath means a finished file.
        String tempPath = cachePath + ".tmp";

        // The same check is repeated inside DownloadTask2.run, because another task for the same
        // path may already be queued.
        if (isDownloading(tempPath) || new File(cachePath).exists()) {
            return;
        }

        executor.execute(new DownloadTask2(this, tempPath, cachePath, url));
    }

    /**
     * Fetches the ad schedule and stores it.
     */
    private void handleUpdateSchedule(Intent intent) {
        String scheduleUrl = intent.getStringExtra("url");
        // The data extra is not checked here and goes to postBytes as is.
        byte[] postData = intent.getByteArrayExtra("data");
        if (TextUtils.isEmpty(scheduleUrl)) return;

        final String schedulePath = DeviceUtils.getScheduleFilePath(getApplicationContext());

        HttpRequest request = new JsBridge(networkState);
        request.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest req, int eventType, Object data) {
                switch (eventType) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        // On success the response string is parsed and stored before the count is
                        // released. Any follow-up fetch started by parsing is not counted.
                        callParseSchedule(AdService.this, (String) data, schedulePath);
                        callDecrementTaskCount(AdService.this);
                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        callDecrementTaskCount(AdService.this);
                        break;
                }
            }
        });
        // Counting before the request starts keeps the tick from seeing zero while the schedule
        // request is pending.
        callIncrementTaskCount(this);
        request.postBytes(scheduleUrl, postData);
    }

    /**
     * Sends a log report when a network is available.
     */
    private void handleReportLog(Intent intent) {
        int maxRetry = intent.getIntExtra("max_retry", DEFAULT_MAX_RETRY);
        String url = intent.getStringExtra("url");
        byte[] data = intent.getByteArrayExtra("data");
        // A network type of -1 is taken as no network; the report is dropped, not queued.
        if (TextUtils.isEmpty(url) || networkState.getNetworkType() == -1) {
            return;
        }
        sendReportWithRetry(url, data, maxRetry);
    }

    // ===========================================================
    // === download helpers                                ======
    // ===========================================================

    public static class DownloadTask2 implements Runnable {
        private final String tempPath;
        private final String filePath;
        private final String url;
        private final AdService adService;

        public DownloadTask2(AdService service, String tempPath, String filePath, String url) {
            this.adService = service;
            this.tempPath = tempPath;
            this.filePath = filePath;
            this.url = url;
        }

        @Override
        public void run() {
            // The check and addDownloading both run on the single executor thread, so only the
            // first queued task for a temp path gets past this test.
            if (!callIsDownloading(adService, tempPath)
                    && !new File(filePath).exists()) {
                DownloadListener listener = new DownloadListener(this);
                HttpRequest request = new JsBridge(getNetworkState(adService));
                request.setListener2(listener);
                // The path is counted and registered before downloadFile starts, so both listener
                // branches always undo an entry that exists.
                callIncrementTaskCount(adService);
                callAddDownloading(adService, tempPath);
                request.downloadFile(url, tempPath);
            }
        }

        private static class DownloadListener implements HttpEventCallback {
            private final DownloadTask2 task;

            DownloadListener(DownloadTask2 task) {
                this.task = task;
            }

            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object data) {
                switch (eventType) {
                    // On error the temp path is released, so a later intent for the same url can
                    // start the download again.
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        callDecrementTaskCount(task.adService);
                        callRemoveDownloading(task.adService, task.tempPath);
                        break;
                    // Event code 7 is handled as a completed download: the temp file is moved to
                    // its final path, then the same cleanup as on error runs.
                    case 7:
                        Logger.debug("LOG", "downloaded ad file res");
                        // If the temp file is missing, nothing is renamed, and the cache path
                        // stays absent so the resource can be requested again.
                        if (FileUtils.exists(task.tempPath)) {
                            FileUtils.rename(task.tempPath, task.filePath);
                        }
                        callDecrementTaskCount(task.adService);
                        callRemoveDownloading(task.adService, task.tempPath);
                        break;
                }
            }
        }
    }

    /**
     * These three accessors synchronize on the service instance, guarding the list across threads.
     */
    private synchronized boolean isDownloading(String tempPath) {
        return downloadingUrls.contains(tempPath);
    }

    private synchronized void addDownloading(String tempPath) {
        downloadingUrls.add(tempPath);
    }

    private synchronized void removeDownloading(String tempPath) {
        // Removes one matching entry; adds are made only after a failed contains check on the
        // executor thread, so a path is present at most once.
        downloadingUrls.remove(tempPath);
    }

    // ===========================================================
    // === report helper (used by the report log action)   ======
    // ===========================================================

    private void sendReportWithRetry(final String url, final byte[] data, final int maxRetry) {
        // Retry budget trace: maxRetry 3 sends with 3, then 2, then 1; the call with 0 returns
        // here, so at most three attempts are made.
        if (maxRetry <= 0) return;

        HttpRequest request = new JsBridge(networkState);
        request.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest req, int eventType, Object dat) {
                switch (eventType) {
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        Logger.debug("LOG", "report log success");
                        callDecrementTaskCount(AdService.this);
                        break;
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        // The retry increments the count before this decrement runs, so the count
                        // never drops to zero between attempts.
                        retrySendReport(AdService.this, url, data, maxRetry - 1);
                        callDecrementTaskCount(AdService.this);
                        break;
                }
            }
        });
        incrementTaskCount();
        // POST when there is a body, plain GET otherwise.
        if (data != null) {
            request.postBytes(url, data);
        } else {
            request.getAsync(url);
        }
    }

    // ===========================================================
    // === network type provider                           ======
    // ===========================================================

    private void initNetworkProvider() {
        networkState = new NetworkTypeProvider() {
            @Override
            public int getNetworkType() {
                // Queried on every call, so each check reflects the current connection.
                return DeviceUtils.getNetworkApnType(getApplicationContext());
            }
        };
    }

    // ===========================================================
    // === schedule helper                                 ======
    // ===========================================================

    private void parseSchedule(String result, String file) {
        // A usable response has code 0 and a body object carrying route; anything else is ignored.
        if (TextUtils.isEmpty(result)) return;
        try {
            JSONObject root = new JSONObject(result);
            int retCode = root.getInt("code");
            if (retCode != 0) return;

            JSONObject body = root.getJSONObject("body");
            if (body == null) return;

            int route = body.getInt("route");
            Logger.debug("LOG", "route:" + route);
            // Route 0 stores the whole response text as the schedule. Route 1 treats body.data as
            // a URL and stores that URL's response unparsed. Other routes do nothing.
            if (route == 0) {
                saveSchedule(result, file);
            } else if (route == 1) {
                String url = body.getString("data");
                if (TextUtils.isEmpty(url)) return;

                HttpRequest request = new JsBridge(networkState);
                request.setListener2(new HttpEventCallback() {
                    @Override
                    public void onHttpEvent(HttpRequest req, int eventType, Object data) {
                        switch (eventType) {
                            case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                                callSaveSchedule(AdService.this, (String) data, file);
                                break;
                        }
                    }
                });
                // This follow-up fetch is not counted in activeTaskCount, and its errors are
                // ignored.
                request.getAsync(url);
            }
        } catch (Exception e) {
            // parse error
        }
    }

    private void saveSchedule(String result, String file) {
        try {
            Logger.info("LOG", "newSchedule:" + result);
            // The file is written as UTF-8 before the broadcast, so receivers of the update action
            // read the new schedule.
            FileUtils.writeBytes(result.getBytes("utf-8"), file);
            Intent intent = new Intent();
            intent.setAction("com.torbedor.ad.schedule.updated");
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ===========================================================
    // === task counter                                     ======
    // ===========================================================

    private synchronized void incrementTaskCount() {
        activeTaskCount++;
    }

    private synchronized void decrementTaskCount() {
        activeTaskCount--;
    }

    // ===========================================================
    // === handler tick                                     ======
    // ===========================================================

    private void initHandler() {
        // The no-argument Handler binds to the looper of the creating thread; onCreate runs on the
        // main thread, so ticks are handled there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_TICK:
                        // When no counted request remains, the service stops itself and ends the
                        // whole process. Otherwise it checks again after another delay.
                        if (getActiveTaskCount(AdService.this) <= 0) {
                            stopSelf();
                            System.exit(0);
                        } else {
                            callScheduleTick(AdService.this);
                        }
                        break;
                }
            }
        };
    }

    private void scheduleTick() {
        // Posts a single delayed tick; repetition comes only from the handler re-posting it.
        handler.sendEmptyMessageDelayed(MSG_TICK, HEARTBEAT_DELAY);
    }

    private void initSdk() {
        // Runs first in onCreate, before the network provider and the tick are set up.
        AdStorage.init(this);
    }

    // ===========================================================
    // === thin wrappers for cross-class private access      ====
    // ===========================================================

    public static void callSaveSchedule(AdService svc, String s, String f) {
        // These static wrappers let the nested and anonymous classes reach private members through
        // an explicit service reference.
        svc.saveSchedule(s, f);
    }

    public static void callParseSchedule(AdService svc, String s, String f) {
        svc.parseSchedule(s, f);
    }

    public static void callDecrementTaskCount(AdService svc) {
        svc.decrementTaskCount();
    }

    public static void callIncrementTaskCount(AdService svc) {
        svc.incrementTaskCount();
    }

    public static void callScheduleTick(AdService svc) {
        svc.scheduleTick();
    }

    public static int getActiveTaskCount(AdService svc) {
        // Returns the raw counter that the tick compares against zero.
        return svc.activeTaskCount;
    }

    public static boolean callIsDownloading(AdService svc, String p) {
        return svc.isDownloading(p);
    }

    public static void callAddDownloading(AdService svc, String p) {
        svc.addDownloading(p);
    }

    public static void callRemoveDownloading(AdService svc, String p) {
        svc.removeDownloading(p);
    }

    public static void retrySendReport(AdService svc, String url, byte[] data, int retry) {
        // Each retry builds a new request with the reduced budget.
        svc.sendReportWithRetry(url, data, retry);
    }

    public static NetworkTypeProvider getNetworkState(AdService svc) {
        // Gives DownloadTask2, a static class, the provider it needs to build requests.
        return svc.networkState;
    }
}
