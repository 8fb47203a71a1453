/*
 * Draws a small book-closing icon from rate, expected from 0 to 1. The right half is a fixed
 * rectangle with a spine line at the centre, while a skewed page narrows toward the spine on the
 * left and then widens again on the right. setRate stores the value and redraws. A rate of exactly
 * 1 fills white, and exactly 0.5 adds a taller white spine line.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public  class ReadCloseAnimView extends View {

	public float rate;
	public Paint paint;

	public ReadCloseAnimView(Context context, AttributeSet attrs,
							 int defStyle) {
		super(context, attrs, defStyle);
		initPaint(context);
	}

	public ReadCloseAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(context);
	}

	public ReadCloseAnimView(Context context) {
		super(context, null);
		initPaint(context);
	}

	private void initPaint(Context context) {
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (rate == 1) {
			paint.setColor(0xffffffff);
		} else {
			paint.setColor(0xffb3b3b3);
		}
		// Below 0.5, f runs from 0 toward 1. Rotating 180 degrees about the quarter-width point
		// puts the page on the left, its width shrinks by 7/8 times f of the half-width, and skew
		// grows as (2f) squared.
		if (rate >= 0 && rate < 0.5f) {
			canvas.save();
			float f = (rate + rate);
			canvas.rotate(180, getWidth() / 4, getHeight() / 2);
			canvas.skew(0, (float) Math.pow(2 * f, 2));

			canvas.drawRect(0, getHeight() - getHeight() * 2 / 3, getWidth()
							/ 2 - getWidth() / 2 * 7 / 8 * f,
					getHeight() - getHeight() / 3, paint);

			canvas.restore();

		}

		if (rate > 0.5f && rate <= 1) {
			canvas.save();
			// Above 0.5, f falls from 1 to 0, so the right-side page widens from one eighth back
			// to half width as skew eases. At exactly 0.5 neither branch draws a page.
			float f = 1 - (rate - 0.5f) * 2;
			canvas.translate(getWidth() / 2, 0);
			canvas.skew(0, -(float) Math.pow(2 * f, 2));

			canvas.drawRect(0, getHeight() / 3, getWidth() / 2 - getWidth() / 2
							* 7 / 8 * f, getHeight() * 2 / 3,
					paint);

			canvas.restore();

		}

		canvas.drawRect(getWidth() / 2, getHeight() / 3, getWidth(),
				getHeight() * 2 / 3, paint);

		// The spine colour overwrites the fill, which is why the fill colour is set again at the
		// top of each draw.
		paint.setColor(0xffa3a3a3);
		canvas.drawLine(getWidth() / 2, getHeight() / 3, getWidth() / 2,
				getHeight() * 2 / 3, paint);

		if (rate == 0.5f) {
			paint.setColor(0xffffffff);
			canvas.drawLine(getWidth() / 2, getHeight() / 5, getWidth() / 2,
					getHeight() * 2 / 3, paint);
		}

	}

	public void setRate(float rate) {
		this.rate = rate;
		invalidate();
	}

}
