/*
 * Animates a book cover opening out to fill this view and, in reverse, closing back to a stored
 * point. startAnim and both endAnim overloads store the cover bitmap, its on-screen size and an
 * origin, then post prepare, which turns that size into start scales and the view's size into end
 * scales. A ValueAnimator then drives animProgress from 0 to 1 when opening or from 1 to 0 when
 * closing. onDraw uses that progress to interpolate translation and scale and to swing the cover
 * around with a Camera over a rounded background. Closing moves toward firstPoint, which stays
 * (0,0) unless setFirstPoint is called.
 */
package com.torbedor.iReader.ui.extension.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import zalverel.bookshelf.BookCoverDrawable;
import app.reader.model.BookRecord;
import app.reader.model.DownloadStatus2;
import app.util2.BitmapUtils;

public class OpenBookView extends View {

    /**
     * Length in milliseconds of each open or close animation.
     */
    public static final int DURATION = 800;
    public Context context;
    public Bitmap bitmap;
    public Camera camera;
    public Matrix matrix;
    public Rect bitmapRect;
    public RectF bitmapRectF;
    public Paint bitmapPaint;
    public Paint backgroundPaint;
    /**
     * At progress 0 the canvas is shifted by this point, and at progress 1 it is not shifted, so
     * the full-size cover ends at the view's top-left.
     */
    public float originX;
    public float originY;
    public float startWidth;
    public float startHeight;
    /**
     * onDraw interpolates between these start and end scales. Start maps the bitmap to its
     * on-screen thumbnail size and end maps it to the view size.
     */
    public float startScaleX;
    public float startScaleY;
    public float endScaleX;
    public float endScaleY;
    /**
     * Half the starting height, wrapped around the camera matrix in onDraw as a vertical shift.
     */
    public float pivotY;
    /**
     * 0 draws the cover at thumbnail position and size, unrotated; 1 draws it at view size, turned
     * 180 degrees.
     */
    public float animProgress = 0;
    public boolean opening = true;
    /**
     * Set by prepare and cleared by clearCache; onDraw draws nothing while it is false.
     */
    public boolean ready = false;
    /**
     * Close target; isFirstPointSetted treats (0,0) as unset.
     */
    public Point firstPoint = new Point();
    /**
     * Key of the cover currently held. Both endAnim overloads replace the bitmap only when given a
     * different key, and they clear it after starting the animator.
     */
    public String cacheKey;
    public int cornerRadius = Util.dipToPixel2(6);

    public OpenBookView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public OpenBookView(Context context) {
        super(context);
        initPaints(context);
    }

    private void initPaints(Context context) {
        this.context = context;
        camera = new Camera();
        bitmapPaint = new Paint();
        matrix = new Matrix();
        backgroundPaint = new Paint();
    }

    public void clearCache() {
        // Runs on the application handler, not the caller's thread. The bitmap is only dropped as
        // a reference, never recycled.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                ready = false;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap = null;
                }
                setVisibility(View.GONE);
            }
        });
    }

    /**
     * <p>
     * 动画开始
     * </p>
     *
     * @param x        X,Y为起始位置
     * @param y
     */
    public void startAnim(final Animator.AnimatorListener listener, Bitmap cover,
                          float width, float height, float x, float y, String id) {
        this.cacheKey = id;
        bitmap = cover;
        this.startWidth = width;
        this.startHeight = height;
        originX = x;
        originY = y;
        // Starting at 0 makes the first frame show the cover exactly at its thumbnail position and
        // size.
        animProgress = 0;
        opening = true;
        // prepare runs later through post, after these fields are set. When animation is disabled,
        // the listener gets onAnimationEnd(null) right away instead of an Animator.
        post(new Runnable() {

            @Override
            public void run() {
                prepare();
                if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation)
                    startAnimator(listener);
                else
                    listener.onAnimationEnd(null);
            }
        });
    }

    /**
     * <p>
     * 动画结束
     * </p>
     *
     * @param ch       封面无效时据此重新生成封面
     */
    public void endAnim(final Animator.AnimatorListener listener, BookRecord ch) {

        // Only for a record whose path differs from the held key, the cover is reloaded at shelf
        // size through VolleyLoader. If that bitmap is invalid, a BookCoverDrawable is rendered
        // from the record instead. The start size then becomes COVER_WIDTH by COVER_HEIGHT.
        if (ch != null && !TextUtils.isEmpty(ch.bookPath)
                && !ch.bookPath.equals(cacheKey)) {
            bitmap = VolleyLoader.getInstance().get(ch.bookPath,
                    BookImageView.COVER_WIDTH, BookImageView.COVER_HEIGHT);
            if (BitmapUtils.isBitmapInvalid(bitmap)) {
                BookCoverDrawable bookCoverDrawable = new BookCoverDrawable(
                        APP.getAppContext(),
                        ch.coverPath,
                        ch.title,
                        BitmapUtils.getDefaultCover(ch.chapterCount),
                        new DownloadStatus2(0),
                        false,
                        false,
                        (byte) 3,
                        ch.chapterCount,
                        ch.bookType == 0
                );
                bookCoverDrawable.setCompact(false);
                bitmap = bookCoverDrawable.renderToBitmap();
            }

            startWidth = BookImageView.COVER_WIDTH;
            startHeight = BookImageView.COVER_HEIGHT;
        }
        // Starting at 1 means the first frame shows the opened state, and closing ends at
        // firstPoint.
        animProgress = 1;
        originX = firstPoint.x;
        originY = firstPoint.y;
        opening = false;

        post(new Runnable() {

            @Override
            public void run() {
                prepare();
                if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation)
                    startAnimator(listener);
                else
                    listener.onAnimationEnd(null);
                // Cleared after the animator starts, so a later endAnim with the same key reloads
                // again.
                cacheKey = null;
            }
        });

    }

    /**
     * <p>
     * 动画结束
     * </p>
     *
     * @param cover    为空时沿用当前图片
     */
    public void endAnim(final Animator.AnimatorListener listener, Bitmap cover, float width, float height, String bitmapName) {

        // Same flow with a caller-given bitmap. A null cover keeps the current bitmap but still
        // takes the new size; an empty name or the same key keeps both.
        if (!TextUtils.isEmpty(bitmapName)
                && !bitmapName.equals(cacheKey)) {
            if (cover != null) {
                bitmap = cover;
            }
            startWidth = width;
            startHeight = height;
        }
        originX = firstPoint.x;
        originY = firstPoint.y;
        animProgress = 1;
        opening = false;

        post(new Runnable() {

            @Override
            public void run() {
                prepare();
                if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation)
                    startAnimator(listener);
                else
                    listener.onAnimationEnd(null);
                cacheKey = null;
            }
        });

    }

    /**
     * Without a cover this returns early, so ready stays false and nothing is drawn. Example: a
     * 150 by 200 thumbnail of a 300 by 400 bitmap gives start scales 0.5 and 0.5 and pivotY 100.
     */
    private void prepare() {
        if (bitmap == null) {
            return;
        }
        startScaleX = startWidth / bitmap.getWidth();
        startScaleY = startHeight / bitmap.getHeight();
        pivotY = startHeight / 2;

        // The background rectangle uses the bitmap's pixel bounds, so it is scaled by the same
        // canvas transform as the bitmap.
        bitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        bitmapRectF = new RectF();
        bitmapRectF.set(bitmapRect);
        ready = true;
        updateScales();
        setVisibility(VISIBLE);
    }

    /**
     * Maps bitmap width to the view's shorter side and height to its longer side. Example: a 1080
     * by 1920 view and a 300 by 400 bitmap give 3.6 and 4.8. A view with no size yet gives 0,
     * which onDraw retries.
     */
    private void updateScales() {
        if (bitmap == null) {
            return;
        }
        int h = getWidth() > getHeight() ? getHeight() : getWidth();

        endScaleX = h / (float) bitmap.getWidth();

        int w = getWidth() > getHeight() ? getWidth() : getHeight();
        endScaleY = w / (float) bitmap.getHeight();
    }

    private void startAnimator(final Animator.AnimatorListener listener) {

        // Chosen on every start so it follows the current night-mode and theme settings.
        backgroundPaint.setColor(ConfigMgr.getInstance().getGeneralConfig()
                .mEnableNight ? 0xFF06344D : ConfigMgr.getInstance()
                .getReadConfig().mRead_Theme.backgroundColor);

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(DURATION);
        // The caller's listener hears this animator's start and end, which is how callers learn
        // the transition finished.
        animator.addListener(listener);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (opening) {
                    animProgress = (float) animation.getAnimatedValue();
                } else {
                    // Closing reuses the same 0-to-1 animator, inverted. postInvalidate can
                    // request the redraw from any thread.
                    animProgress = 1 - (float) animation.getAnimatedValue();
                }
                postInvalidate();
            }
        });
        animator.start();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    public boolean isFirstPointSetted() {
        // A real point at the screen origin reads as unset.
        return firstPoint.x != 0 || firstPoint.y != 0;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch so views underneath get no input while this view is shown.
        return true;
    }


    @Override
    public void onDraw(Canvas canvas) {

        if (!ready || bitmap == null) {
            return;
        }

        // Covers the case where prepare ran before the view had a size.
        if (endScaleX == 0 || endScaleY == 0) {
            updateScales();
        }

        canvas.save();
        // Shift is origin times (1 - progress). Example: origin (200,400) at progress 0.25 gives
        // (150,300).
        canvas.translate(originX - originX * animProgress,
                originY - originY * animProgress);
        // Linear interpolation. Example: start 0.5, end 3.6 and progress 0.5 give an x scale of
        // 2.05.
        canvas.scale(startScaleX + (endScaleX - startScaleX) * animProgress,
                startScaleY + (endScaleY - startScaleY) * animProgress);

        // 3d flip
        camera.save();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Moves the virtual camera farther than its default z of -8, which softens perspective
            // distortion during the flip.
            camera.setLocation(0, 0, -15);
        }

        // Rotating about the y axis at x 0 swings the cover open around its left edge. It is
        // edge-on at progress 0.5; at 1 it lies mirrored left of the view, leaving only the
        // background visible.
        camera.rotateY(animProgress * -180);
        camera.getMatrix(matrix);
        // Puts the perspective centre at y = pivotY, so tapering spreads above and below that line
        // rather than the top edge.
        matrix.preTranslate(0, -pivotY);
        matrix.postTranslate(0, pivotY);

        // The background is drawn unrotated first, so it stays as the surface the cover opens
        // from.
        canvas.drawRoundRect(bitmapRectF, cornerRadius, cornerRadius, backgroundPaint);
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        // Pairing save and restore keeps rotations from piling up across frames; canvas.restore
        // then undoes the translate and scale.
        camera.restore();

        canvas.restore();

        try {
            // Failures in the base draw are logged and not rethrown.
            super.onDraw(canvas);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Copies the coordinates, so later changes to the caller's Point don't move the target; null
     * is ignored.
     */
    public void setFirstPoint(Point firstPoint) {
        if (firstPoint != null) {
            this.firstPoint.x = firstPoint.x;
            this.firstPoint.y = firstPoint.y;
        }
    }

    public void setFirstPointYOffset(int offsetY) {
        // Adds offsetY to the stored close target; a negative value moves it up.
        if (firstPoint != null) {
            firstPoint.y += offsetY;
        }
    }
}
