package com.torbedor.iReader.batch.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;

/**
 * An image view for covers: a default cover until the cover comes, an optional fade-in of the
 * cover, and a pressed tint (pressEffectEnabled) that subclasses draw.
 */
public class CoverView extends ImageView {

    private static final long FADE_DURATION = 300L;

    public boolean pressEffectEnabled = true;

    public CoverView(Context context) {
        super(context);
    }

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPressEffect(boolean enabled) {
        pressEffectEnabled = enabled;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setImageBitmap(bm, false);
    }

    /**
     * Shows the cover, fading it in when animate.
     */
    public void setImageBitmap(Bitmap bm, boolean animate) {
        super.setImageBitmap(bm);
        if (animate) {
            ObjectAnimator.ofFloat(this, "alpha", 0f, 1f).setDuration(FADE_DURATION).start();
        } else {
            setAlpha(1f);
        }
    }

    /**
     * Shows bm until the cover is set.
     */
    public void setImageDefault(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    public void setImageDefault(BitmapDrawable drawable) {
        setImageDefault(drawable == null ? null : drawable.getBitmap());
    }

    /**
     * Drops the cover shown.
     */
    public void resetBitmap() {
        super.setImageDrawable(null);
    }

    public void clearImage() {
        resetBitmap();
    }

    /**
     * Back to no cover, before another is loaded.
     */
    public void resetCover() {
        reset();
    }

    /**
     * What resetCover does; covers with more state (tags, fades) override it.
     */
    public void reset() {
        clearAnimation();
        setAlpha(1f);
        resetBitmap();
    }

    /**
     * Shows the default cover, for books without one.
     */
    public void setCoverDefault() {
        Drawable drawable = getResources().getDrawable(R.drawable.cover_default_2);
        if (drawable instanceof BitmapDrawable) {
            setImageDefault((BitmapDrawable) drawable);
        }
    }
}
