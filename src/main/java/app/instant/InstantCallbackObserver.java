/*
 * Observes one content URI and answers the first change reported for it. On that change it reads a
 * response with InstantUriHelper.getResponse, passes it with the stored params to the callback,
 * and then unregisters itself. Every instance delivers onChange on one shared background
 * HandlerThread, which is created lazily under a static lock. The one-argument onChange forwards
 * to the two-argument form using the stored uri, or just unregisters when no uri is stored.
 */
package app.instant;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.nearme.instant.router.callback.Callback;

import zalverel.router.InstantUriHelper;

import java.util.Map;

public final class InstantCallbackObserver extends ContentObserver {

    public Context         context;
    public Map<String, Object> params;
    public Callback            callback;
    public Uri                 uri;

    /**
     * Static, so one thread and handler serve every observer instance.
     */
    public static HandlerThread callbackThread;
    public static Handler            callbackHandler;
    public static final Object             lock = new Object();


    public InstantCallbackObserver(Context context, Map<String, Object> params, Callback callback, Uri uri) {
        // The handler must reach the superclass constructor before any field is assigned, so the
        // shared handler is obtained here; change notifications then run on its thread.
        super(obtainCallbackHandler());
        this.context = context;
        this.params = params;
        this.callback = callback;
        this.uri = uri;
    }

    // Shared background handler; the thread is recreated if it has died
    public static Handler obtainCallbackHandler() {
        // The lock makes the check-and-create atomic, so two observers built at once cannot each
        // start a thread.
        synchronized (lock) {
            if (callbackThread == null || !callbackThread.isAlive()) {
                callbackThread = new HandlerThread("instant_callback");
                callbackThread.start();
                // getLooper waits until the new thread has prepared its looper and returns null
                // only if the thread is not alive.
                Looper looper = callbackThread.getLooper();
                if (looper != null) {
                    callbackHandler = new Handler(looper);
                } else {
                    // A bare Handler binds to the calling thread's looper instead of the
                    // background one.
                    callbackHandler = new Handler();
                }
            }
            return callbackHandler;
        }
    }

    @Override
    public final void onChange(boolean selfChange) {
        if (uri != null) {
            // Callers that report no URI are treated as a change to the URI this observer watches.
            onChange(selfChange, uri);
        } else {
            // With no URI there is nothing to match against, so the observer removes itself.
            if (context != null) {
                context.getContentResolver().unregisterContentObserver(this);
            }

        }
    }

    @Override
    public final void onChange(boolean selfChange, Uri reportUri) {
        // Changes to any other URI are ignored, and the observer stays registered.
        if (uri != null && uri.equals(reportUri)) {
            if (context != null) {
                if (callback != null) {
                    callback.onResponse(params, InstantUriHelper.getResponse(context, reportUri));
                }
                // Unregistering happens even when callback is null, but only when a context is
                // present.
                context.getContentResolver().unregisterContentObserver(this);
            }
        }
    }
}
