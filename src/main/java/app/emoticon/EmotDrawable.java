/*
 * Draws an emoticon, identified by a code string, as a bitmap drawable. Its icon comes from the
 * image cache or, if the cache has none, from a network download. The constructor parses the code
 * into a save format, sets the bounds from it and looks the icon up by its path. On a cache miss
 * it posts a download whose response swaps in the icon and invalidates both this drawable and the
 * host given to setCallback. draw stretches the icon over this drawable's bounds and applies the
 * stored color filter.
 */
package app.emoticon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.BitmapDrawable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import java.lang.ref.SoftReference;

public  class EmotDrawable extends BitmapDrawable {
    public ZyEditorHelper.EmotSaveFormat saveFormat;
    public BitmapDrawable iconDrawable;
    public ColorFilter colorFilter;
    /**
     * A soft reference, so holding it does not keep the host reachable; once the reference is
     * cleared, download notifications stop.
     */
    public SoftReference<EmotEditor.DrawableHost> callbackRef;

    public EmotDrawable(String code) {
        saveFormat = ZyEditorHelper.getEmotSaveFormat(code);
        loadIcon();
    }

    private void loadIcon() {
        // An unparsed code leaves the bounds empty and iconDrawable null, so draw paints no icon.
        if (saveFormat == null) return;
        // Width and height are divided by three in integer arithmetic before the dp conversion, so
        // a width of 100 becomes 33 dp.
        setBounds(0, 0, Util.dipToPixel2(APP.getAppContext(), saveFormat.width / 3),
                Util.dipToPixel2(APP.getAppContext(), saveFormat.height / 3));
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), ZyEditorHelper.getEmotIconPath(saveFormat.emotId));
        if (bitmap != null && !bitmap.isRecycled()) {
            iconDrawable = new BitmapDrawable(bitmap);
        } else {
            // An empty placeholder has no bitmap, so draw skips it until the download supplies
            // one.
            iconDrawable = new BitmapDrawable();
            downloadIcon();
        }

    }

    private void setIcon(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            iconDrawable = new BitmapDrawable(bitmap);
            invalidateSelf();
        } else {
            iconDrawable = null;
        }
    }

    private void downloadIcon() {
        final String url = URL.appendURLParam(URL.URL_EDITOR_EMOT_IMG + saveFormat.emotId);
        final String iconPath = ZyEditorHelper.getEmotIconPath(saveFormat.emotId);
        // Posting defers the request to the current handler's thread instead of running it inside
        // the constructor.
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                VolleyLoader.getInstance().get(url, iconPath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (response.mBitmap != null && !response.mBitmap.isRecycled()) {
                            String key = response.mCacheKey;
                            // Only a response whose cache key equals this emoticon's icon path,
                            // ignoring case, replaces the icon.
                            if (key.equalsIgnoreCase(iconPath)) {
                                setIcon(response.mBitmap);
                                // A host registered through setCallback after construction still
                                // hears about a download that finishes later.
                                if (callbackRef != null && callbackRef.get() != null)
                                    callbackRef.get().invalidateDrawable(EmotDrawable.this);
                            }
                        }
                    }

                });
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (iconDrawable != null && iconDrawable.getBitmap() != null && !iconDrawable.getBitmap().isRecycled()) {
            // The filter and bounds are set again on every draw, so later calls to setColorFilter
            // or setBounds take effect.
            iconDrawable.setColorFilter(colorFilter);
            iconDrawable.setBounds(getBounds());
            iconDrawable.draw(canvas);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The filter is kept only for the icon and is not passed to the base drawable; no redraw
        // is requested here.
        colorFilter = cf;
    }

    public void setCallback(EmotEditor.DrawableHost callback) {
        // A null host is ignored and any previously registered host is kept.
        if (callback != null)
            callbackRef = new SoftReference<>(callback);
    }
}
