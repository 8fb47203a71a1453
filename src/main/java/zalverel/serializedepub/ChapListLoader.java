package zalverel.serializedepub;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;
import zalverel.task.DownloadCallback;

/**
 * 请求一个地址（调用方已拼好公共参数），把返回的字符串交给回调：章节计费预览、订单页、打包章节列表
 */
public class ChapListLoader extends SerializedEpubTask {

    public String url;
    public HttpChannel httpChannel;

    public ChapListLoader(String url) {
        this.url = url;
    }

    /**
     * 设置结果回调，由 execute() 发起请求
     */
    public void load(DownloadCallback callback) {
        setCallback(callback);
    }

    @Override
    public void execute() {
        super.execute();
        if (httpChannel != null) {
            httpChannel.cancel();
        }
        // -1：无可用网络
        if (Device.getNetType() == DeviceInfor.NET_TYPE_NONE) {
            fail(Integer.valueOf(-1));
            return;
        }
        httpChannel = new HttpChannel();
        httpChannel.setListener(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object msg) {
                if (isCancelled()) {
                    return;
                }
                switch (event) {
                    case PluginRely.HTTP_EVENT_ON_ERROR:
                        fail(Integer.valueOf(0));
                        break;
                    case PluginRely.HTTP_EVENT_ON_FINISH_STRING:
                        response = (String) msg;
                        onSuccess();
                        break;
                    default:
                        break;
                }
            }
        });
        httpChannel.get(url);
    }

    @Override
    public void cancel() {
        super.cancel();
        if (httpChannel != null) {
            httpChannel.cancel();
            httpChannel = null;
        }
    }

    @Override
    public int getTaskId() {
        // 地址里的 bid= 参数，没有时为 0
        int index = url.indexOf("bid=");
        if (index < 0) {
            return 0;
        }
        index += 4;
        int end = url.indexOf('&', index);
        try {
            return Integer.parseInt(end > index ? url.substring(index, end) : url.substring(index));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getTaskKey() {
        return "ChapListLoader_" + url;
    }
}
