/*
 * A GridView without a vertical scrollbar that, after one full measure, answers later measure
 * passes where both width and height are EXACTLY with the given size instead of re-running
 * GridView's measuring. mMeasured records that a full pass has happened, and setNumColumns clears
 * it so a column change forces a real measure again.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

public class CartoonGridView extends GridView {

	/**
	 * Set after every full super.onMeasure and cleared by setNumColumns.
	 */
	public boolean mMeasured;

	public CartoonGridView(Context context) {
		super(context);
		init();
	}

	public CartoonGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CartoonGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setVerticalScrollBarEnabled(false);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ListAdapter adapter = getAdapter();
		int cnt = adapter == null ? 0 : adapter.getCount();
		// With no adapter or no items, the normal measure always runs.
		if (cnt <= 0) {
			mMeasured = true;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int ww = MeasureSpec.getMode(widthMeasureSpec);
		int hh = MeasureSpec.getMode(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// Skip a full re-measure once measured with exact dimensions
		if (mMeasured && ww == MeasureSpec.EXACTLY && hh == MeasureSpec.EXACTLY) {
			setMeasuredDimension(w, h);
		} else {
			mMeasured = true;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setNumColumns(int numColumns) {
		// Cleared before the super call so the layout it triggers measures fully.
		mMeasured = false;
		super.setNumColumns(numColumns);
	}

}
