package zalverel.core;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.theme.loader.ThemeManager;

import zalverel.task.TaskExecutor;

/**
 * Loads drawables of the current skin for views, on a worker thread when asked to; the callback
 * runs on the main thread.
 */
public class AbstractReportTask {

    private static final AbstractReportTask instance = new AbstractReportTask();

    public static AbstractReportTask getInstance() {
        return instance;
    }

    public interface DrawableCallback<T> {
        void onSuccess(T drawable);
    }

    /**
     * Loads resId from the skin (noDrawableBind as the skin takes it); with async the skin is read
     * off the main thread. A missing drawable gives no callback.
     */
    public void loadDrawable(Context context, final int resId, final boolean noDrawableBind, boolean async,
                             final DrawableCallback<Drawable> callback) {
        if (!async) {
            deliver(ThemeManager.getInstance().getDrawable(resId, noDrawableBind), callback);
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = ThemeManager.getInstance().getDrawable(resId, noDrawableBind);
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(drawable, callback);
                    }
                });
            }
        });
    }

    private static void deliver(Drawable drawable, DrawableCallback<Drawable> callback) {
        if (drawable != null && callback != null) {
            callback.onSuccess(drawable);
        }
    }
}
