/*
 * Keeps reading-time figures in one shared instance: a local total counted from a per-minute bit
 * buffer, a per-session count, and today's and overall totals fetched from the server.
 * fetchReadTime clears state, then on a pool thread requests the server figures and stores them
 * through setServerTimes. getReadTimeBean takes a snapshot of all four values. The methods that
 * change or read these values together are synchronized on the instance, so a snapshot never mixes
 * a half-applied update.
 */
package zalverel.readtime;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.statistic.ReadTimeBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpRequest;
import zalverel.http2.HttpEventCallback;
import zalverel.http2.ThreadPool;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadTimeDataSource {
    public static final String TAG = "ReadTimeDataSource";

    /**
     * The nested holder class is loaded only on the first getInstance call, so the instance is
     * created lazily, and class initialization guarantees there is exactly one.
     */
    public static class InstanceHolder {
        public static final ReadTimeDataSource INSTANCE = new ReadTimeDataSource();
    }

    public static ReadTimeDataSource getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * After reset this is -1, meaning no server value has arrived yet.
     */
    public int serverTodayTime;

    public int serverTotalTime;

    public final AtomicInteger totalReadSeconds = new AtomicInteger();

    // 180 bytes = 1440 bits, one per minute of the day
    public byte[] minuteFlags;

    public final AtomicInteger sessionReadSeconds = new AtomicInteger();

    public synchronized void resetSession() {
        sessionReadSeconds.set(0);
    }

    public synchronized void recordReadRange(long startMs, long endMs, boolean keepFlagBuffer) {
        // endMinuteIndex is exclusive, so the end minute itself is counted; for example, 10:00 to
        // 10:02 gives minutes 600..602, or the range [600, 603).
        int startMinute = ReadTimeTracker.minuteOfDay(startMs);
        int endMinuteIndex = ReadTimeTracker.minuteOfDay(endMs) + 1;
        int addedSeconds = ReadTimeTracker.countBitsInRange(minuteFlags, startMinute, endMinuteIndex);
        totalReadSeconds.addAndGet(addedSeconds);
        sessionReadSeconds.addAndGet(addedSeconds);

        // When true, the buffer is replaced with an empty one of 1440 bits, so a later call cannot
        // count the same minutes again.
        if (keepFlagBuffer) {
            minuteFlags = new byte[180];
        }
    }

    public synchronized void setServerTimes(int todayTime, int totalTime) {
        this.serverTodayTime = todayTime;
        this.serverTotalTime = totalTime;
    }

    public synchronized void reset() {
        // Session seconds are left untouched here; only resetSession clears them.
        serverTodayTime = -1;
        serverTotalTime = -1;
        totalReadSeconds.set(0);
        minuteFlags = new byte[180];
    }

    public synchronized ReadTimeBean getReadTimeBean() {
        return new ReadTimeBean(serverTodayTime, serverTotalTime, totalReadSeconds.get(), sessionReadSeconds.get());
    }

    public void fetchReadTime() {
        // Clearing first means readers see -1 server times until a response arrives, and those
        // values stay -1 if the request fails.
        reset();
        LOG.I(TAG, "请求接口");
        ThreadPool.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                HttpChannel request = new HttpChannel();
                request.setOnHttpEventListener(new HttpEventCallback() {
                    @Override
                    public void onHttpEvent(HttpRequest framework, int action, Object object) {
                        if (action == PluginRely.HTTP_EVENT_ON_FINISH_STRING) {
                            if (!(object instanceof String)) return;
                            try {
                                LOG.I(TAG, "data = " + object);
                                JSONObject json = new JSONObject((String) object);
                                // getInt throws JSONException when code is missing; the catch
                                // below then leaves the server times as they are.
                                int code = json.getInt("code");
                                JSONObject data = json.optJSONObject("body");
                                if (code != 0 || data == null) {
                                    return;
                                } else {
                                    int totalReadTime = data.optInt("totalReadTime", -1);
                                    JSONObject todayTimelong = data.optJSONObject("todayTimelong");
                                    // Today's time is 0 when todayTimelong is absent, but -1 when
                                    // that object is present without a read field.
                                    int todayReadTime = 0;
                                    if (todayTimelong != null) {
                                        todayReadTime = todayTimelong.optInt("read", -1);
                                    }
                                    // This runs on the callback's thread; because setServerTimes
                                    // is synchronized, getReadTimeBean sees both values from the
                                    // same update.
                                    setServerTimes(todayReadTime, totalReadTime);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                request.fetchString(URL.appendURLParam(URL.URL_BOOKSHELF_DIGEST_READTIME + "&source=other"), 2, 2);
            }
        });
    }
}
