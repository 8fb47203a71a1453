/*
 * Abstract image view, also runnable, that subclasses extend by mapping and validating paths. It
 * holds a public zoom listener set through setListener_Zoom, and two byte constants name an idle
 * and a zoomed state.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;

import app.magazine.ActionCallback;

public abstract class AbsZoomView extends ImageView implements Runnable
{
	public ActionCallback zoomListener;

	public static final byte STATE_IDLE		= 0;
	public static final byte STATE_ZOOMED	= 2;

	public abstract String mapPath(String path);

	public abstract boolean isPathValid(String path);

	public AbsZoomView(Context context)
	{
		super(context);
	}

	public void setListener_Zoom(ActionCallback listener)
	{
		this.zoomListener = listener;
	}

	public static AbsZoomView create(Context context, Point point)
	{
		return null;
	}
}
