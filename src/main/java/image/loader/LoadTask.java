/*
 * Background job that decodes the bitmap at filePath and posts the result to the application's
 * handler as a DeliverTask, which caches it under cacheKey and notifies the listener.
 */
package image.loader;

import android.graphics.Bitmap;
import android.os.Handler;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageListener;

import app.util2.BitmapUtils;

/**
 * @Description: 加载任务
 */
public class LoadTask implements Runnable {

    public final ImageLoader imageLoader;

    public final String filePath;

    public final String cacheKey;

    public final String requestUrl;

    public final ImageListener listener;

    public LoadTask(ImageLoader imageLoader, String filePath, String cacheKey,
                    String requestUrl, ImageListener listener) {
        this.imageLoader = imageLoader;
        this.filePath = filePath;
        this.cacheKey = cacheKey;
        this.requestUrl = requestUrl;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Loads without the width and height passed to loadImage, even though cacheKey encodes
        // them.
        Bitmap bitmap = BitmapUtils.loadBitmap(filePath, null);

        // 切回主线程回调
        Handler handler = IreaderApplication.getInstance().getHandler();
        // Without a handler the result is dropped, and the listener never gets its second
        // callback.
        if (handler != null) {
            handler.post(new DeliverTask(this, bitmap));
        }
    }
}
