package zalverel.alarm;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

/**
 * 心跳任务(999号)：向服务端请求各定时任务的配置，再把服务端返回的每个任务提交执行
 */
public class AlarmEvent extends AlarmTask {

    public AlarmEvent(int taskId, String version) {
        super(taskId);
        this.version = version;
    }

    @Override
    public void execute() {
        String query = TaskConfig.buildTaskQuery();
        if (TextUtils.isEmpty(query)) {
            return;
        }
        byte[] body;
        try {
            body = query.getBytes("UTF-8");
        } catch (Exception e) {
            LOG.e(e);
            return;
        }
        HttpChannel channel = new HttpChannel();
        channel.setOnHttpEventListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object data) {
                // 6: 请求完成，data为返回的字节
                if (event == 6 && data != null) {
                    try {
                        submitTasks(new String((byte[]) data, "UTF-8"));
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            }
        });
        StringBuilder url = new StringBuilder(URL.URL_INIT_MSG_TASK);
        url.append("?package=").append(APP.getAppContext().getPackageName());
        channel.postBytesIdentity(URL.appendURLParam(url.toString()), body);
    }

    /**
     * 返回的data数组中每项是一个任务。带route的任务先请求route再上报，其余直接用data。
     * 上次执行时间取自任务的缓存文件，这样到期判断跨越每次心跳。
     */
    public void submitTasks(String json) throws Exception {
        JSONArray tasks = new JSONObject(json).optJSONArray(TaskConfig.DATA_KEY);
        int length = tasks == null ? 0 : tasks.length();
        for (int i = 0; i < length; i++) {
            JSONObject item = tasks.optJSONObject(i);
            if (item == null || !item.has(TaskConfig.TASK_KEY)) {
                continue;
            }
            int id = item.optInt(TaskConfig.TASK_KEY);
            String route = item.optString(TaskConfig.ROUTE_KEY, "");
            boolean enabled = !"N".equalsIgnoreCase(item.optString(TaskConfig.FLAG_KEY, "Y"));
            AlarmTask task = new AlarmTask(id);
            if (TextUtils.isEmpty(route)) {
                task.restoreState(lastRunTime(id), item.optLong(TaskConfig.INTERVAL_KEY), enabled, version,
                        item.optString(TaskConfig.DATA_KEY, ""), STATE_IDLE);
            } else {
                task.restoreState(lastRunTime(id), item.optLong(TaskConfig.INTERVAL_KEY), enabled, version,
                        route, STATE_REQUESTING);
            }
            AlarmChannel.getInstance().submitTask(task);
        }
    }

    /** 任务缓存文件中的preTime，没有时为0 */
    public static long lastRunTime(int id) {
        String text = FILE.read(CachePaths.getInstance().getTaskPath(String.valueOf(id)));
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return new JSONObject(text).optLong(TaskConfig.PRE_TIME_KEY, 0);
        } catch (Exception e) {
            return 0;
        }
    }
}
