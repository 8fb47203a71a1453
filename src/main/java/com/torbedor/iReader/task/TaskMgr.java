package com.torbedor.iReader.task;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.vellelor.iReaderFree.AppBuildConfig;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Keeps the feature tasks the user has done today (bookmark, share, scan, wifi transfer, ...,
 * each by its id) and reports them as done to the welfare server. A task counts once a day; ids
 * not yet reported are kept until an upload succeeds.
 */
public class TaskMgr {

    private static final String KEY_PENDING = "task_mgr_pending";
    private static final String KEY_DONE = "task_mgr_done";
    private static final String KEY_DAY = "task_mgr_day";

    private static volatile TaskMgr sInstance;

    private boolean mUploading;

    public static TaskMgr getInstance() {
        if (sInstance == null) {
            synchronized (TaskMgr.class) {
                if (sInstance == null) {
                    sInstance = new TaskMgr();
                }
            }
        }
        return sInstance;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static LinkedHashSet<String> read(String key) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        String saved = SPHelper.getInstance().getString(key, "");
        if (!TextUtils.isEmpty(saved)) {
            for (String id : saved.split(",")) {
                if (!TextUtils.isEmpty(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static void write(String key, LinkedHashSet<String> ids) {
        SPHelper.getInstance().setString(key, TextUtils.join(",", ids));
    }

    /**
     * On a new day the list of tasks done is started again.
     */
    private void checkDay() {
        String day = today();
        if (!day.equals(SPHelper.getInstance().getString(KEY_DAY, ""))) {
            SPHelper.getInstance().setString(KEY_DAY, day);
            SPHelper.getInstance().remove(KEY_DONE);
        }
    }

    /**
     * Records that the user did feature task taskId; a task already done today is not recorded
     * again.
     */
    public synchronized void addFeatureTask(int taskId) {
        checkDay();
        String id = String.valueOf(taskId);
        LinkedHashSet<String> done = read(KEY_DONE);
        if (done.contains(id)) {
            return;
        }
        done.add(id);
        write(KEY_DONE, done);
        LinkedHashSet<String> pending = read(KEY_PENDING);
        pending.add(id);
        write(KEY_PENDING, pending);
    }

    /**
     * Reports the tasks not yet reported; they are forgotten once the server answers code 0.
     */
    public void uploadTasks() {
        final LinkedHashSet<String> pending;
        synchronized (this) {
            if (mUploading) {
                return;
            }
            pending = read(KEY_PENDING);
            if (pending.isEmpty()) {
                return;
            }
            mUploading = true;
        }
        HttpChannel channel = new HttpChannel();
        channel.setListener2(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest sender, int event, Object data) {
                if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    boolean ok = false;
                    try {
                        String text = data instanceof byte[] ? new String((byte[]) data, "UTF-8") : String.valueOf(data);
                        ok = new JSONObject(text).optInt("code", -1) == 0;
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    onUploaded(pending, ok);
                } else if (event == PluginRely.HTTP_EVENT_ON_ERROR) {
                    onUploaded(pending, false);
                }
            }
        });
        String url = URL.URL_BASE_PHP + AppBuildConfig.taskDonePath + "task_ids=" + TextUtils.join(",", pending);
        channel.getAsync(URL.appendURLParam(url));
    }

    private synchronized void onUploaded(LinkedHashSet<String> sent, boolean ok) {
        if (ok) {
            LinkedHashSet<String> pending = read(KEY_PENDING);
            pending.removeAll(sent);
            write(KEY_PENDING, pending);
        }
        mUploading = false;
    }
}
