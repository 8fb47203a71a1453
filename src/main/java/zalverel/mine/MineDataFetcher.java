/*
 * Loads the data for the "mine" tab. fetch first parses any cached JSON from a file named after
 * the tab URL's hash and hands it to the listener. It then posts the signed user name to
 * MINE_TAB_URL. A parsed network response goes to onSuccess and is written back to that file on a
 * background task under the shared LOCK. So one fetch can call onSuccess twice, once from cache
 * and once from the network. The requesting flag blocks overlapping calls and is cleared on error,
 * on finish, or when encoding fails.
 */
package zalverel.mine;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;

import zalverel.minedata.MineDataResponse;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.task.TaskExecutor;
import zalverel.account.BaseLoginTask;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * 读取数据管理
 */
public class MineDataFetcher implements HttpEventCallback {

    public static final String TAG = "MineDataFetcher";
    /**
     * Static, so cache writes from every instance are serialized on the same object.
     */
    public static Object LOCK = new Object(); // 定义写入和读取时使用的同一把锁
    public Callback2 listener;
    public HttpChannel channel;
    /**
     * Set by fetch and cleared on HTTP error, on finish, or on an encoding failure; other events
     * leave it set.
     */
    public boolean requesting;


    public interface Callback2 {
        void onSuccess(MineDataResponse mineDatas);

        void onError(Exception e);
    }

    public MineDataFetcher(Callback2 listener) {
        this.listener = listener;
    }


    /**
     * 将内容缓存到文件
     */
    private void saveCache(final String path, final String content) {
        // The write runs on TaskExecutor, so fetch and parseResponse return before the file is
        // written.
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    FILE.createDirWithFile(path);
                    FILE.writeFile(content.getBytes(), path);
                }
            }
        });
    }

    public static Object getLock() {
        return LOCK;
    }

    /**
     * 获取缓存存放路径
     */
    private String getCachePath() {
        // The file name is the String hashCode of the converted URL, which can be negative, so the
        // name may begin with '-'.
        return PATH.getCacheDir() + URL.toConversion(URL.appendURLParamNoSign(MineUrls.MINE_TAB_URL)).hashCode();
    }

    /**
     * 结果转为实体类
     *
     * @param json     json内容
     * @param fromCace true:来自动缓存
     */
    private boolean parseResponse(String json, boolean fromCace) {
        LOG.D(TAG, "parseResponse json  " + json);
        try {
            MineDataResponse mineDatas = new MineDataResponse(json);
            // onSuccess runs before the cache write, and only JSON that built a MineDataResponse
            // without error is saved.
            listener.onSuccess(mineDatas);
            if (!fromCace) {//非缓存路径则更新到缓存
                saveCache(getCachePath(), json);
            }
            return true;
        } catch (JSONException | JSONCodeException e) {
            LOG.E("log", e.getMessage());
            if (!fromCace) {//当前结果不是缓存则通知失败
                listener.onError(e);//缓存的时候勿通知
            }
        }
        return false;
    }


    public void fetch() {

        // A second call while a request is in flight returns at once without notifying the
        // listener.
        if (requesting) {
            return;
        }
        requesting = true;
        Map<String, String> map = new HashMap<>();
        map.put("usr", Account.getInstance().getUserName());
        BaseLoginTask.signAccountParams(map);
        String param = Util.getUrledParamStr(map);
        channel = new HttpChannel();
        channel.setOnHttpEventListener(this);
        try {
            // The cache is read and parsed on the calling thread before the POST is sent, so
            // cached data normally reaches the listener first.
            loadCache();
            channel.postUrlString(URL.appendURLParamNoSign(MineUrls.MINE_TAB_URL), param.getBytes("UTF-8"));
            LOG.D(TAG, "fetch param:" + param);
        } catch (UnsupportedEncodingException e) {
            // Resetting the flag here lets a later fetch run again after the encoding failure.
            requesting = false;
            LOG.E("log", e.getMessage());
            listener.onError(e);
        }
    }

    /**
     * 解析缓存
     */
    public void loadCache() {
        String json = FILE.read(getCachePath());
        if (!TextUtils.isEmpty(json)) {
            parseResponse(json, true);
        }
    }

    @Override
    public void onHttpEvent(HttpRequest request, int nEvent, Object Param) {
        // Events other than error and finish are ignored and leave requesting unchanged.
        switch (nEvent) {
            case PluginRely.HTTP_EVENT_ON_ERROR://网络错误
                requesting = false;
                listener.onError(new NetworkErrorException());
                break;
            case PluginRely.HTTP_EVENT_ON_FINISH_STRING://收到数据
                requesting = false;
                String content = (String) Param;
                parseResponse(content, false);
                break;
        }
    }
}
