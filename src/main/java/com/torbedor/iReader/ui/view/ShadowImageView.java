/*
 * An ImageView that reserves padding on all four sides and paints shadow bitmaps into it after the
 * image. The bottom band is twice the 3 dp side band, and FIT_XY stretches the image to fill the
 * remaining area. When the drawable is a DrawableCover, detaching from the window calls its
 * detachFromWindow first.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

/**
 * 画阴影的ImageView.
 * 
 */
public class ShadowImageView extends ImageView {

	/** 四周阴影图Bitmap. */
	public Bitmap leftShadow, rightShadow, topShadow, bottomShadow;

	/** 阴影宽度(high). */
	public int shadowWidth, bottomPadding;

	/** 阴影的位置. */
	public Rect shadowRect;

	public ShadowImageView(Context context) {
		super(context);
		loadShadows(context);
	}

	public ShadowImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadShadows(context);
	}

	public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadShadows(context);
	}

	private void loadShadows(Context context) {
		leftShadow = VolleyLoader.getInstance().get(context,  R.drawable.bookshelf_shader_left);
		rightShadow = VolleyLoader.getInstance().get(context,  R.drawable.bookshelf_shader_right);
		topShadow = VolleyLoader.getInstance().get(context,  R.drawable.bookshelf_shader_top);
		bottomShadow = VolleyLoader.getInstance().get(context,  R.drawable.bookshelf_shader_bottom);

		shadowWidth = Util.dipToPixel(APP.getAppContext(), 3);
		bottomPadding = Util.dipToPixel(APP.getAppContext(), 6);
		// The padding creates the bands that drawShadows fills, so the image never sits under
		// them.
		setPadding(shadowWidth, shadowWidth, shadowWidth, bottomPadding);
		setScaleType(ScaleType.FIT_XY);
		shadowRect = new Rect();
	}

	@Override
	public void onDetachedFromWindow() { // 退出
		try {
			Drawable newDrawable = getDrawable();
			// Other drawable types are left alone; any exception here is logged so the superclass
			// detach still runs.
			if (newDrawable instanceof DrawableCover) {
				DrawableCover mDrawableCover = (DrawableCover) newDrawable;
				if (mDrawableCover != null) {
					mDrawableCover.detachFromWindow();
				}
			}
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Shadows are drawn after the image so they sit on top of its edges.
		drawShadows(canvas);
	}

	public void drawShadows(Canvas canvas) {
		// The side strips span only between the top band and the bottom band, e.g. at 3 px and 6
		// px on a 150 px high view the left strip covers y 3 to 144. The top and bottom strips
		// span the full width.
		shadowRect.set(0, shadowWidth, shadowWidth,
						getHeight() - bottomPadding);
		canvas.drawBitmap(leftShadow, null, shadowRect, null);
		shadowRect.set(0, 0, getWidth(), shadowWidth);
		canvas.drawBitmap(topShadow, null, shadowRect, null);
		shadowRect.set(getWidth() - shadowWidth, shadowWidth,
						getWidth(), getHeight() - bottomPadding);
		canvas.drawBitmap(rightShadow, null, shadowRect, null);
		shadowRect.set(0, getHeight() - bottomPadding,
						getWidth(), getHeight());
		canvas.drawBitmap(bottomShadow, null, shadowRect, null);
	}

}
