/*
 * ImageView whose image and background setters first offer the resource or URI to GifHelper. The
 * normal ImageView handling is used only when GifHelper does not take it. Attributes from XML are
 * read through GifHelper and applied with the plain super setters. releaseGif stops and recycles a
 * GifDrawable background, then clears the background.
 */
package com.torbedor.widget.anim;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import zalverel.gif.AnimationCallback;
import zalverel.gif.GifDrawable;
import zalverel.helper.GifHelper;

public class AnimImageView extends ImageView
{
	public AnimationCallback animationListener;
	public final static String TAG = "GifImageView";

	public AnimImageView(Context context)
	{
		super(context);
	}

	public AnimImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Only the constructors that receive an AttributeSet parse attributes.
		parseAttributes(attrs);
	}

	public AnimImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		parseAttributes(attrs);
	}

	private void parseAttributes(AttributeSet attrs)
	{
		GifHelper.Attributes attributes = GifHelper.parse(this, attrs);
		applyAttributes(attributes);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void applyAttributes(GifHelper.Attributes attributes)
	{
		int imgResid = attributes.imageResId;
		int backgroundResId = attributes.backgroundResId;
		// Ids of zero or less are skipped. The super setters are called directly, so the GifHelper
		// check is bypassed for XML attributes.
		if (imgResid > 0)
		{
			super.setImageResource(imgResid);
		}

		if (backgroundResId > 0)
		{
			super.setBackgroundResource(backgroundResId);
		}
	}

	/**
	 * 释放资源，drawable进行资源的回收
	 */
	public void releaseGif()
	{
		// Only a GifDrawable background is stopped and recycled; any other kind of background is
		// simply cleared.
		GifDrawable gifDrawable = getBackground() instanceof GifDrawable ? (GifDrawable) getBackground() : null;
		if (gifDrawable != null)
		{
			gifDrawable.stop();
			gifDrawable.recycle();
		}
		setBackground(null);
	}

	@Override
	public void setBackgroundResource(int resid)
	{
		if (!GifHelper.interceptResource(this, false, resid))
		{
			super.setBackgroundResource(resid);
		}
	}

	/**
	 * gif的回调事件
	 */
	public void setGifAinmationListener(AnimationCallback gifAinmationListener)
	{
		this.animationListener = gifAinmationListener;
	}

	@Override
	public void setImageResource(int resid)
	{
		if (!GifHelper.interceptResource(this, true, resid))
		{
			super.setImageResource(resid);
		}
	}

	@Override
	public void setImageURI(Uri uri)
	{
		if (!GifHelper.interceptUri(this, uri))
		{
			super.setImageURI(uri);
		}
	}
}
