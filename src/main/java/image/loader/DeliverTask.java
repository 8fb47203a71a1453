/*
 * Caches a bitmap that LoadTask decoded from a file, then hands it to the request's listener as
 * the final, non-immediate response, on whatever thread runs the posted task.
 */
package image.loader;

import android.graphics.Bitmap;

import com.torbedor.iReader.cache.ImageContainer;

public class DeliverTask implements Runnable {

    public final LoadTask loadTask;

    public final Bitmap bitmap;

    public DeliverTask(LoadTask loadTask, Bitmap bitmap) {
        this.loadTask = loadTask;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // cacheBitmap skips a bitmap that ImageUtil treats as null, but the listener below is
        // still called with it.
        this.loadTask.imageLoader.cacheBitmap(this.loadTask.cacheKey, this.bitmap);
        ImageContainer container = new ImageContainer(bitmap, loadTask.requestUrl, loadTask.filePath, loadTask.cacheKey, null);
        this.loadTask.listener.onResponse(container, false);
    }
}
