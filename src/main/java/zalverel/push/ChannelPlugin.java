/*
 * Defines the contract each push channel implements. Subclasses must supply initialization, an ID,
 * a refresh key, a name, event handling and release, while the enabled flag and the message and
 * lifecycle hooks have do-nothing defaults.
 */
package zalverel.push;

import android.content.Context;

/**
 * @类名描述：渠道接口定义
 * <p>
 */
public abstract class ChannelPlugin {
    abstract public void initChannel(Context context);

    /**
     * 获取渠道名称ID
     *
     * @return
     */
    abstract public int getChannelId();

    /**
     * 渠道是否在客户端工作
     *
     * @return
     */
    public boolean isEnabled() {
        // Channels are disabled unless a subclass overrides this to return true.
        return false;
    }

    /**
     * 分发刷新消息key
     *
     * @return
     */
    abstract public String getChannelKey();

    /**
     * 获取渠道名称
     *
     * @return
     */
    abstract public String getChannelName();


    /**
     * 分发业务类型
     *
     * @param context
     * @param payload
     */
    abstract public void handleEvent(final Context context, String payload);

    /**
     * 处理带业务字段的消息，默认不做处理
     *
     * @param context
     * @param payload
     */
    public void onMessage(final Context context, String payload) {
    }


    /**
     * The start, pause and refresh hooks are empty, so subclasses override only those they need.
     */
    public void onStart(final Context context) {

    }

    public void onPause(final Context context) {

    }

    public void onRefresh(final Context context) {

    }

    /**
     * Unlike the other hooks, release is abstract, so every subclass must define its own teardown.
     */
    public abstract void onRelease(final Context context);
}
