/*
 * Draws numStars star bitmaps in a row, the first rating of them full and the rest empty, each
 * starSize wide and spaced by stepSize. A rating greater than numStars simply shows every star
 * full, and the setters ignore negative ratings and counts or steps of zero or below.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

/**
 * 星级评分控件
 */
public class RatingBar extends View {

	public Bitmap fullStarBitmap, emptyStarBitmap;
	public Rect   starRect;
	public float  stepSize;
	public int    starSize;
	/**
	 * rating is an int, so setRating(3.7F) stores 3 and fills three stars.
	 */
	public int    numStars = 5, rating;
	
	public RatingBar(Context context) {
		this(context, null);
	}

	public RatingBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RatingBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}

	private void initResources(Context context) {
		fullStarBitmap = VolleyLoader.getInstance().get(context, R.drawable.rating_2);
		emptyStarBitmap = VolleyLoader.getInstance().get(context, R.drawable.rating_2_gray);
		starRect = new Rect();
		
		starSize = Util.dipToPixel(context, 12);
	}

	public void setNumStars(int numStars) {
		if (numStars <= 0) {
			return;
		}
		this.numStars = numStars;

		requestLayout();
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		if (rating < 0) {
			return;
		}
		this.rating = (int) rating;
		invalidate();
	}
	
	public void setStepSize(float stepSize) {
		if (stepSize <= 0) {
			return;
		}
		this.stepSize = stepSize;
		requestLayout();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawStars(canvas);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Width is bitmap width times count plus one gap between each pair, e.g. 5 stars of 36 px
		// with stepSize 4 give 180 + 16 = 196 px. The height is fixed at 14 dp.
		int width = (int) (fullStarBitmap.getWidth() * numStars + (stepSize * (numStars - 1)));
		setMeasuredDimension(width, Util.dipToPixel(getContext(), 14));//根据自己需求修改高
	}

	private void drawStars(Canvas canvas) {
		for (int i = 0; i < numStars; i++) {
			// Each star starts at left padding plus i times (starSize + stepSize) and fills the
			// height between top and bottom padding.
			int left = (int) (getPaddingLeft() + i * (starSize + stepSize));
			starRect.set(left, getPaddingTop(), left + starSize, getHeight() - getPaddingBottom());
			if (i < rating) {
				canvas.drawBitmap(fullStarBitmap, null, starRect, null);
			} else {
				canvas.drawBitmap(emptyStarBitmap, null, starRect, null);
			}
		}
	}
}
