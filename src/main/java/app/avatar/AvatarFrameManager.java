/*
 * Keeps the current user's avatar frame description both in memory and in a preference cache.
 * fetchFrameInfo requests it over HTTP, and a reply with code "0" hands its data object to
 * saveFrameInfo. saveFrameInfo parses it with AvatarFrameParser, stores the raw JSON under the
 * per-user cache key, and then the registered listener is told the load completed. loadFrameInfo
 * refills the value from that cache and reset clears it. Save, load and reset share one lock, so
 * the network callback and callers on other threads never interleave their changes to frameInfo.
 */
package app.avatar;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class AvatarFrameManager {
    /**
     * Replaced as a whole on each save or non-empty load; it becomes null when the stored string
     * fails to parse, which reset checks for.
     */
    public ExpiringValue frameInfo = new ExpiringValue();
    /**
     * Read through the static getRequestListener when a fetch succeeds; with none set, the fetch
     * still saves but notifies nobody.
     */
    public MineRely.IRequestListener requestListener;
    public ReentrantLock lock = new ReentrantLock();

    /**
     * Double-checked creation under the class lock: only the first caller to pass the inner null
     * check builds the single instance.
     */
    public static AvatarFrameManager getInstance() {
        if (instance == null) {
            synchronized (AvatarFrameManager.class) {
                if (instance == null) {
                    return instance = new AvatarFrameManager();
                }
            }
        }
        return instance;
    }

    public static AvatarFrameManager instance;

    public void saveFrameInfo(String frameInfo) {
        lock.lock();
        try {
            // Parse happens before the cache write, and both run while the lock is held, so a
            // concurrent load cannot observe the new string with the old value.
            this.frameInfo = AvatarFrameParser.parseAvatarFrame(frameInfo);
            SPHelperTemp.getInstance().setString(AvatarFrameParser.getCacheKey(), frameInfo);
        } finally {
            lock.unlock();
        }
    }

    public void setRequestListener(MineRely.IRequestListener listener) {
        this.requestListener = listener;
    }

    public ExpiringValue loadFrameInfo() {
        lock.lock();
        try {
            // The cache key includes the user name, so after an account change this reads the new
            // user's entry; an empty result keeps the current in-memory value.
            String frameInfo = SPHelperTemp.getInstance().getString(AvatarFrameParser.getCacheKey(), "");
            if (!TextUtils.isEmpty(frameInfo)) {
                this.frameInfo = AvatarFrameParser.parseAvatarFrame(frameInfo);
            }
            return this.frameInfo;
        } finally {
            lock.unlock();
        }
    }

    public void fetchFrameInfo() {
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setHttpEventCallback(new HttpEventCallback() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object response) {
                if (event == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                    String jsonStr = (String) response;
                    try {
                        JSONObject object = new JSONObject(jsonStr);
                        // A missing code reads as "-1", so only an explicit "0" saves data and
                        // fires onLoadComplete; parse errors are logged and dropped.
                        if ("0".equals(object.optString("code", "-1"))) {
                            JSONObject data = object.optJSONObject("data");
                            saveFrameInfo(data.toString());
                            if (getRequestListener(AvatarFrameManager.this) != null) {
                                getRequestListener(AvatarFrameManager.this).onLoadComplete();
                            }
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            }
        });
        httpChannel.requestUrl(URL.appendURLParam(URL.URL_AVATAR_FRAME));
    }

    public void reset() {
        lock.lock();
        try {
            if (frameInfo != null) {
                frameInfo.reset();
            }
        } finally {
            lock.unlock();
        }
    }

    public static MineRely.IRequestListener getRequestListener(AvatarFrameManager instance) {
        return instance.requestListener;
    }
}
