package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * A book cover: the picture (over the default cover, when enabled), the book name written on it,
 * and a check mark in a corner while selected.
 */
public class SelectedView extends View {

    public Bitmap srcBitmap;
    public Bitmap defaultBg;
    public boolean drawDefaultBG = true;
    public String name;
    public int nameColor;
    public int nameTopPadding = Util.dipToPixel2(16);
    public boolean selected;
    public int selectedGravity = Gravity.RIGHT | Gravity.BOTTOM;
    public Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Rect dst = new Rect();

    public SelectedView(Context context) {
        super(context);
        init();
    }

    public SelectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setTextSize(Util.dipToPixel2(13));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSrcBitmap(Bitmap bitmap) {
        srcBitmap = bitmap;
        invalidate();
    }

    /**
     * @param color the name's colour, 0 for the default dark grey
     */
    public void setFont(String name, int color) {
        this.name = name;
        nameColor = color;
        invalidate();
    }

    public void setNameTopPadding(int padding) {
        nameTopPadding = padding;
        invalidate();
    }

    public void setSelectedGravity(int gravity) {
        selectedGravity = gravity;
        invalidate();
    }

    public void changeSelectedStatus(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    public void enableDrawDefaultBG() {
        drawDefaultBG = true;
        invalidate();
    }

    public void disableDrawDefaultBG() {
        drawDefaultBG = false;
        invalidate();
    }

    /**
     * The cover as drawn, without the check mark.
     */
    public Bitmap getDrawBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        drawCover(new Canvas(bitmap));
        return bitmap;
    }

    private void drawCover(Canvas canvas) {
        dst.set(0, 0, getWidth(), getHeight());
        if (drawDefaultBG) {
            if (defaultBg == null) {
                defaultBg = BitmapFactory.decodeResource(getResources(), R.drawable.cover_default_new);
            }
            if (defaultBg != null) {
                canvas.drawBitmap(defaultBg, null, dst, bitmapPaint);
            }
        }
        if (srcBitmap != null && !srcBitmap.isRecycled()) {
            canvas.drawBitmap(srcBitmap, null, dst, bitmapPaint);
        }
        if (!TextUtils.isEmpty(name)) {
            textPaint.setColor(nameColor != 0 ? nameColor : Color.parseColor("#ff333333"));
            String text = TextUtils.ellipsize(name, new android.text.TextPaint(textPaint), getWidth() * 0.8f, TextUtils.TruncateAt.END).toString();
            canvas.drawText(text, getWidth() / 2f, nameTopPadding - textPaint.ascent(), textPaint);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawCover(canvas);
        if (!selected) {
            return;
        }
        float r = Util.dipToPixel2(10);
        float margin = Util.dipToPixel2(6);
        float cx = (selectedGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT ? margin + r : getWidth() - margin - r;
        float cy = (selectedGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? margin + r : getHeight() - margin - r;
        markPaint.setStyle(Paint.Style.FILL);
        markPaint.setColor(Color.parseColor("#ffe8554d"));
        canvas.drawCircle(cx, cy, r, markPaint);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(Util.dipToPixel2(2));
        markPaint.setColor(Color.WHITE);
        Path check = new Path();
        check.moveTo(cx - r * 0.45f, cy);
        check.lineTo(cx - r * 0.1f, cy + r * 0.35f);
        check.lineTo(cx + r * 0.45f, cy - r * 0.3f);
        canvas.drawPath(check, markPaint);
    }
}
