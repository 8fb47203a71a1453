/*
 * Draws a rounded-rectangle outline around the text, 1dp wide with 5dp corners, under the normal
 * text rendering. The paint is made a stroke in the constructor. updatePaint resets the bounds to
 * the view size and picks a solid color or a diagonal linear gradient from useSolid and
 * highlighted. It runs on layout, on size change and from setTwsStyle, so the gradient is rebuilt
 * to the current width and height. onDraw draws the border first and then lets TextView draw the
 * text on top.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * TWS 听书文字
 */
@SuppressLint("AppCompatCustomView")
public class TwsVoiceTextView extends TextView {

    /**
     * 外圆角 的弧度
     */
    public float cornerRadius;
    /**
     * 线的宽度
     */
    public float strokeWidth;
    /**
     * 是否高亮
     */
    public boolean highlighted;

    /**
     * 是否单色
     */
    public boolean useSolid;

    /**
     * One stroke Paint reused on every draw; updatePaint replaces its color or shader.
     */
    public Paint paint;
    /**
     * View-sized rectangle in local coordinates, reset by updatePaint; drawRoundBorder insets it
     * only for the duration of one draw call.
     */
    public RectF bounds;
    /**
     * Rebuilt on each updatePaint in gradient mode; in solid mode it is left as is but detached
     * from the paint.
     */
    public LinearGradient gradient;

    public TwsVoiceTextView(Context context) {
        this(context, null);
    }

    public TwsVoiceTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwsVoiceTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Must run before the first layout, because layout and onSizeChanged call updatePaint,
        // which uses paint and bounds.
        initPaint();
    }

    private void initPaint() {

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Pixel stroke width is kept in a field because drawRoundBorder also uses it for the
        // inset.
        strokeWidth = Util.dipToPixel(getContext(), 1);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getResources().getColor(R.color.menu_read_tws_normal_text_color));
        cornerRadius = Util.dipToPixel(getContext(), 5);

        bounds = new RectF();
    }

    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(l, t, r, b);

        // Keeps bounds and the gradient in step with the size the view has just been laid out at.
        updatePaint();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

    }

    @Override
    public void onDraw(Canvas canvas) {

        // Border first so the text drawn by TextView paints over the stroke.
        drawRoundBorder(canvas);
        super.onDraw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        updatePaint();
    }

    /**
     * Selects one of four looks: solid highlighted, solid normal, gradient highlighted or gradient
     * normal. invalidate is needed because updatePaint only changes the paint.
     */
    public void setTwsStyle(boolean useSolid, boolean highlighted) {

        this.useSolid = useSolid;
        this.highlighted = highlighted;

        updatePaint();
        invalidate();

    }

    /**
     * 画圆角矩形
     */
    private void drawRoundBorder(Canvas canvas) {

        // A stroke is centered on its path, so insetting by half its width keeps the whole line
        // inside the view: with width 100 and a 3px stroke the rect spans 1.5 to 98.5 and the
        // stroke covers 0 to 100.
        bounds.left = bounds.left + strokeWidth / 2f;
        bounds.right = bounds.right - strokeWidth / 2f;
        bounds.top = bounds.top + strokeWidth / 2f;
        bounds.bottom = bounds.bottom - strokeWidth / 2f;

        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);

        // Undo the inset so repeated draws do not keep shrinking the rectangle.
        bounds.left = bounds.left - strokeWidth / 2f;
        bounds.right = bounds.right + strokeWidth / 2f;
        bounds.top = bounds.top - strokeWidth / 2f;
        bounds.bottom = bounds.bottom + strokeWidth / 2f;
    }

    private void updatePaint() {

        // getWidth and getHeight are 0 before the first layout, so both bounds and the gradient
        // are empty until then.
        bounds.set(0, 0, getWidth(), getHeight());
        // Clear the shader first; a shader left from gradient mode would otherwise cover the solid
        // color set below.
        paint.setShader(null);

        if (useSolid) {
            if (highlighted) {
                paint.setColor(getResources().getColor(R.color.color_FFE8554D));
            } else {
                paint.setColor(getResources().getColor(R.color.menu_read_tws_normal_text_color));
            }
        } else {
            if (highlighted) {
                // Gradient runs diagonally from the top-left corner to the bottom-right corner at
                // the current size, with CLAMP repeating the end colors outside that span.
                gradient = new LinearGradient(0, 0, getWidth(), getHeight(), getResources().getColor(R.color.color_FFE8554D), getResources().getColor(R.color.color_FFFFB649), Shader.TileMode.CLAMP);
            } else {
                gradient = new LinearGradient(0, 0, getWidth(), getHeight(), getResources().getColor(R.color.color_72FEFEFE), getResources().getColor(R.color.color_D9CCA872), Shader.TileMode.CLAMP);
            }
            paint.setShader(gradient);
        }
    }

}
