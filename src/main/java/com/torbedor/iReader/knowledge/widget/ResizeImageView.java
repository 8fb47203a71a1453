/*
 * Draws a single bitmap scaled to the full width it is given, with a height derived from the
 * bitmap's aspect ratio. onMeasure fills the source and destination rectangles that onDraw uses,
 * so a new bitmap only appears correctly after the setters trigger a fresh layout pass. Without a
 * usable bitmap, the view falls back to plain View measuring and drawing.
 */
package com.torbedor.iReader.knowledge.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.cache.VolleyLoader;

public class ResizeImageView extends View {

	public Bitmap           bitmap;
	public Rect             bitmapRect;
	public RectF            destRect;
	
	public ResizeImageView(Context context) {
		this(context, null);
	}

	public ResizeImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ResizeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initRects(context);
	}
	
	private void initRects(Context context){
		bitmapRect = new Rect();
		destRect = new RectF();
	}
	
	private boolean hasValidBitmap() {
		return bitmap != null && !bitmap.isRecycled();
	}
	
	/** {@inheritDoc} */
	@Override public void onDraw(Canvas canvas) {
		if(hasValidBitmap()){
			canvas.drawBitmap(bitmap, bitmapRect, destRect, null);
			return;
		}
		
		super.onDraw(canvas);
	}
	
	/** 宽度取测量宽度，高度按图片宽高比计算 */
	@Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(!hasValidBitmap()){
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		bitmapRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height keeps the aspect ratio: a 400x200 bitmap measured at width 1080 gives
		// 200*1080/400 = 540. The spec's mode is not consulted.
		int _height = (int) (1F * bitmapRect.height() * width / bitmapRect.width() );
		
		destRect.set(0, 0, width, _height);
		
		setMeasuredDimension(width, _height);
	}
	
	public void setImageBmp(Bitmap bmp){
		bitmap = bmp;
		
		// Layout and redraw are requested only for a non-null, unrecycled bitmap.
		if(hasValidBitmap()){
			requestLayout();
			invalidate();
		}
	}
	
	public void setImageResId(final int resId){
		// Non-positive ids are ignored and the current bitmap stays.
		if(resId <= 0){
			return;
		}
		
		bitmap = VolleyLoader.getInstance().get(getContext(), resId);
		
		if(hasValidBitmap()){
			requestLayout();
			invalidate();
		}
	}
}
