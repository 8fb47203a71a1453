/*
 * Draws the image drawable through a BitmapShader, clipped to a circle, a rounded rectangle or a
 * square, with a white stroked border for circle and square. onMeasure forces circle and square
 * views to a square and derives size and radius, and onSizeChanged builds the rounded-rectangle
 * bounds. onDraw then rebuilds the shader from the current drawable on every pass, scaling it to
 * those dimensions. Type and corner radius are saved and restored through a Bundle that wraps the
 * superclass state.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class RoundImageView extends ImageView {
    /**
     * Computed once, when the class loads, from the application context; it is used both as the
     * stroke width and as the inset of the image.
     */
    public final static int BORDER_WIDTH = Util.dipToPixel2(APP.getAppContext(), 2);
    /**
     * Static, so the setter changes the shadow margin for every instance measured or drawn
     * afterwards, not just one view.
     */
    public static int borderShadowWidth = Util.dipToPixel2(APP.getAppContext(), 10);

    public static void setBoderShadowWidth(int width) {
        borderShadowWidth = width;
    }

    /**
     * 圆形
     */
    public static final int TYPE_CIRCLE = 0;

    /**
     * 圆角矩形
     */
    public static final int TYPE_ROUND_RECT = 1;

    /**
     * 方形
     */
    public static final int TYPE_SQUARE = 2;

    /**
     * Holds one of the TYPE_ constants; setType falls back to TYPE_CIRCLE for any other value.
     */
    public int type;

    public static final String STATE_INSTANCE_KEY = "state_instance";
    public static final String STATE_BORDER_RADIUS_KEY = "state_border_radius";
    public static final String STATE_TYPE_KEY = "state_type";

    public static final int DEFAULT_BORDER_RADIUS = 10;

    /**
     * 圆角的大小
     */
    public int borderRadius;

    public BitmapShader bitmapShader;
    public Matrix shaderMatrix;
    public Paint imagePaint;
    public Paint borderPaint;

    /**
     * Set only in onMeasure for circle and square, as size / 2 - borderShadowWidth / 2; with size
     * 200 and shadow 20 it is 90.
     */
    public int radius;

    /**
     * The smaller measured side; it is only assigned for circle and square types.
     */
    public int size;

    public RectF roundRect;

    public Rect squareRect;

    /**
     * Converts dp to pixels using the current display density; 10 dp at density 2.0 becomes 20.
     */
    public int dipToPx(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources()
                .getDisplayMetrics());
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundImageView);
        // The attribute is read as a pixel dimension; when it is absent, 10 dp is converted to
        // pixels.
        borderRadius = a.getDimensionPixelSize(R.styleable.RoundImageView_borderRadius,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_BORDER_RADIUS,
                        getResources().getDisplayMetrics()));// 默认为10
        type = a.getInt(R.styleable.RoundImageView_type, TYPE_CIRCLE);// 默认为Circle
        a.recycle();

        initPaints();
    }

    private void initPaints() {
        shaderMatrix = new Matrix();
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(BORDER_WIDTH);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
    }

    /**
     * 初始化BitmapShader
     */
    private void updateShader(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (null == drawable) {
            return;
        }
        canvas.save();
        canvas.translate(borderShadowWidth / 2, borderShadowWidth / 2);

        Bitmap bitmap = drawableToBitmap(drawable);
        canvas.restore();
        // 将bitmap作为着色器来创建一个BitmapShader
        bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        float scale = 1.0f;
        switch (type) {
        case TYPE_CIRCLE:
        case TYPE_SQUARE:
            int bSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Scales the shorter bitmap side to the space left after shadow and border; size 200,
            // shadow 20 and border 4 on a 100-pixel side give 176 / 100 = 1.76.
            scale = (size - borderShadowWidth - BORDER_WIDTH) * 1.0f / bSize;
            break;
        case TYPE_ROUND_RECT:
            // Takes the larger ratio so the bitmap covers the whole view. A 100x100 bitmap in a
            // 300x200 view scales by 3, and because there is no translation the part beyond the
            // bottom edge is cut off.
            scale = Math.max(getWidth() * 1.0f / bitmap.getWidth(), getHeight() * 1.0f
                    / bitmap.getHeight());
            break;

        }

        // shader的变换矩阵，我们这里主要用于放大或者缩小
        shaderMatrix.setScale(scale, scale);
        // 设置变换矩阵
        bitmapShader.setLocalMatrix(shaderMatrix);
        // 设置shader
        imagePaint.setShader(bitmapShader);
    }

    /**
     * 获取bitmap
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable hands back its own bitmap; any other drawable is rendered at its
        // intrinsic size into a new ARGB_8888 bitmap on every call.
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;

    }

    @Override
    public void onDraw(Canvas canvas) {
        // Without a drawable nothing is drawn at all, not even the border.
        if (null == getDrawable()) {
            return;
        }
        updateShader(canvas);

        // The half-shadow shift plus radius puts the circle centre at size / 2 horizontally, while
        // vertically it stays at radius.
        canvas.translate(borderShadowWidth / 2, 0);
        switch (type) {
        case TYPE_ROUND_RECT:
            // roundRect is created in onSizeChanged, whatever the type.
            canvas.drawRoundRect(roundRect, borderRadius, borderRadius, imagePaint);
            break;
        case TYPE_CIRCLE:
            // The stroke is centred half a border width inside radius so its full width stays
            // within it; the image circle sits a whole border width inside.
            canvas.drawCircle(radius, radius, radius - BORDER_WIDTH / 2, borderPaint);
            canvas.drawCircle(radius, radius, radius - BORDER_WIDTH, imagePaint);
            break;

        case TYPE_SQUARE:
            // Unlike the circle, the square is also shifted down by half the shadow width.
            canvas.translate(0, borderShadowWidth / 2);
            canvas.drawRect(0, 0, radius * 2 - BORDER_WIDTH, radius * 2 - BORDER_WIDTH, borderPaint);
            // The image rectangle is inset by half a border width on each side, so it starts where
            // the stroked outline's inner edge lies.
            canvas.drawRect(BORDER_WIDTH / 2, BORDER_WIDTH / 2, (radius - BORDER_WIDTH) * 2
                    + BORDER_WIDTH / 2, (radius - BORDER_WIDTH) * 2 + BORDER_WIDTH / 2, imagePaint);
            break;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LOG.E("TAG", "onMeasure");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only circle and square are forced to a square of the smaller side; a rounded rectangle
        // keeps its measured width and height.
        if (type == TYPE_CIRCLE||type==TYPE_SQUARE) {
            size = Math.min(getMeasuredWidth(), getMeasuredHeight());
            radius = size / 2 - borderShadowWidth / 2;
            setMeasuredDimension(size, size);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // State that is not a Bundle did not come from onSaveInstanceState here, so it goes to the
        // superclass unchanged.
        if (!(state instanceof Bundle)) {
            super.onRestoreInstanceState(state);
            return;
        }

        Bundle bundle = (Bundle) state;
        // The superclass state is nested under its own key and has to be unwrapped before type and
        // radius are read.
        super.onRestoreInstanceState(bundle.getParcelable(STATE_INSTANCE_KEY));
        type = bundle.getInt(STATE_TYPE_KEY);
        borderRadius = bundle.getInt(STATE_BORDER_RADIUS_KEY);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(STATE_INSTANCE_KEY, super.onSaveInstanceState());
        bundle.putInt(STATE_TYPE_KEY, type);
        bundle.putInt(STATE_BORDER_RADIUS_KEY, borderRadius);
        return bundle;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        roundRect = new RectF(0, 0, getWidth(), getHeight());
        if (type == TYPE_SQUARE) {
            // Built only for the square type; onDraw does not read it.
            squareRect = new Rect(0, 0, getWidth(), getHeight());
        }
    }

    public void setBorderRadius(int borderRadius) {
        // The argument is taken in dp and stored in pixels; the view redraws only when the pixel
        // value actually changes.
        int pxVal = dipToPx(borderRadius);
        if (this.borderRadius != pxVal) {
            this.borderRadius = pxVal;
            invalidate();
        }
    }

    public void setType(int type) {
        if (this.type != type) {
            this.type = type;
            if (this.type != TYPE_ROUND_RECT && this.type != TYPE_CIRCLE
                    && this.type != TYPE_SQUARE) {
                this.type = TYPE_CIRCLE;
            }
            // A layout is requested rather than just a redraw, because switching to or from a
            // round rectangle changes the measured size.
            requestLayout();
        }
    }

}
