/*
 * Shows a remote image at full width and draws a placeholder over itself until a usable bitmap
 * arrives. loadImage first fixes the height at 125 dp and asks the image loader for the path. On
 * success it switches the height to wrap content and reveals the inner ImageView. While
 * loadedBitmap is missing or invalid, every dispatchDraw hides the ImageView and paints a light
 * fill with a centred placeholder bitmap.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.tools.Util;

import app.util2.BitmapUtils;

public class ImageViewWithDefaultPlaceHolder extends LinearLayout {

    public Paint backgroundPaint;
    public Bitmap loadedBitmap;
    public Bitmap placeHolderBitmap;
    public PaintFlagsDrawFilter drawFilter;
    public ImageView imageView;

    public ImageViewWithDefaultPlaceHolder(Context context) {
        super(context);
        init(context);
    }

    public ImageViewWithDefaultPlaceHolder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewWithDefaultPlaceHolder(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Requires layout params of the LinearLayout type to be attached already, because they are
     * cast directly. The width is always reset to match the parent.
     */
    private void updateLayoutHeight(int height) {
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = height;
        setLayoutParams(params);
    }

    private void init(Context context) {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(0xfff8f8f8);
        placeHolderBitmap = VolleyLoader.getInstance().get(context, R.drawable.banner_default);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Starts hidden. Adjusting view bounds with wrap-content height makes the height follow
        // the loaded bitmap's aspect ratio.
        imageView = new ImageView(context);
        imageView.setVisibility(GONE);
        imageView.setAdjustViewBounds(true);
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        imageView.setLayoutParams(imageParams);
        addView(imageView);
    }

    /**
     * Centres the placeholder. In a 1080x375 view, a 300x150 bitmap is drawn at (390, 187.5 - 75 =
     * 112.5). The background fill is drawn even when the placeholder bitmap is invalid.
     */
    private void drawPlaceHolder(Canvas canvas) {
        canvas.setDrawFilter(drawFilter);
        canvas.save();
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        if (!BitmapUtils.isBitmapInvalid(placeHolderBitmap)) {
            canvas.drawBitmap(placeHolderBitmap, getWidth() / 2f - placeHolderBitmap.getWidth() / 2f, getHeight() / 2f - placeHolderBitmap.getHeight() / 2f, null);
        }
        canvas.restore();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the placeholder is painted over them.
        super.dispatchDraw(canvas);
        if (loadedBitmap == null || BitmapUtils.isBitmapInvalid(loadedBitmap)) {
            imageView.setVisibility(GONE);
            drawPlaceHolder(canvas);
        }
    }

    public void loadImage(String path) {
        updateLayoutHeight(Util.dipToPixel2(125));
        ZyImageLoader.getInstance().get(path, new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean isImmediate) {
                // Releases the fixed 125 dp height so the view can take the image's own height.
                updateLayoutHeight(LayoutParams.WRAP_CONTENT);
                loadedBitmap = bitmap;
                imageView.setVisibility(VISIBLE);
                imageView.setImageBitmap(loadedBitmap);
            }

            @Override
            public void onError(Exception e, String url, Drawable drawable) {
                // Clearing the bitmap keeps the placeholder showing on the next draw.
                loadedBitmap = null;
            }
        }, 0, 0);
    }
}
