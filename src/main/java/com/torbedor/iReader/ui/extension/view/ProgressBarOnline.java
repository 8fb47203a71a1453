/*
 * Shows a progress bar built from an inflated image that is scrolled to expose the progress share,
 * plus a highlight image that sweeps leftward over the filled part. scrollRunnable reposts itself
 * on the shared application handler. setVisibility starts or stops it, and dispatchDraw and detach
 * remove it when the highlight is hidden.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class ProgressBarOnline extends RelativeLayout {

	public ImageView progressImage;
	public ImageView highlightImage;
	public LayoutInflater inflater;
	public DisplayMetrics displayMetrics = null;

	public int progress = 0;

	public Handler handler;

	/**
	 * Static and shared by all instances: the pause after a sweep, the delay between steps, the
	 * step at full width, and the minimum step in pixels.
	 */
	public static int resetDelay = 1000;
	public static int moveDelay = 10;
	public static int stepSize = 20;
	public static int minStep = 15;

	public Runnable scrollRunnable = new Runnable() {

		@Override
		public void run() {
			int delay = moveDelay;
			// The step shrinks as scrollX goes negative. On a 1080-pixel display it is 20 at
			// scrollX 0; at -540 it is 10, which is raised to minStep 15.
			int size = stepSize * (displayMetrics.widthPixels + highlightImage.getScrollX()) / displayMetrics.widthPixels;

			if (minStep > size) {
				size = minStep;
			}

			// The sweep stops 5 percent short of the progress edge; with progress 50 on 1080
			// pixels that limit is scrollX -486. Past it, the highlight jumps back and waits
			// resetDelay.
			if (highlightImage.getScrollX() - size > -displayMetrics.widthPixels * (progress - 5) / 100) {
				highlightImage.scrollBy(-size, 0);
			} else {
				highlightImage.scrollTo(highlightImage.getMeasuredWidth(), 0);
				delay = resetDelay;
			}

			ProgressBarOnline.this.postInvalidate();

			// Always reposts itself; only removeCallbacks ends the loop.
			handler.postDelayed(scrollRunnable, delay);
		}
	};

	public ProgressBarOnline(Context context) {
		super(context);
		init();
	}

	public ProgressBarOnline(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressBarOnline(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		displayMetrics = APP.getAppContext().getResources().getDisplayMetrics();
		handler = IreaderApplication.getInstance().getHandler();

		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.online_progress_layout, this);
		progressImage = (ImageView) findViewById(R.id.online_progress_img);
		highlightImage = (ImageView) findViewById(R.id.online_progress_highlight);

	}

	@Override
	public void setVisibility(int visibility) {
		if (visibility == VISIBLE) {
			highlightImage.scrollTo(highlightImage.getMeasuredWidth(), 0);
			// Removing before posting keeps a single pending sweep even when shown repeatedly.
			handler.removeCallbacks(scrollRunnable);
			handler.postDelayed(scrollRunnable, 200);
		} else {
			handler.removeCallbacks(scrollRunnable);
		}
		super.setVisibility(visibility);
	}

	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Every layout resets the highlight to its starting offset.
		highlightImage.scrollTo(highlightImage.getMeasuredWidth(), 0);
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		if (!highlightImage.isShown()) {
			handler.removeCallbacks(scrollRunnable);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(scrollRunnable);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// Shifts the image by the unfilled share of the display width; progress 30 on 1080 pixels
		// gives scrollX 756. Values outside 0 to 100 are not clamped.
		progressImage.scrollTo(displayMetrics.widthPixels * (100 - progress) / 100, 0);
		postInvalidate();
	}
}
