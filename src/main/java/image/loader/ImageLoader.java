/*
 * Loads bitmaps from assets, raw resources, files, drawable resources or the network, and keeps
 * decoded results in one shared BitmapMemoryCache, mostly keyed by ImageUtil.buildKey of a path
 * and a size. The synchronous loaders check the cache, decode on a miss and store any non-null
 * result. loadImage instead answers at once with a placeholder container. It then either queues a
 * LoadTask, which hands off to DeliverTask, or asks ZyImageLoader, whose callback caches the
 * bitmap, writes it to filePath in the background and notifies the listener. loadImage must be
 * called on the main thread, and the cache is emptied on low memory.
 */
package image.loader;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.util2.BitmapUtils;
import app.util2.StringUtils;
import zalverel.task.TaskExecutor;
import zalverel.cache2.BitmapMemoryCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageLoader implements ComponentCallbacks {

    /**
     * Shared by every load method for reads and writes, and cleared by onLowMemory.
     */
    public BitmapMemoryCache cache;

    public ImageLoader(BitmapMemoryCache cache) {
        this.cache = cache;
    }

    /**
     * Static entry to the private writer; loadImage's network callback uses it to persist
     * downloads to filePath.
     */
    public static void writeBitmap(ImageLoader imageLoader, String filePath, Bitmap bitmap) {
        imageLoader.writeBitmapToFile(filePath, bitmap);
    }

    /**
     * Throws instead of returning, so a call from a worker thread fails at once rather than
     * running the cache and listener steps off the main thread.
     */
    private void checkMainThread() {
        // 判断是否在主线程
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("ImageLoader must be invoked from the main thread.");
        }
    }

    /**
     * Used in place of a null listener, so loadImage can call onResponse without null checks; both
     * callbacks ignore their input.
     */
    private ImageListener createEmptyListener() {
        return new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley volleyError) {

            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {

            }

        };
    }

    /**
     * 将图片写入到文件
     *
     * @param filePath
     */
    private void writeBitmapToFile(String filePath, Bitmap bitmap) {
        // Without a path there is nowhere to write, so the bitmap stays only in memory.
        if (StringUtils.isNullString(filePath)) {
            return;
        }
        // Null or invalid bitmaps are never written.
        if (bitmap != null && !BitmapUtils.isBitmapInvalid(bitmap)) {
            final String path = filePath;
            // Compression and disk I/O run on TaskExecutor, so the caller does not block on them.
            TaskExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    FileOutputStream fos = null;
                    File file = new File(path);
                    // Any existing file at the path is deleted before the new one is written.
                    if (file.exists()) {
                        file.delete();
                    }
                    try {
                        fos = new FileOutputStream(file);
                        // PNG is lossless, so Android ignores the quality argument of 100 for this
                        // format.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); // 将图片转换为文件
                        fos.flush();
                        fos.close();
                    } catch (Throwable e) {
                        // Every failure, including errors such as OutOfMemoryError, is only
                        // logged, and the file may be left partial or missing.
                        LOG.e(e);
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (Exception ex) {
                            LOG.e(ex);
                        }
                    }
                }
            });

        }
    }

    public BitmapMemoryCache getCache() {
        return this.cache;
    }

    public ImageContainer requestImage(String requestUrl, String filePath,
                                       ImageListener imageListener, int maxWidth, int maxHeight) {
        // Uses RGB_565, two bytes per pixel (half of ARGB_8888). It reaches loadImage with
        // loadFromFile false, so a cache miss here always goes to the network.
        return requestImageWithConfig(requestUrl, filePath, imageListener, maxWidth,
                maxHeight, Bitmap.Config.RGB_565);
    }

    public boolean hasPendingRequest(String requestUrl) {
        return false;
    }

    public void onImageResult(final ImageContainer container) {
    }

    /**
     * 获取缓存，不存在时返回null
     *
     * @param url
     * @return
     */
    public Bitmap getCachedBitmap(String url) {
        // The 0x0 size means this finds only bitmaps stored under the size-less key, not those
        // cached for a specific maxWidth or maxHeight.
        String cacheKey = ImageUtil.buildKey(url, 0, 0);
        // If buildKey yields an empty key, this reports a miss instead of querying the cache.
        if (ImageUtil.isEmpty(cacheKey)) {
            return null;
        }
        return this.cache.get(cacheKey);
    }

    /**
     * 获取指定尺寸的缓存，不存在时返回null
     */
    public Bitmap getCachedBitmapWithSize(String url, int maxWidth, int maxHeight) {
        String cacheKey = ImageUtil.buildKey(url, maxWidth, maxHeight);
        if (ImageUtil.isEmpty(cacheKey)) {
            return null;
        }
        return this.cache.get(cacheKey);
    }

    /**
     * 获取图片(若从资源文件里面)
     *
     * @param context
     * @param url
     * @return
     */
    public Bitmap loadBitmap(Context context, String url, int maxWidth, int maxHeight) {
        // The same key is used for the lookup, for the nested file load and for the final store,
        // so all three refer to one cache entry.
        String cacheKey = ImageUtil.buildKey(url, maxWidth, maxHeight);
        Bitmap bitmap = cache.get(cacheKey);
        if (!ImageUtil.isNullBitmap(bitmap)) {
            return bitmap;
        }
        try {

            // "/assets/" is 8 characters long, so substring(8) turns "/assets/img/a.png" into the
            // asset name "img/a.png".
            if (url.startsWith("/assets/")) {
                InputStream is = context.getResources().getAssets().open(url.substring(8));
                BitmapDecoder decoder = new BitmapDecoder();
                bitmap = decoder.decodeStream(is, Bitmap.Config.RGB_565, maxWidth, maxHeight);
            } else if (url.startsWith("/res/raw/")) {
                // Tries the classpath with the full path first. If nothing is found, it opens the
                // asset named by the part after "/res/raw/" (9 characters), e.g. "/res/raw/x.png"
                // becomes "x.png".
                InputStream is = getClass().getResourceAsStream(url);
                if (is == null) {
                    is = context.getResources().getAssets().open(url.substring(9));
                }
                BitmapDecoder decoder = new BitmapDecoder();
                bitmap = decoder.decodeStream(is, Bitmap.Config.RGB_565, maxWidth, maxHeight);
            } else {
                // Any other url is treated as a filesystem path; loadBitmapFromFile does its own
                // cache check and store under the same key.
                bitmap = loadBitmapFromFile(url, maxWidth, maxHeight);
            }
        } catch (Exception e) {

        } catch (OutOfMemoryError error) {

        }
        // Also reached after an exception or OutOfMemoryError. The bitmap is then null,
        // cacheBitmap skips it, and the caller receives null.
        cacheBitmap(cacheKey, bitmap);
        return bitmap;
    }

    /**
     * 从资源读取文件，放入缓存，如果已经存在则直接获取缓存里的，
     * 不考虑文件存在该尺寸图片
     *
     * @param context
     * @param id
     * @param cacheKey
     * @return
     */
    public Bitmap loadBitmapWithFallback(Context context, String cacheKey, int id) {
        // The caller chooses the key, and the resource id is used only on a miss, so a key that
        // already holds a bitmap returns that bitmap whatever the id.
        Bitmap cacheBitmap = null;
        try {

            cacheBitmap = this.cache.get(cacheKey);
            if (!ImageUtil.isNullBitmap(cacheBitmap)) {
                return cacheBitmap;
            }
            // Decodes at full resolution with default options; no size limit applies.
            cacheBitmap = BitmapFactory.decodeResource(context.getResources(), id, null);
            cacheBitmap(cacheKey, cacheBitmap);
        } catch (Exception exception) {

        } catch (OutOfMemoryError error) {
            // After an OutOfMemoryError, a collection is requested and null is returned.
            System.gc();
        }
        return cacheBitmap;
    }

    /**
     * 从文件加载图片
     *
     * @param filePath
     * @return
     */
    public Bitmap loadBitmapFromFile(String filePath, int maxWidth, int maxHeight) {
        String cacheKey = ImageUtil.buildKey(filePath, maxWidth, maxHeight);
        // A cached bitmap for this path and size is returned without checking whether the file
        // still exists.
        Bitmap cacheBitmap = cache.get(cacheKey);
        if (!ImageUtil.isNullBitmap(cacheBitmap)) {
            return cacheBitmap;
        }
        File file = new File(filePath);
        // A missing file leaves the bitmap null, so nothing is cached and null is returned.
        if (file.exists()) {
            cacheBitmap = new BitmapDecoder().decodeFile(filePath,
                    Bitmap.Config.RGB_565, maxWidth, maxHeight);
        }

        cacheBitmap(cacheKey, cacheBitmap);
        return cacheBitmap;
    }

    /**
     * Does the same as loadBitmapWithFallback, with the key and id arguments in the other order.
     */
    public Bitmap loadBitmapFromResource(Context context, int resId, String cacheKey) {
        Bitmap cacheBitmap = null;
        try {
            cacheBitmap = this.cache.get(cacheKey);
            if (!ImageUtil.isNullBitmap(cacheBitmap)) {
                return cacheBitmap;
            }

            cacheBitmap = BitmapFactory.decodeResource(context.getResources(), resId, null);
            cacheBitmap(cacheKey, cacheBitmap);
        } catch (Exception exception) {

        } catch (OutOfMemoryError error) {
            System.gc();
        }
        return cacheBitmap;
    }

    /**
     * The key is the decimal string of the id, e.g. 42 becomes "42", so any other load that uses
     * that string as its key shares the entry.
     */
    public Bitmap loadBitmapByResId(Context context, int resId) {
        Bitmap cacheBitmap = null;
        try {
            // 以资源id作为缓存键
            String cacheKey = String.valueOf(resId);
            cacheBitmap = this.cache.get(cacheKey);
            if (!ImageUtil.isNullBitmap(cacheBitmap)) {
                return cacheBitmap;
            }

            cacheBitmap = BitmapFactory.decodeResource(context.getResources(), resId, null);
            cacheBitmap(cacheKey, cacheBitmap);
        } catch (Exception exception) {

        } catch (OutOfMemoryError error) {
            System.gc();
        }
        return cacheBitmap;
    }

    /**
     * 获取图片
     *
     * @param context
     * @param url
     * @return
     */
    public Bitmap loadBitmapNoSize(Context context, String url) {
        // The raw url is the key here, not buildKey. The result is therefore cached under a
        // different key from the sized loaders, and the file branch also stores it under
        // buildKey(url, 0, 0).
        String cacheKey = url;
        Bitmap bitmap = cache.get(cacheKey);
        if (!ImageUtil.isNullBitmap(bitmap)) {
            return bitmap;
        }
        try {

            if (url.startsWith("/assets/")) {
                InputStream is = context.getResources().getAssets().open(url.substring(8));
                BitmapDecoder decoder = new BitmapDecoder();
                bitmap = decoder.decodeStream(is, Bitmap.Config.RGB_565, 0, 0);
            } else if (url.startsWith("/res/raw/")) {
                InputStream is = getClass().getResourceAsStream(url);
                if (is == null) {
                    is = context.getResources().getAssets().open(url.substring(9));
                }
                BitmapDecoder decoder = new BitmapDecoder();
                bitmap = decoder.decodeStream(is, Bitmap.Config.RGB_565, 0, 0);
            } else {
                bitmap = loadBitmapFromFile(url, 0, 0);
            }
        } catch (Exception e) {

        } catch (OutOfMemoryError error) {

        }
        cacheBitmap(cacheKey, bitmap);
        return bitmap;
    }

    public ImageContainer requestImageDefault(String requestUrl, String filePath,
                                              ImageListener imageListener) {
        // Sizes of 0 request the image under the 0x0 key.
        return requestImage(requestUrl, filePath, imageListener, 0, 0);
    }

    /**
     * @param requestUrl    网络url
     * @param filePath      文件路径
     * @param imageListener
     * @param maxWidth
     * @param maxHeight
     * @param scaleType
     * @return
     */
    public ImageContainer requestImageWithConfig(String requestUrl, String filePath,
                                                 ImageListener imageListener, int maxWidth,
                                                 int maxHeight, Bitmap.Config scaleType) {
        return loadImage(requestUrl, filePath, false, imageListener, maxWidth, maxHeight,
                scaleType);
    }

    public ImageContainer loadImage(String requestUrl, String filePath, boolean loadFromFile,
                                    final ImageListener imageListener, int width, int height,
                                    android.graphics.Bitmap.Config scaleType) {
        // only fulfill requests that were initiated from the main thread.
        checkMainThread();

        // The key comes from filePath and the size, not from requestUrl, so two urls with the same
        // filePath and size share one cache entry.
        final String cacheKey = ImageUtil.buildKey(filePath, width, height);

        // 根据 cacheKey 从缓存中获取bitmap对象
        Bitmap cacheBitmap = cache.get(cacheKey);
        ImageListener listener = imageListener;
        if (listener == null) {
            listener = createEmptyListener();
        }
        // A hit is delivered synchronously with isImmediate false, and no listener is kept in the
        // container.
        if (!ImageUtil.isNullBitmap(cacheBitmap)) {
            ImageContainer container = new ImageContainer(cacheBitmap, requestUrl, filePath,
                    cacheKey, null);
            listener.onResponse(container, false);
            return container;
        } else {
            // On a miss, the listener first gets an immediate response with a null bitmap, e.g. to
            // show a placeholder. The real result follows later as a second onResponse with
            // isImmediate false, or as onErrorResponse.
            ImageContainer container = new ImageContainer(null, requestUrl, filePath, cacheKey,
                    listener);
            listener.onResponse(container, true);
            // This branch runs only when the caller asked for it and the file exists; otherwise
            // the image is fetched from requestUrl even if filePath exists.
            if (loadFromFile && FILE.isExist(filePath)) {
                // LoadTask decodes off the main thread and posts a DeliverTask back through the
                // application's handler.
                TaskExecutor.execute(new LoadTask(this, filePath, cacheKey, requestUrl,
                        listener));
            } else { // 网络加载图片
                final ImageListener imageListenerTemp = listener;

                ZyImageLoaderListener imageLoaderListener = new ZyImageLoaderListener() {

                    @Override
                    public void onResponse(final Bitmap response, String url, boolean isImmediate) {

                        // 缓存bitmap对象到 cache 中 cacheKey等同于一个唯一的url
                        ImageLoader.this.cacheBitmap(cacheKey, response);

                        // Persists the download to filePath in the background, so a later
                        // loadImage with loadFromFile true can read it from disk.
                        ImageLoader.writeBitmap(
                                ImageLoader.this,
                                filePath,
                                response);
                        ImageContainer container = new ImageContainer(response, requestUrl,
                                filePath, cacheKey, null);
                        imageListenerTemp.onResponse(container, false);
                    }

                    @Override
                    public void onError(Exception exception, String url, Drawable errorDrawable) {
                        // The exception is wrapped so listeners receive the same ErrorVolley type
                        // on every failure path.
                        ErrorVolley error = new ErrorVolley(exception);
                        imageListenerTemp.onErrorResponse(error);
                    }
                };

                ZyImageLoader.getInstance().get(requestUrl, imageLoaderListener, width,
                        height, scaleType);
            }
            return container;
        }
    }

    /**
     * 加入缓存
     *
     * @param cacheKey 键
     * @param bitmap   图片
     */
    public void cacheBitmap(String cacheKey, Bitmap bitmap) {
        // Null or unusable bitmaps are dropped, so a failed load never overwrites an existing
        // entry.
        if (ImageUtil.isNullBitmap(bitmap)) {
            return;
        }
        this.cache.put(cacheKey, bitmap);
    }

    public void onStop() {
    }

    public void onRelease() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onLowMemory() {
        // Clears the whole cache, and swallows any throwable so this system callback cannot fail.
        try {
            if (this.cache != null) {
                this.cache.clearMemory();
            }
        } catch (Throwable e) {

        }
    }

    public void onCleared() {
    }
}
