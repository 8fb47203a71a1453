/*
 * Draws a battery icon whose fill width follows a 0–100 charge level. setValue stores the level
 * and repaints only when it changes. onDraw switches one shared Paint between stroke and fill to
 * draw the outline, the cap and the fill.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.cata.bkyd.R;

public class BatteryView extends View {

	public Paint paint;
	public int level = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int PADDING = 3;

	public BatteryView(Context context) {
		super(context);
		initPaint(context);
	}

	public BatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	private void initPaint(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(context.getResources().getColor(R.color.color_dark_text_tertiary));
	}

	@Override
	public void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);

		// Battery body outline, then the terminal cap, then the charge fill
		int top = 0;
		int left = 0;
		int bottom = h;
		// The body takes 95% of the width, and the remaining strip holds the cap, centred from h/4
		// to 3h/4; with w=40 the body ends at 38.
		int right = (int) (w * 0.95f);
		// A half-pixel inset keeps the 1px stroke inside the view bounds.
		float inset = 0.5f;
		canvas.drawRect(left + inset, top + inset, right - inset, bottom - inset, paint);

		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(right, h / 4, w, h / 2 + h / 4, paint);
		// Maps level onto the body's inner width: with right=38 and level 50, (38-6)*0.5+3 = 19,
		// while level 0 gives 3, an empty fill.
		right = (int) ((right - 2 * PADDING) * (level / 100.f)) + PADDING;
		canvas.drawRect(PADDING, PADDING, right, h - PADDING, paint);
	}

	public void setValue(int level) {
		if (this.level != level) {
			this.level = level;
			invalidate();
		}
	}

}
