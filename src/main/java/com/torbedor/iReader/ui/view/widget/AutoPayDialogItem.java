package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.tools.Util;

/**
 * A row of the top-up amount dialog: a round selection mark and the amount.
 */
public class AutoPayDialogItem extends LinearLayout {

    public SelectView selectView;
    public TextView priceText;

    public AutoPayDialogItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = Util.dipToPixel2(context, 24);
        setPadding(padding, Util.dipToPixel2(context, 12), padding, Util.dipToPixel2(context, 12));
        selectView = new SelectView(context);
        int size = Util.dipToPixel2(context, 18);
        addView(selectView, new LayoutParams(size, size));
        priceText = new TextView(context);
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        priceText.setTextColor(getResources().getColor(R.color.color_222222));
        priceText.setPadding(Util.dipToPixel2(context, 12), 0, 0, 0);
        addView(priceText);
    }

    /**
     * A round mark, filled while selected.
     */
    public static class SelectView extends View {
        public boolean selected;
        public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public SelectView(Context context) {
            super(context);
        }

        public void setSelectStatus(boolean selected) {
            this.selected = selected;
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            float r = Math.min(getWidth(), getHeight()) / 2f;
            float stroke = r / 6;
            paint.setColor(getResources().getColor(selected ? R.color.color_FFE6554D : R.color.color_222222));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - stroke, paint);
            if (selected) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r / 2, paint);
            }
        }
    }
}
