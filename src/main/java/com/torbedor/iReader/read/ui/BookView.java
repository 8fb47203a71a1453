/*
 * FrameLayout that passes each size change to a registered SurfaceListener as onSurfaceChanged,
 * with a null holder and format 0. The flag set through setCallOnJNIEventBookOpenSuccess decides
 * whether that call runs at once or is posted to the view's message queue.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.LOG;

public class BookView extends FrameLayout {

    public SurfaceListener listener;
    public boolean callOnJNIEventBookOpenSuccess;

    public BookView(Context context) {
        super(context);
    }

    public BookView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setListener(SurfaceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        LOG.E("JTY", "onSizeChanged");
        // Without a listener, a size change is only logged.
        if (listener != null) {
            if (!callOnJNIEventBookOpenSuccess) {
                listener.onSurfaceChanged(null, 0, w, h);
            } else {
                // With the flag set, the callback is deferred through post, so it runs on a later
                // turn of the UI thread's queue rather than inside onSizeChanged; w and h are
                // captured as effectively final values.
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSurfaceChanged(null, 0, w, h);
                    }
                });
            }
        }
    }

    public void setCallOnJNIEventBookOpenSuccess(boolean call) {
        this.callOnJNIEventBookOpenSuccess = call;
    }


    public interface SurfaceListener {
        void onSurfaceCreated();

        void onSurfaceDestroyed();

        void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height);
    }
}
