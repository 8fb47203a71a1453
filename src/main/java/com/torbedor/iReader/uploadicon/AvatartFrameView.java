/*
 * Shows a circular avatar inset inside a decorative frame bitmap that is stretched over the whole
 * view. The inset, borderInset, is derived from the view width once layout provides a width, or on
 * demand by the rect-building overrides, and it shrinks both the image rect and the border rects.
 * The frame bitmap starts as the bundled default and is replaced when a download started by
 * setFrame succeeds. Each setup call runs setSelfFrame, which requests the user's stored frame or
 * falls back to the default. A view tag holds the latest cache key, so responses for older
 * requests are dropped.
 */
package com.torbedor.iReader.uploadicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.ui.extension.view.CircleImageView;

import app.avatar.AvatarFrameManager;
import app.avatar.ExpiringValue;
import app.util2.BitmapUtils;

public class AvatartFrameView extends CircleImageView {

    /**
     * The ratio defaultPadding / defaultSize makes borderInset 16/106 of the view's half-width.
     */
    public static final float defaultSize = 106f;
    public static final float defaultPadding = 16f;
    public Bitmap mFrameBitmap; // 档位图片
    /**
     * Destination for the frame bitmap; it stays empty, so no frame is drawn, until
     * updateFrameRect sizes it to the view.
     */
    public Rect frameDstRect;

    public Paint mPaint;
    public boolean useSelfFrame = true;

    public float borderInset;
    public boolean borderReady;


    private void setupBorder(boolean force) {
        // Runs once, when a width is first known, or whenever forced. Example: width 212 gives
        // borderInset 106 * 16 / 106 = 16 and a border width of 4.
        if (!borderReady && hasWidth() || force) {
            borderInset = getWidth() / 2f * (defaultPadding / defaultSize);
            mBorderWidth = borderInset / 4;
            mBorderColor = Color.WHITE;
            setBorderPaint();
            borderReady = true;
        }
    }

    /**
     * Sizes the frame to the whole view and, if enabled, loads the user's own frame.
     */
    private void updateFrameRect() {
        if (!hasWidth()) {
            return;
        }
        // Relies on frameDstRect having been created in init; the frame covers the full view, not
        // just the inset image.
        frameDstRect.set(0, 0, getWidth(), getHeight());
        if (useSelfFrame) {
            setSelfFrame();
        }
    }

    public AvatartFrameView(Context context) {
        super(context);
    }

    public AvatartFrameView(Context context, boolean f) {
        super(context);
        useSelfFrame = f;
    }

    public static void reloadDefaultFrame(AvatartFrameView frame) {
        frame.loadDefaultFrame();
    }

    private void ensureBorderSize() {
        // A zero inset means onLayout has not yet run with a width, so the rect builders compute
        // the inset themselves; callers check hasWidth first.
        if (borderInset == 0) {
            setupBorder(true);
        }
    }

    /**
     * Returns whether this view has a non-zero width.
     * 
     * @return true if the width is not zero, false otherwise
     */
    private boolean hasWidth() {
        return getWidth() != 0;
    }

    // 加载默认档位
    private void loadDefaultFrame() {
        mFrameBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.avatar_frame_default);
        postInvalidate();
    }

    public void drawFrame(Canvas canvas) {
        if (mFrameBitmap != null) {
            canvas.drawBitmap(mFrameBitmap, null, frameDstRect, mPaint);
        }
    }

    @Override
    public void generateBorderRect() {
        if (!hasWidth()) {
            return;
        }
        ensureBorderSize();

        // Both rects start at the origin and are 2 * borderInset smaller than the view. With width
        // 212 and inset 16 they are 180 wide, which gives a border radius of (180 - 4) / 2 = 88
        // and a drawable radius of 90.
        mBorderRect.set(0, 0, getWidth() - 2 * borderInset, getHeight() - 2 * borderInset);
        mBorderRadius = Math.min((mBorderRect.height() - mBorderWidth) / 2, (mBorderRect.width() - mBorderWidth) / 2);

        mDrawableRect.set(0, 0, getWidth() - 2 * borderInset, getHeight() - 2 * borderInset);
        mDrawableRadius = Math.min(mDrawableRect.height() / 2, mDrawableRect.width() / 2);
    }

    @Override
    public void generateImageRect() {
        if (!hasWidth()) {
            return;
        }
        ensureBorderSize();
        // The image rect is inset equally on every side, e.g. from 16 to 196 for a 212 px view,
        // which leaves the margin for the frame.
        mRect.set(borderInset, borderInset, getWidth() - borderInset, getHeight() - borderInset);
    }

    @Override
    public boolean shouldDrawBorder() {
        return false;
    }

    @Override
    public void init() {
        super.init();
        // The default frame is loaded before frameDstRect and mPaint exist; loadDefaultFrame
        // touches neither of them.
        loadDefaultFrame();
        frameDstRect = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The frame is drawn after the avatar, so it overlays the avatar.
        drawFrame(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Set up the border once, as soon as the view has a width.
        setupBorder(false);
    }

    /**
     * 设置自定义头像档位
     * 
     * @param frameUrl 档位图片地址
     */
    public void setFrame(String frameUrl) {
        // Shows the default while the download is pending, so a previous custom frame does not
        // linger.
        loadDefaultFrame();
        final String url = frameUrl;
        // The key is the cache directory plus an MD5 of the URL joined with the package name's
        // hash code; setSelfFrame builds it the same way.
        String cacheName = MD5.getMD5(url + APP.getPackageName().hashCode());
        String key = PATH.getCacheDir() + cacheName;
        // Set before the request, so the callback can compare a response against the most recent
        // key.
        setTag(R.id.bitmap_str_key, key); // 防止回调的地方顺序不一致
        VolleyLoader.getInstance().get(frameUrl, key, new ImageListener() {

            @Override
            public void onErrorResponse(ErrorVolley error) {
                reloadDefaultFrame(AvatartFrameView.this);
            }

            @Override
            public void onResponse(ImageContainer container, boolean isImmediate) {
                // An invalid bitmap leaves the current frame in place.
                if (BitmapUtils.isBitmapInvalid(container.mBitmap)) {
                    return;
                }
                // A response whose key no longer matches the tag belongs to an earlier call and is
                // ignored.
                if (!container.mCacheKey.equals(getTag(R.id.bitmap_str_key))) {
                    return;
                }
                AvatartFrameView.this.mFrameBitmap = container.mBitmap;
                postInvalidate();
            }
        });
    }

    public void setSelfFrame() {
        ExpiringValue frameInfo = AvatarFrameManager.getInstance().loadFrameInfo();
        // With no stored info, or info that fails isValid, the default frame is shown and no
        // request is made.
        if (frameInfo != null && frameInfo.isValid()) {
            String url = frameInfo.label;
            String cacheName = MD5.getMD5(url + APP.getPackageName().hashCode());
            String key = PATH.getCacheDir() + cacheName;
            Bitmap b = VolleyLoader.getInstance().get(getContext(), key);
            if (b != null) {
                mFrameBitmap = b;
            }
            setFrame(url);
        } else {
            loadDefaultFrame();
        }
    }

    public AvatartFrameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatartFrameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.AvatartFrameView, 0, 0);
        // first attribute of the styleable: whether to show the user's own frame
        useSelfFrame = a.getBoolean(0, true);
        a.recycle();
    }

    @Override
    public void setup(Bitmap bitmap) {
        super.setup(bitmap);
        // Every setup call resizes the frame and, when useSelfFrame is set, starts a new frame
        // request.
        updateFrameRect();
    }
}
