/*
 * Runnable for one statistics task: run takes the attached lock and calls execute, which branches
 * on state. In the idle state, execute stamps the run time and saves the task as JSON through
 * CachePaths. If the interval has passed and flag is set, it also reports the cached path and data
 * through the AlarmChannel singleton. In the requesting state, it fetches the URL held in data.
 * The HTTP callback then replaces data with the response, returns to idle, and repeats the same
 * save-and-report steps. isDue must be read before saveState, because saveState sets lastRunTime
 * to now.
 */
package zalverel.alarm;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import app.util2.StringUtils;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * 统计定时任务
 */
public class AlarmTask implements Runnable {
    public static final int STATE_IDLE = 0;
    public static final int STATE_REQUESTING = 1;

    public int taskId;
    public long lastRunTime;
    public long interval;
    /**
     * Must be true for isDue to report anything; toJson saves it as Y or N.
     */
    public boolean flag;
    public String version;
    /**
     * Holds the URL to fetch while state is STATE_REQUESTING, and the fetched response after the
     * request finishes.
     */
    public String data;
    public int state;
    public ReentrantLock lock;

    public AlarmTask(int taskId) {
        this.taskId = taskId;
    }

    private void requestData() {
        // When StringUtils treats data as null, no request is made and state stays
        // STATE_REQUESTING.
        if (StringUtils.isNullString(data)) {
            return;
        }

        String url = data;
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int eventType, Object result) {
                // 5: 请求结束并返回内容
                if (eventType == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    if (result != null) {
                        data = (String) result;
                        state = STATE_IDLE;
                        // Checked before saveState, because saveState resets lastRunTime to now
                        // and the check would then always fail.
                        boolean due = isDue();
                        saveState();
                        if (due) {
                            String cachePath = CachePaths.getInstance().getTaskPath(String.valueOf(taskId));
                            AlarmChannel.getInstance().reportTask(taskId, (int) interval, version, cachePath, data);
                        }
                    }
                }
            }
        });

        channel.getUrlString(url);
    }

    /**
     * Sets every saved field in one call; the url argument becomes data.
     */
    public void restoreState(long lastTime, long interval, boolean enabled, String version, String url, int state) {
        this.lastRunTime = lastTime;
        this.interval = interval;
        this.flag = enabled;
        this.version = version;
        this.data = url;
        this.state = state;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public void saveState() {
        // lastRunTime is updated on every save, whether or not the task reported. The interval
        // therefore counts from the last execution, not the last report.
        lastRunTime = System.currentTimeMillis();
        String json = toJson();
        CachePaths.getInstance().saveTask(String.valueOf(taskId), json);
    }

    public boolean isDue() {
        long currentTime = System.currentTimeMillis();
        // interval is in seconds. With interval 3600 and a last run ten minutes ago, 600000 ms is
        // not greater than 3600000 ms, so the task is not due. Because the comparison is strict,
        // exactly one interval later is still not due.
        return currentTime - lastRunTime > interval * 1000 && flag;
    }

    public void execute() {
        boolean due = isDue();
        // A state other than the two constants does nothing: nothing is saved and nothing is
        // reported.
        switch (state) {
            case STATE_IDLE:
                saveState();
                if (due) {
                    String cachePath = CachePaths.getInstance().getTaskPath(String.valueOf(taskId));
                    AlarmChannel.getInstance().reportTask(taskId, (int) interval, version, cachePath, data);
                }
                break;
            case STATE_REQUESTING:
                requestData();
                break;
        }
    }

    public String toJson() {
        // Returns this empty string if building the JSON throws. The keys match the names defined
        // in TaskConfig.
        String jsonStr = "";
        try {
            JSONObject json = new JSONObject();
            json.put("task", taskId);
            json.put("interval", interval);
            json.put("version", version);
            json.put("preTime", lastRunTime);
            json.put("flag", flag ? "Y" : "N");
            json.put("data", data);
            jsonStr = json.toString();
        } catch (Exception e) {
            LOG.e(e);
        }
        return jsonStr;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    @Override
    public void run() {
        // AlarmChannel.submitTask attaches the lock from the config's lock provider.
        if (lock != null) {
            lock.lock();
            execute();
            lock.unlock();
        }
    }
}
