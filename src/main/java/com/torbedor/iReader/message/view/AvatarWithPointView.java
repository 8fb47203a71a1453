package com.torbedor.iReader.message.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.torbedor.iReader.tools.Util;

/**
 * Round avatar with an optional border and a red dot at the top right for unread news.
 */
public class AvatarWithPointView extends ImageView {

    public Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public int borderWidth;
    public boolean pointVisible;
    private final Matrix shaderMatrix = new Matrix();

    public AvatarWithPointView(Context context) {
        super(context);
        init();
    }

    public AvatarWithPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setColor(Color.parseColor("#FF4C4C"));
    }

    /**
     * A border of width 0 draws none.
     */
    public void setBorder(int color, int width) {
        borderPaint.setColor(color);
        borderWidth = width;
        borderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setPointVisible(boolean visible) {
        pointVisible = visible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        Drawable drawable = getDrawable();
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale = Math.max(radius * 2 / bitmap.getWidth(), radius * 2 / bitmap.getHeight());
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2, cy - bitmap.getHeight() * scale / 2);
            shader.setLocalMatrix(shaderMatrix);
            imagePaint.setShader(shader);
            canvas.drawCircle(cx, cy, radius, imagePaint);
        } else if (drawable != null) {
            super.onDraw(canvas);
        }
        if (borderWidth > 0) {
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
        if (pointVisible) {
            float pointRadius = Util.dipToPixel(getContext(), 4);
            canvas.drawCircle(cx + radius * 0.7f, cy - radius * 0.7f, pointRadius, pointPaint);
        }
    }
}
