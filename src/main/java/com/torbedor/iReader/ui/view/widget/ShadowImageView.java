/*
 * Frames an ImageView with a shadow strip on each edge, drawn over a padding of 5 dp kept on all
 * four sides. The constructors load four edge bitmaps through VolleyLoader by resource id, set the
 * padding and stretch the image across the padded area. After the normal image draw, onDraw paints
 * the strips. When the view detaches, a DrawableCover drawable is notified before the superclass
 * runs.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DrawableCover;

public class ShadowImageView extends ImageView {
    public Bitmap leftShader;
    public Bitmap topShader;
    public Bitmap rightShader;
    public Bitmap bottomShader;
    public Rect tempRect;
    /**
     * Shadow thickness in pixels, used both as the padding on every side and as the strip
     * thickness in drawShadows.
     */
    public int shadowWidth;

    public ShadowImageView(Context context) {
        super(context);
        loadShaders(context);
    }

    public ShadowImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadShaders(context);
    }

    public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadShaders(context);
    }

    /**
     * Load shaders
     */
    private void loadShaders(Context context) {
        leftShader = VolleyLoader.getInstance().get(context, R.drawable.bookshelf_inner_shader_left);
        rightShader = VolleyLoader.getInstance().get(context,
                R.drawable.bookshelf_inner_shader_right);
        topShader = VolleyLoader.getInstance().get(context,
                R.drawable.bookshelf_inner_shader_top);
        bottomShader = VolleyLoader.getInstance().get(context,
                R.drawable.bookshelf_inner_shader_bottom);
        tempRect = new Rect();
        shadowWidth = Util.dipToPixel(APP.getAppContext(), 5);
        // The padding keeps the image clear of the shadow strips, and FIT_XY stretches it to fill
        // what is left, ignoring aspect ratio.
        setPadding(shadowWidth, shadowWidth, shadowWidth, shadowWidth);
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * Draw image shadow
     */
    public void drawShadows(Canvas canvas) {
        canvas.save();
        // The left and right strips span the full height, and the top and bottom strips fit
        // between them, so the corners belong to the side strips. In a 100x150 view with width 10,
        // the left strip is 0..10 by 0..150 and the top strip is 10..90 by 0..10.
        tempRect.set(0, 0, shadowWidth, getHeight());
        // A null source rectangle scales the whole bitmap into tempRect, which is reused for all
        // four strips.
        canvas.drawBitmap(leftShader, null, tempRect, null);

        tempRect.set(shadowWidth, 0, getWidth() - shadowWidth, shadowWidth);
        canvas.drawBitmap(topShader, null, tempRect, null);

        tempRect.set(getWidth() - shadowWidth, 0, getWidth(), getHeight());
        canvas.drawBitmap(rightShader, null, tempRect, null);

        tempRect.set(shadowWidth, getHeight() - shadowWidth, getWidth() - shadowWidth, getHeight());
        canvas.drawBitmap(bottomShader, null, tempRect, null);
        canvas.restore();
    }

    @Override
    public void onDetachedFromWindow() {
        try {
            Drawable drable = getDrawable();
            // Only a DrawableCover receives the detach call; any exception is logged so that
            // super.onDetachedFromWindow still runs.
            if (drable instanceof DrawableCover) {
                DrawableCover bd = (DrawableCover) drable;
                if (bd != null)
                    bd.detachFromWindow();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The shadows are drawn after the image, so they land on the padding on top of whatever
        // the superclass painted.
        drawShadows(canvas);
    }
}
