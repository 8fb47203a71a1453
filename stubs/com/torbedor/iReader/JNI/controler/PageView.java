/*
 * Stand-in for the native reading core's page view (its library cannot be had here): the view
 * one page is drawn in. It draws the core's current page; the reader may put ad views into it and
 * draw a video frame over it.
 */
package com.torbedor.iReader.JNI.controler;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.torbedor.iReader.JNI.core;

public class PageView extends FrameLayout {

    /** Draws a video ad's frame over a page. */
    public interface AdPageVideoBitmapCallback {
        boolean drawVideoBitmap(Canvas canvas, int pageIndex);

        boolean isNeedDrawVideoBitmap(int pageIndex);
    }

    public core mCore;
    public AdPageVideoBitmapCallback mAdPageVideoBitmapCallback;

    public PageView(Context context, core core) {
        super(context);
        mCore = core;
        setWillNotDraw(false);
    }

    public void setAdPageVideoBitmapCallback(AdPageVideoBitmapCallback callback) {
        mAdPageVideoBitmapCallback = callback;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCore.drawPage(canvas);
        int page = mCore.getPageIndexCur();
        if (mAdPageVideoBitmapCallback != null && mAdPageVideoBitmapCallback.isNeedDrawVideoBitmap(page)) {
            mAdPageVideoBitmapCallback.drawVideoBitmap(canvas, page);
        }
    }
}
