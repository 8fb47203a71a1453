package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

/**
 * A swatch of the reading settings, ringed when selected. Type 1 is a round colour (font
 * colour); types 2 and 3 a rounded square of a colour or a picture (backgrounds, themes); type 4
 * the view's icon on a rounded square of the colour (reading styles).
 */
public class ImageStyleView extends ImageView {

    public static final int TYPE_FONT_COLOR = 1;
    public static final int TYPE_BACKGROUND = 2;
    public static final int TYPE_THEME = 3;
    public static final int TYPE_STYLE = 4;

    public int type = TYPE_BACKGROUND;
    public int color;
    public boolean selected;
    public Bitmap bitmap;
    public boolean roundBitmap;
    public float radius = Util.dipToPixel2(4);
    public float ringWidth = Util.dipToPixel2(2);
    public Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF rect = new RectF();

    public ImageStyleView(Context context) {
        super(context);
        init();
    }

    public ImageStyleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setColor(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }

    public void setType(int type) {
        this.type = type;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        fillPaint.setColor(color);
        invalidate();
    }

    public void setIsSelect(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    /**
     * @param round whether the picture's corners are rounded like the swatch
     */
    public void setBitmap(Bitmap bitmap, boolean round) {
        this.bitmap = bitmap;
        this.roundBitmap = round;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float inset = ringWidth * 2;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (type == TYPE_FONT_COLOR) {
            canvas.drawCircle(rect.centerX(), rect.centerY(), Math.min(rect.width(), rect.height()) / 2, fillPaint);
            if (selected) {
                canvas.drawCircle(rect.centerX(), rect.centerY(), Math.min(getWidth(), getHeight()) / 2f - ringWidth / 2, ringPaint);
            }
            return;
        }
        if (bitmap != null && !bitmap.isRecycled() && type != TYPE_STYLE) {
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(matrix);
            bitmapPaint.setShader(shader);
            float r = roundBitmap ? radius : 0;
            canvas.drawRoundRect(rect, r, r, bitmapPaint);
        } else {
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
        }
        if (type == TYPE_STYLE) {
            super.onDraw(canvas);
        }
        if (selected) {
            rect.inset(-ringWidth, -ringWidth);
            canvas.drawRoundRect(rect, radius + ringWidth, radius + ringWidth, ringPaint);
        }
    }
}
