/*
 * Maps each URL in a set to a local cache file. A file already cached under the MD5 of its URL is
 * reused; otherwise the URL is downloaded to that path. The complete url-to-path map goes to the
 * callback once every URL has a path.
 */
package zalverel.push;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.net.HttpChannel;

import zalverel.http2.HttpEventCallback;
import zalverel.http2.HttpRequest;

import java.util.HashSet;
import java.util.Map;

public class UrlCacheLoader {

    public static interface LoadCallback {
        public void onLoaded(Map<String, String> pathMap);
    }

    /**
     * A null or empty set calls onLoaded(null) at once. Otherwise the callback fires only when the
     * map reaches total entries. For example, with three URLs of which two are cached, it fires
     * from the third download's listener; if all are cached, it fires inside the loop. A download
     * that never reports event 7 keeps it from firing.
     */
    public static void load(Context ctx, final LoadCallback callback, final HashSet<String> urlList) {
        if (urlList == null || urlList.isEmpty()) {
            if (callback != null) {
                callback.onLoaded(null);
            }
            return;
        }
        final ArrayMap<String, String> result = new ArrayMap<String, String>();
        final int total = urlList.size();

        for (final String url : urlList) {
            String path = PATH.getCacheDir() + MD5.getMD5(url);
            if (FILE.isExist(path)) {

                // Puts and the size check share one class lock with the download listeners, so
                // only the put that completes the map triggers the callback.
                synchronized (UrlCacheLoader.class) {
                    result.put(url, path);
                    if (result.size() == total && callback != null) {
                        callback.onLoaded(result);
                    }
                }

            } else {
                final String localPath = path;
                HttpChannel channel = new HttpChannel();
                channel.setListener2(new HttpEventCallback() {
                    @Override
                    public void onHttpEvent(HttpRequest request, final int event, Object param) {
                        // 7: 下载完成
                        if (event == 7) {

                            synchronized (UrlCacheLoader.class) {
                                result.put(url, localPath);
                                if (result.size() == total && callback != null) {
                                    callback.onLoaded(result);
                                }
                            }
                        }
                    }
                });
                channel.downloadTo(URL.appendURLParam(url), path);
            }
        }
    }
}
