/*
 * An ImageView that can hold back layout and redraw requests through two public flags.
 * setImageDrawable turns both off while a null drawable or a BitmapDrawable without a bitmap is
 * being set, so clearing the image causes no layout pass or redraw.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FixedSizeImageView extends ImageView {
	public boolean layoutEnabled = true;
	public boolean invalidateEnabled = true;
	
	public FixedSizeImageView(Context context) {
		this(context, null);
	}
	
	public FixedSizeImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public FixedSizeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FixedSizeImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Reports no overlapping content, so Android can apply view alpha without an offscreen layer.
	 */
	@Override
	public boolean hasOverlappingRendering() {
		return false;
	};
	
	public void invalidate() {
		if(invalidateEnabled) {
			super.invalidate();	
		}
	};
	
	public void requestLayout() {
		if(layoutEnabled) {
			super.requestLayout();	
		}
	}
	
	public void setImageDrawable(Drawable drawable) {
	    // an empty drawable skips layout and redraw while it is set
	    boolean noImage = (drawable instanceof BitmapDrawable) && (((BitmapDrawable)drawable).getBitmap() == null);
	    if(drawable == null || noImage) {
	        invalidateEnabled = false;
	        layoutEnabled = false;
	    }
	    super.setImageDrawable(drawable);
	    // Both flags are set back to true after every call, including flags that a caller had
	    // turned off.
	    layoutEnabled = true;
	    invalidateEnabled = true;
	}
}
