/*
 * Shows one cartoon page and, when gestures are enabled, draws the bitmap itself so it can be
 * panned, pinch-zoomed, double-tap zoomed and flung, with a CartoonDanmuManager renderer drawn on
 * top. Touch handling and the gestureHelper callback change only the ZoomAnimator's pan offset and
 * scale, through startScroll. computeScroll advances that animator each frame, and onDraw rebuilds
 * imageRect from it and copies the visible slice of the bitmap to the screen. The touch code reads
 * imageRect as the last draw left it, and onLayout must set viewWidth and viewHeight before
 * gesture mode draws anything. With gestures disabled, ImageView draws the page and the renderer
 * is scaled from the parent's width down to the view.
 */
package com.torbedor.iReader.cartoon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.Px;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;

import zalverel.cartoon.CartoonConfig;
import zalverel.callback2.RangeListener;
import zalverel.cartoonpager.CartoonDanmuManager;
import zalverel.cartoon2.GestureHelper;

public class ZoomImageView extends ImageView implements RangeListener
{

    /**
     * Values of touchState: DOWN after the first finger, DRAG once it moves past touchSlop or
     * after one of two fingers lifts, ZOOM while a second finger is down, and NONE after up or
     * cancel.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_DOWN = 1;
    public static final int STATE_PENDING = 2;
    public static final int STATE_DRAG = 3;
    public static final int STATE_ZOOM = 4;

    public GestureHelper gestureHelper;

    /**
     * Multiplier over the fit-to-width scale that gives the double-tap target; with viewWidth 1080
     * and bitmapWidth 720 the fit scale is 1.5 and the target is 2.25.
     */
    public static final float DOUBLE_TAP_SCALE = 1.5f;

    public boolean danmuHidden;

    /**
     * viewWidth and viewHeight are this view's size from onLayout, parentWidth is the width of the
     * grandparent view, and scaledHeight is viewHeight stretched to parentWidth at the same aspect
     * ratio; all stay 0 until the first layout with a nonzero width.
     */
    public int viewWidth, viewHeight, parentWidth, scaledHeight;

    public int bitmapWidth, bitmapHeight;

    public int touchSlop;

    public boolean edgeLocked;

    public boolean danmuScrollEnabled;

    public boolean isDanmuScrollEnabled()
    {
        return danmuScrollEnabled;
    }

    public void setDanmuScrollEnabled(boolean danuScrollEnabled)
    {
        boolean needRedraw = this.danmuScrollEnabled != danuScrollEnabled;

        if (needRedraw) {
            this.danmuScrollEnabled = danuScrollEnabled;
        }
        if (!danmuHidden) {
            invalidateDrawArea();
        }
    }

    public int danmuVisibility;

    public CartoonDanmuManager renderer;

    /** Height of the danmu area while the view spans the parent's width. */
    public int fullPageHeight;

    public boolean gestureEnabled;

    /** The damping factor of fling. */
    public float flingDamping;

    /** The focus point relative to which scaling is performed by double tapping or pinching. */
    public int focusX, focusY;

    /** Distance between the two fingers when pinching starts. */
    public float pinchStartDistance;

    /** Start scale for pinch in or pinch out. */
    public float pinchStartScale;

    /** The maximum scale, relative to the fit-to-width scale. */
    public float maxScale;

    public Bitmap bitmap;

    /**
     * Whether the renderer has been laid out against the current draw area.
     */
    public boolean alignPending;

    public int touchState;

    public Paint paint;

    // To avoid "new" too many times
    public Rect drawRect, srcRect;
    /**
     * imageRect holds the on-screen bounds of the scaled bitmap in view coordinates as of the last
     * updateImageRect, and imageBoundsF is its float counterpart, filled at the same time.
     */
    public RectF imageBoundsF;
    public Rect imageRect;

    public VelocityTracker velocityTracker;

    /**
     * Holds the pan offset (currX/currY, measured from the centred position) and the current
     * scale; every zoom, drag and settle goes through its startScroll, and onDraw reads its state.
     */
    public ZoomAnimator zoomAnimator;

    /**
     * The default touching point position when fingers are down.
     */
    public int lastTouchX, lastTouchY;

    public boolean isGestureEnabled()
    {
        return gestureEnabled;
    }

    /**
     * Together with flingDamping, turns release velocity into a fling distance: 0.2 × 0.8 = 0.16,
     * so 2000 px/s becomes a 320 px move.
     */
    public float flingAmplifier;
    public Interpolator decelerateInterpolator;
    public Interpolator overshootInterpolator;

    public ZoomImageView(Context context)
    {
        super(context);
        init();
    }

    public ZoomImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all constructors; it sets defaults and allocates the reusable rects so that onDraw
     * does not allocate.
     */
    private void init()
    {
        maxScale = 3.f;

        // Height of the danmu area used by getDisplayHeight when the view spans the parent: the
        // base height plus six rows of item height and spacing.
        fullPageHeight = CartoonConfig.baseHeight + (CartoonConfig.itemHeight + CartoonConfig.itemSpacing) * 6;

        touchState = STATE_NONE;

        flingDamping = 0.2f;
        flingAmplifier = 0.8f;

        decelerateInterpolator = new DecelerateInterpolator();
        overshootInterpolator = new OvershootInterpolator();
        zoomAnimator = new ZoomAnimator(decelerateInterpolator);

        gestureEnabled = true;

        danmuScrollEnabled = true;

        danmuVisibility = 0;

        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();

        paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        drawRect = new Rect();
        srcRect = new Rect();
        imageBoundsF = new RectF();
        imageRect = new Rect();

        // Gets the system touch slop, double-tap timeout and double-tap slop, and registers this
        // view as its RangeListener, so onRangeChanged receives its callbacks.
        gestureHelper = new GestureHelper(touchSlop, ViewConfiguration.getDoubleTapTimeout(), ViewConfiguration.get(getContext()).getScaledDoubleTapSlop());
        gestureHelper.setListener(this);
    }

    /**
     * Stores the bitmap and its size for the gesture path. With gestures off, ImageView draws the
     * bitmap. With gestures on, the animator is cleared, so the next onDraw starts again at
     * fit-to-width scale, centred. A null bitmap keeps the previous width and height values.
     */
    @Override
    public void setImageBitmap(Bitmap bm)
    {
        bitmap = bm;
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }

        // The background is transparent only for a non-null bitmap with gestures off; otherwise
        // the page background colour shows, including in the empty margins around a zoomed-out
        // image.
        if (bitmap != null && !gestureEnabled) {
            setBackgroundResource(R.color.transparent);
        } else {
            setBackgroundResource(R.color.cartoon_page_bg);
        }
        if (!gestureEnabled) {
            super.setImageBitmap(bitmap);
        } else {
            zoomAnimator.clear();

            invalidate();
        }
    }

    public void setGestureEnable(boolean enable)
    {
        gestureEnabled = enable;
    }

    /**
     * Settles the image after a release and does nothing while an animation runs or without a
     * bitmap. A scale out of range is animated back to the nearest limit. Otherwise the velocity
     * becomes a pan, and each axis is pulled back so that no gap shows at an edge, or is centred
     * vertically when the image is shorter than the view.
     */
    private void fling(float vx, float vy)
    {
        if (!zoomAnimator.isFinished()) {
            return;
        }

        if (bitmap == null) {
            return;
        }
        updateImageRect();

        int dx = 0;
        int dy = 0;
        float dp = 0;
        int duration = 400;
        zoomAnimator.setInterpolator(decelerateInterpolator);
        // Scale limits: minScale fits the bitmap width to the view and maxScale_ is maxScale times
        // that; viewWidth 1080 and bitmapWidth 720 give 1.5 and, with maxScale 3, 4.5.
        final float minScale = (float)viewWidth / bitmapWidth;
        final float maxScale_ = minScale * maxScale;
        final float currScale = zoomAnimator.getCurrScale();
        // Below fit-to-width: scale back up and move the image centre to the view centre; with
        // currScale 1.2 and minScale 1.5, dp is 0.3.
        if (currScale < minScale) {
            dp += minScale - currScale;
            dx += viewWidth / 2 - imageRect.centerX();
            dy += viewHeight / 2 - imageRect.centerY();
        } else if (currScale > maxScale_) {
            dp += maxScale_ - currScale;
            dx += (focusX - imageRect.centerX()) * (1 - maxScale_ / currScale);
            dy += (focusY - imageRect.centerY()) * (1 - maxScale_ / currScale);
        } else {
            // A horizontal velocity of 2000 px/s gives 2000 × 0.2 × 0.8 = 320 px.
            dx += (int) vx * flingDamping * flingAmplifier;
            dy += (int) vy * flingDamping * flingAmplifier;
            // Duration grows with the fling distance, up to 700ms
            duration = (int) ((float) Math.atan(Math.abs(dx * 0.001)) * 1400f / 3.1415925f);
            if (duration < 200) {
                duration = 200;
            }

            // Horizontal clamp, first match wins. A gap already open on the left or right is
            // closed with the plain decelerate. A fling that would cross an edge is cut short at
            // that edge with overshoot. Each of these cases resets the duration to 400 ms.
            if (imageRect.left > 0) {
                dx = -imageRect.left;
                duration = 400;
            } else if (imageRect.left <= 0 && imageRect.left + dx > 0) {
                dx = -imageRect.left;
                zoomAnimator.setInterpolator(overshootInterpolator);
                duration = 400;
            } else if (imageRect.right >= viewWidth && imageRect.right + dx < viewWidth) {
                dx = viewWidth - imageRect.right;
                zoomAnimator.setInterpolator(overshootInterpolator);
                duration = 400;
            } else if (imageRect.right < viewWidth) {
                dx = viewWidth - imageRect.right;
                duration = 400;
            }

            // An image shorter than the view is centred vertically whatever the velocity; a taller
            // one is clamped at top and bottom by the same rules as the horizontal axis.
            if (imageRect.height() < viewHeight) {
                dy = viewHeight / 2 - imageRect.height() / 2 - imageRect.top;
                duration = 400;
            } else {
                if (imageRect.top > 0) {
                    dy = -imageRect.top;
                    duration = 400;
                } else if (imageRect.top <= 0 && imageRect.top + dy > 0) {
                    dy = -imageRect.top;
                    zoomAnimator.setInterpolator(overshootInterpolator);
                    duration = 400;
                } else if (imageRect.bottom >= viewHeight && imageRect.bottom + dy < viewHeight) {
                    dy = viewHeight - imageRect.bottom;
                    zoomAnimator.setInterpolator(overshootInterpolator);
                    duration = 400;
                } else if (imageRect.bottom < viewHeight) {
                    dy = viewHeight - imageRect.bottom;
                    duration = 400;
                }
            }
        }

        // When no move is needed nothing starts, so isFinished stays true and the next gesture is
        // not blocked.
        if (dx != 0 || dy != 0 || dp != 0) {
            zoomAnimator.startScroll(dx, dy, dp, duration);
            invalidate();
        }
    }

    /**
     * Recomputes the image bounds from the animator: scale the bitmap size, centre it in the view,
     * then add the pan offset. For example, 720×1000 at scale 1.5 in a 1080×1920 view becomes
     * 1080×1500 with top 210, and a currY of −100 moves the top to 110.
     */
    private void updateImageRect()
    {
        imageRect.set(0, 0, bitmapWidth, bitmapHeight);
        scaleRect(imageRect, zoomAnimator.getCurrScale());
        imageRect.offset(viewWidth / 2 - imageRect.centerX(), viewHeight / 2 - imageRect.centerY());
        imageRect.offset(zoomAnimator.getCurrX(), zoomAnimator.getCurrY());


        // Same bounds in float, without the rounding that scaleRect applies.
        imageBoundsF.set(0, 0, bitmapWidth, bitmapHeight);
        scaleRectF(imageBoundsF, zoomAnimator.getCurrScale());
        imageBoundsF.offset(viewWidth / 2 - imageBoundsF.centerX(), viewHeight / 2 - imageBoundsF.centerY());
        imageBoundsF.offset(zoomAnimator.getCurrX(), zoomAnimator.getCurrY());
    }

    /**
     * Animates over 400 ms either to fit-to-width, recentred, or to the double-tap scale about
     * focusX/focusY. The argument is compared with minScale and with the constant
     * DOUBLE_TAP_SCALE, and any other value starts no animation.
     */
    private void animateScaleTo(float scale)
    {
        if (!zoomAnimator.isFinished()) {
            return;
        }

        if (null == bitmap) {
            return;
        }
        updateImageRect();

        zoomAnimator.setInterpolator(decelerateInterpolator);

        int dx = 0;
        int dy = 0;
        float dp = 0;
        int duration = 400;
        final float minScale = (float)viewWidth / bitmapWidth;
        final float DOUBLE_TAP_SCALE_ = minScale * DOUBLE_TAP_SCALE;
        final float currScale = zoomAnimator.getCurrScale();

        if (scale == minScale) {
            dp += minScale - currScale;
            dx += viewWidth / 2 - imageRect.centerX();
            dy += viewHeight / 2 - imageRect.centerY();
        } else if (scale == DOUBLE_TAP_SCALE) {
            dp += DOUBLE_TAP_SCALE_ - currScale;
            dx += (focusX - imageRect.centerX()) * (1 - DOUBLE_TAP_SCALE_ / currScale);
            dy += (focusY - imageRect.centerY()) * (1 - DOUBLE_TAP_SCALE_ / currScale);
        }

        if (dx != 0 || dy != 0 || dp != 0) {
            zoomAnimator.startScroll(dx, dy, dp, duration);
            invalidate();
        }
    }

    /**
     * Only a renderer different from the current one is attached, given this view and redrawn.
     */
    public void setRenderer(CartoonDanmuManager renderer)
    {
        if (this.renderer != renderer) {
            this.renderer = renderer;
            renderer.setView(this);
            invalidate();
        }
    }

    /**
     * @param scale
     *            The scale of the rect to multiply with
     */
    public void scaleRect(Rect rect, float scale)
    {
        // Spare the time consumed by no op
        if (scale == 1.0f) {
            return;
        }

        // Rounds to the nearest integer: at scale 1.5 a right edge of 101 becomes (int)(151.5 +
        // 0.5) = 152.
        rect.left = (int) (scale * rect.left + 0.5f);
        rect.top = (int) (scale * rect.top + 0.5f);
        rect.right = (int) (scale * rect.right + 0.5f);
        rect.bottom = (int) (scale * rect.bottom + 0.5f);
    }

    /**
     * @param scale
     *            The scale of the rect to multiply with
     */
    public void scaleRectF(RectF rect, float scale)
    {
        // Spare the time consumed by no op
        if (scale == 1.0f) {
            return;
        }

        rect.left = scale * rect.left;
        rect.top = scale * rect.top;
        rect.right = scale * rect.right;
        rect.bottom = scale * rect.bottom;
    }

    /**
     * Height of the area invalidated for danmu: fullPageHeight when the measured width equals
     * parentWidth, otherwise the measured height.
     */
    public int getDisplayHeight()
    {
        if (getMeasuredWidth() == parentWidth) {
            return fullPageHeight;
        } else {
            return getMeasuredHeight();
        }
    }

    /**
     * Invalidates a full-width band that starts at the top of the last drawn image area and is
     * getDisplayHeight tall; on API 16 and later it is posted for the next animation frame.
     */
    public void invalidateDrawArea()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation(0, drawRect.top, getWidth(), drawRect.top + getDisplayHeight());
        } else {
            invalidate(0, drawRect.top, getWidth(), drawRect.top + getDisplayHeight());
        }
    }

    public void setDanmuHidden(boolean danmuHidden, boolean force)
    {
        // With force true the stored value becomes hidden whatever danmuHidden says; a redraw
        // happens only on an actual change.
        boolean needRedraw = (this.danmuHidden != (danmuHidden || force));

        if (needRedraw) {
            this.danmuHidden = (danmuHidden || force);
            invalidateDrawArea();
        }
    }

    public void setDanmuVisibility(int danmuVisibility)
    {
        // Ignored while no renderer is set, so call this again once the renderer exists.
        if (renderer != null) {
            // The level is passed to renderer.setSpeedLevel, and the area redrawn, only when it
            // changes.
            if (this.danmuVisibility != danmuVisibility) {
                this.danmuVisibility = danmuVisibility;
                renderer.setSpeedLevel(danmuVisibility);
                invalidateDrawArea();
            }
        }
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Clearing alignPending lets the next drawRenderer lay the renderer out again if its top
        // no longer matches drawRect.
        alignPending = false;

    }

    /**
     * Layout requests are ignored.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void requestLayout()
    {
    }

    @Override
    public void scrollBy(@Px int x, @Px int y)
    {
        super.scrollBy(x, y);
    }

    /**
     * Clears alignPending and danmuHidden; requestLayout here goes to the empty override above.
     */
    public void reset()
    {
        alignPending = false;
        danmuHidden = false;

        requestLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Clearing the animator drops zoom and pan, so after a configuration change the next draw
        // starts at fit-to-width, centred.
        zoomAnimator.clear();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        alignPending = false;

    }

    /**
     * Lays out and draws the danmu renderer over the page. Inside a CartoonListView it spans
     * parentWidth × scaledHeight from the origin. Elsewhere it follows drawRect, and alignPending
     * keeps it from moving again until the flag is cleared. Then it pauses and returns when danmu
     * is off in the read config; otherwise it resumes and draws.
     */
    private void drawRenderer(Canvas canvas)
    {
        // Make sure related values are legal to use
        if (null == renderer || null == bitmap) {
            return;
        }
        renderer.setView(this);

        final ViewParent parent = getParent();
        if (null == renderer || parentWidth == 0 || scaledHeight == 0) {
            // Do Nothing
        } else if (parent != null && parent.getParent() instanceof CartoonListView) {
            if (renderer.getWidth() != parentWidth || renderer.getTop() != 0) {
                renderer.layout(0, 0, parentWidth, scaledHeight);
            }
            alignPending = false;
        } else {
            // Lays out again when the width differs from parentWidth, or when the top differs from
            // drawRect.top and no alignment is pending. With an empty drawRect it covers the full
            // view height instead, and alignPending keeps its value.
            boolean hasChanged = (renderer.getWidth() != parentWidth) || ((renderer.getTop() != drawRect.top) && !alignPending);
            if (hasChanged) {
                if (drawRect.height() != 0) {
                    renderer.layout(0, drawRect.top, parentWidth, drawRect.bottom);
                    alignPending = true;
                } else {
                    renderer.layout(0, 0, parentWidth, viewHeight);
                }
            }
        }

        final boolean danmuOpened = ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
        if (!danmuOpened) {
            renderer.pause();
            return;
        }

        // resumeLanes when danmu is shown and scrolling is enabled; plain resume otherwise,
        // including while hidden.
        if (!danmuHidden && isDanmuScrollEnabled()) {
            renderer.resumeLanes();
        } else {
            renderer.resume();
        }
        canvas.save();
        // With gestures off, the renderer's parent-width coordinates are shrunk to the view: a
        // 540×800 view with parentWidth 1080 and scaledHeight 1600 gives a 0.5 × 0.5 scale.
        if (0 < bitmapWidth && !gestureEnabled && 0 != parentWidth && 0 != scaledHeight) {
            canvas.scale(viewWidth * 1.0f / parentWidth, viewHeight * 1.0f / scaledHeight, 0, 0);
        }
        renderer.draw(canvas);

        canvas.restore();

    }

    /**
     * Gesture mode draws only the visible part of the bitmap. srcRect is the visible slice in
     * scaled-image coordinates, later divided by the scale to get bitmap pixels, and drawRect is
     * where it lands in the view. Without gestures or without a bitmap, ImageView draws and only
     * the renderer is added.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        if (!gestureEnabled || bitmap == null) {
            super.onDraw(canvas);
            drawRenderer(canvas);
        } else {
            if (bitmap != null) {
                // Before layout has given the view a size, nothing is drawn, not even the
                // renderer.
                if (viewWidth == 0 || viewHeight == 0) {
                    return;
                }
                // A scale of 0 marks a cleared animator, so the first draw sets fit-to-width;
                // 1080/720 gives 1.5.
                if (zoomAnimator.getCurrScale() == 0) {
                    zoomAnimator.setCurrentScale((float)viewWidth / bitmapWidth);
                }
                updateImageRect();
                // The image's left edge is inside the view: the source starts at 0 and the
                // destination at imageRect.left.
                if (imageRect.left > 0) {
                    srcRect.right = Math.min(viewWidth - imageRect.left, imageRect.width());
                    srcRect.left = 0;
                    drawRect.left = imageRect.left;
                    drawRect.right = Math.min(viewWidth, imageRect.right);
                } else {
                    // The left edge is off screen, so the hidden part is skipped: imageRect
                    // spanning −300..1500 in a 1080-wide view gives source 300..1380, drawn at
                    // 0..1080.
                    srcRect.right = -imageRect.left + Math.min(viewWidth, imageRect.right);
                    srcRect.left = -imageRect.left;
                    drawRect.left = 0;
                    drawRect.right = Math.min(viewWidth, imageRect.right);
                }
                if (imageRect.top > 0) {
                    srcRect.top = 0;
                    srcRect.bottom = Math.min(viewHeight - imageRect.top, imageRect.height());
                    drawRect.top = imageRect.top;
                    drawRect.bottom = Math.min(viewHeight, imageRect.bottom);
                } else {
                    srcRect.top = -imageRect.top;
                    srcRect.bottom = -imageRect.top + Math.min(viewHeight, imageRect.bottom);
                    drawRect.top = 0;
                    drawRect.bottom = Math.min(viewHeight, imageRect.bottom);
                }
                // Converts the source slice to bitmap pixels: at scale 1.5, 300..1380 becomes
                // 200..920.
                scaleRect(srcRect, 1 / zoomAnimator.getCurrScale());
                canvas.drawBitmap(bitmap, srcRect, drawRect, paint);
            }
            drawRenderer(canvas);
        }
    }

    /**
     * Caches the sizes used by drawing and touch handling, and derives scaledHeight from the
     * grandparent's width: a 540×800 view under a 1080-wide grandparent gives 1600.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);

        // Skip while the view has no width.
        if (getWidth() == 0) {
            return;
        }

        viewWidth = getWidth();
        viewHeight = getHeight();

        final ViewParent parent = getParent();
        if (parent != null && parent.getParent() != null) {
            if (viewWidth != 0) {
                parentWidth = ((View) getParent().getParent()).getWidth();
                scaledHeight = viewHeight * parentWidth / viewWidth;
            }
        }
        // Inside a CartoonListView the renderer is laid out at the origin.
        if (parent != null && parent.getParent() instanceof CartoonListView) {
            if (renderer != null && (renderer.getWidth() != parentWidth || renderer.getTop() != 0)) {
                renderer.layout(0, 0, parentWidth, scaledHeight);
            }
            alignPending = false;
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        gestureHelper.setSize(w, h);// 需要及时更新尺寸
    }

    /**
     * Returns false with gestures off, leaving the event unconsumed. Every event goes first to
     * gestureHelper, whose result only decides whether ACTION_DOWN stops a running animation.
     * Without a bitmap all events are consumed and ignored. Bounds checks use imageRect from the
     * last draw or fling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (!gestureEnabled) {
            return false;
        }
        int x, y;

        boolean gestureDetected = gestureHelper.onTouchEvent(ev);
        if (bitmap == null) {
            return true;
        }

        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                touchState = STATE_DOWN;

                lastTouchX = (int) ev.getX();
                lastTouchY = (int) ev.getY();
                // Abort the zooming animation only if an double tapping is not detected
                if (!gestureDetected) {
                    zoomAnimator.abortAnimation();
                }
                // A fresh tracker for each gesture; it is recycled on up or cancel.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                // Keep the parent from intercepting while the image extends past the view
                if (imageRect.left < 0 || imageRect.right > getWidth() || imageRect.top < 0 || imageRect.bottom > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                x = (int) ev.getX();
                y = (int) ev.getY();

                switch (touchState) {
                    case STATE_DOWN: {
                        // Leaves STATE_DOWN once the finger moves beyond touchSlop on either axis
                        // from the down point; the move that crosses the slop does not pan.
                        if (x < (lastTouchX - touchSlop) || x > (lastTouchX + touchSlop) || y < (lastTouchY - touchSlop) || y > (lastTouchY + touchSlop)) {
                            touchState = STATE_DRAG;
                        }

                        break;
                    }

                    case STATE_DRAG: {
                        int dx = x - lastTouchX;
                        int dy = y - lastTouchY;
                        // Moves are ignored while an animation runs, and lastTouchX/Y stay put, so
                        // the first move after it ends pans by the whole distance since then.
                        if (zoomAnimator.isFinished()) {
                            if (canScrollBy(dx, dy)) {
                                if (!edgeLocked) {
                                    // Unless edgeLocked, clamps each axis so that no gap opens at
                                    // an edge, and recentres an axis on which the image is smaller
                                    // than the view.
                                    if (imageRect.height() < viewHeight) {
                                        dy = viewHeight / 2 - imageRect.centerY();
                                    } else {
                                        if (imageRect.top + dy > 0) {
                                            dy = -imageRect.top;
                                        }
                                        if (imageRect.bottom + dy < viewHeight) {
                                            dy = viewHeight - imageRect.bottom;
                                        }
                                    }

                                    if (imageRect.width() < viewWidth) {
                                        dx = viewWidth / 2 - imageRect.centerX();
                                    } else {
                                        if (imageRect.left + dx > 0) {
                                            dx = -imageRect.left;
                                        }
                                        if (imageRect.right + dx < viewWidth) {
                                            dx = viewWidth - imageRect.right;
                                        }
                                    }
                                }
                            } else {
                                // When the image cannot move that way, the parent may intercept
                                // again and this move is declined.
                                getParent().requestDisallowInterceptTouchEvent(false);
                                return false;
                            }

                            // A duration of 0 applies the offset at once.
                            zoomAnimator.startScroll(dx, dy, 0, 0);

                            lastTouchX = x;
                            lastTouchY = y;
                            if (velocityTracker != null) {
                                velocityTracker.addMovement(ev);
                            }

                            invalidate();
                        }
                        break;
                    }

                    case STATE_ZOOM: {
                        if (ev.getPointerCount() > 1) {
                            int x1 = (int) ev.getX(1);
                            int y1 = (int) ev.getY(1);
                            int dx = x1 - x;
                            int dy = y1 - y;
                            float currentDistance = (float) Math.sqrt(dx * dx + dy * dy);
                            float currScale = zoomAnimator.getCurrScale();
                            // The scale follows the finger spread from the start of the pinch:
                            // start 1.5 with the distance going from 200 to 300 gives 2.25. The
                            // pan keeps the focus fixed, shifting the centre by
                            // (newScale/currScale − 1) × (centre − focus). Limits are not applied
                            // here; fling settles them on release.
                            float newScale = pinchStartScale * currentDistance / pinchStartDistance;
                            float scale = newScale / currScale - 1;
                            float oldIx = imageRect.centerX() - focusX;
                            float oldIy = imageRect.centerY() - focusY;
                            float ix = scale * oldIx;
                            float iy = scale * oldIy;
                            zoomAnimator.startScroll((int)ix, (int)iy, newScale - currScale, 0);
                            invalidate();

                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                touchState = STATE_NONE;
                // Lets the parent intercept again, turns the last velocity (px/s from
                // computeCurrentVelocity(1000)) into a fling that also settles the bounds, and
                // recycles the tracker.
                getParent().requestDisallowInterceptTouchEvent(false);
                if (velocityTracker != null) {
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    fling(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                    velocityTracker.recycle();
                    velocityTracker = null;
                }

                break;
            }

            // The pinch focus is the midpoint of pointers 0 and 1, and the start distance and
            // start scale are the baseline for the pinch moves that follow.
            case MotionEvent.ACTION_POINTER_DOWN: {
                touchState = STATE_ZOOM;
                // Should not intercept touch event when 2 fingers are down
                getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchX = (int) ev.getX();
                lastTouchY = (int) ev.getY();

                x = (int) ev.getX(1);
                y = (int) ev.getY(1);
                focusX = (lastTouchX + x) / 2;
                focusY = (lastTouchY + y) / 2;
                int dx = x - lastTouchX;
                int dy = y - lastTouchY;
                pinchStartDistance = (float) Math.sqrt(dx * dx + dy * dy);
                pinchStartScale = zoomAnimator.getCurrScale();
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // The lifted pointer's index comes from the action bits; lastTouchX/Y move to the
                // other of the first two pointers so that dragging goes on without a jump.
                int index = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                // Switch the un-finger-uped touching point to the default point
                if (index == 0) {
                    lastTouchX = (int) ev.getX(1);
                    lastTouchY = (int) ev.getY(1);
                } else if (index == 1) {
                    lastTouchX = (int) ev.getX();
                    lastTouchY = (int) ev.getY();
                }
                // Settle the image back into bounds once a finger is lifted
                fling(0, 0);
                // The remaining finger drags straight away, without the slop check.
                touchState = STATE_DRAG;
                break;
            }
            default:
                break;
        }
        return true;

    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }

    public void setMaxScale(float maxScale)
    {
        this.maxScale = maxScale;
    }

    @Override
    public void onRangeChanged(int totalRange, int deltaX)
    {
        // Double tap toggles between the fit-to-width scale and the double-tap scale.
        if (gestureEnabled && bitmap != null && CartoonHelper.isCartoonDoubleClickZoomable()) {
            // The two callback values are used as the focus point. Only when CartoonHelper allows
            // it, any scale other than exactly fit-to-width zooms out to fit-to-width, and
            // fit-to-width zooms in to the double-tap scale.
            focusX = totalRange;
            focusY = deltaX;

            float minScale = (float)viewWidth / bitmapWidth;
            if (zoomAnimator.getCurrScale() != minScale) {
                animateScaleTo(minScale);
            } else {
                animateScaleTo(DOUBLE_TAP_SCALE);
            }
        }
    }

    public void resetRenderer()
    {
        // Pauses the renderer and clears alignPending so that the next draw may lay it out again.
        if (renderer != null) {
            renderer.pause();
        }
        alignPending = false;

    }

    public void panBy(int x, int y)
    {
        // Pans at once by x and y, without clamping to the edges.
        zoomAnimator.startScroll(x, y, 0, 0);
        invalidate();
    }

    public void setScale(float scale)
    {
        // Sets the scale directly and leaves the pan offsets alone; a scale of 0 makes the next
        // draw reset to fit-to-width.
        zoomAnimator.setCurrentScale(scale);

        invalidate();
    }

    @Override
    public void computeScroll()
    {
        // Each frame advances the animator, and invalidating while it ran schedules another frame,
        // including one after the final step.
        if (zoomAnimator.advanceAnimation()) {
            invalidate();
        }
    }

    /**
     * Decides whether a drag moves the image or goes to the parent. An image that lies fully
     * inside the view never scrolls. Mostly horizontal moves (|dx| × 2 ≥ |dy|; dx 10 and dy 20
     * count) are refused at the edge they move toward. Vertical moves are refused only when at the
     * vertical edge and blocked horizontally too, so with dx 0 they pass.
     */
    private boolean canScrollBy(int dx, int dy)
    {
        final boolean loosenScrollCondition = imageRect.left < 0 || imageRect.right > this.getWidth() ||

        imageRect.top < 0 || imageRect.bottom > this.getHeight();
        if (!loosenScrollCondition) {
            return false;
        }

        if (Math.abs(dx) * 2 >= Math.abs(dy)) {
            if (dx > 0 && imageRect.left >= 0) {
                return false;
            }

            if (dx < 0 && imageRect.right <= viewWidth) {
                return false;
            }
        } else if (dy > 0) {
            if (imageRect.top >= 0 && (dx > 0 && imageRect.left >= 0 || dx < 0 && imageRect.right <= viewWidth)) {
                return false;
            }
        } else if (imageRect.bottom <= this.getHeight() && (dx > 0 && imageRect.left >= 0 || dx < 0 && imageRect.right <= viewWidth)) {
            return false;
        }

        return true;
    }

    /**
     * Time-based tween of pan offset and scale: startScroll records the start values and deltas,
     * and advanceAnimation interpolates them by elapsed time. currX/currY are offsets from the
     * centred position, and a currScale of 0 means the scale is unset.
     */
    public class ZoomAnimator {

        public float invDuration;
        public float startScale;
        public float deltaScale;
        public float deltaY;
        public long startTime;
        public float currScale;
        public int startX;
        public float deltaX;
        public int duration;
        public int startY;
        public int currX;
        public int currY;

        /**
         * True when idle; startScroll with a nonzero duration clears it, and abortAnimation sets
         * it without jumping to the end values.
         */
        public boolean finished = true;

        public Interpolator interpolator;

        public ZoomAnimator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }

        public void clear() {
            // Resets pan and scale; finished keeps its value.
            currX = 0;
            currY = 0;
            currScale = 0;
        }

        public float getCurrScale() {
            return currScale;
        }

        public int getCurrX() {
            return currX;
        }

        public int getCurrY() {
            return currY;
        }

        public void setCurrX(int x) {
            this.currX = x;
        }

        public void setCurrY(int y) {
            this.currY = y;
        }

        public void setCurrentScale(float scale) {
            this.currScale = scale;
        }

        public final void abortAnimation() {
            finished = true;
        }

        public final boolean isFinished() {
            return finished;
        }

        /**
         * Jumps to the end values of the current animation.
         */
        public void finishAnimation() {
            currX = (int)(startX + deltaX);
            currY = (int)(startY + deltaY);
            currScale = startScale + deltaScale;
            finished = true;
        }

        public void startScroll(int dx, int dy, float dp, int duration) {
            // A duration of 0 adds the deltas at once. Otherwise the start values are the current
            // ones, so a new animation continues from wherever the last one stopped.
            if (duration == 0) {
                finished = true;
                currX += dx;
                currY += dy;
                currScale += dp;
            } else {
                finished = false;
                this.duration = duration;
                startTime = AnimationUtils.currentAnimationTimeMillis();
                startX = currX;
                startY = currY;
                startScale = currScale;
                deltaX = dx;
                deltaY = dy;
                deltaScale = dp;
                invDuration = 1.f / (this.duration);
            }

        }

        /**
         * The animator should be updated continually until it finishes.
         *
         * @return If this animator was animating when called
         */
        public boolean advanceAnimation() {
            if (finished) {
                return false;
            }

            // Milliseconds since startScroll; before the end, the elapsed fraction goes through
            // the interpolator, so 200 of 400 ms feeds it 0.5. An overshoot interpolator's values
            // above 1 carry the image past the target before it returns.
            int timeRemaining = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
            if (timeRemaining < duration) {
                float t = interpolator.getInterpolation(timeRemaining * invDuration);
                currX = startX + Math.round(deltaX * t);
                currY = startY + Math.round(deltaY * t);
                currScale = startScale + t * deltaScale;
            } else {
                // The last step snaps to the exact end values and marks the animator finished, but
                // still returns true so that computeScroll redraws once more.
                currX = (int)(startX + deltaX);
                currY = (int)(startY + deltaY);
                currScale = startScale + deltaScale;
                finished = true;
            }

            return true;
        }

    }
}
