/*
 * Provides a HandlerThread base that registers itself with AppContext when it is constructed and
 * logs any throwable from run or start instead of letting it escape. After starting, it builds a
 * Handler on its own looper and posts onThreadReady as the first task, so subclass setup runs on
 * the new thread rather than on the caller's thread. Looper messages are passed to
 * handleLooperMessage, and stopThread ends the looper.
 */
package app.norrevo;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import zalverel.util.Log2;

abstract public class BaseSocketThread extends HandlerThread {
    public static final String TAG = BaseSocketThread.class.getSimpleName();
    public Handler handler = null;

    public BaseSocketThread(String string) {
        super(string);
        AppContext.getInstance().registerThread(this);
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public final void run() {
        try {
            super.run();
        } catch (Throwable throwable) {
            Log2.e(throwable);
        }
    }

    @Override
    synchronized public final void start() {
        try {
            super.start();
        } catch (Throwable throwable) {
            Log2.e(throwable);
        }
        // The handler must be built after super.start, because HandlerThread.getLooper waits until
        // the started thread has prepared its looper.
        ensureHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                onThreadReady();
            }
        });
    }

    abstract public void onThreadReady();

    public void handleLooperMessage(Message message) {
    }

    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Messages are forwarded to handleLooperMessage, which does nothing here, so
                    // only subclasses that override it react to what codes.
                    super.handleMessage(msg);
                    handleLooperMessage(msg);
                }
            };
        }
    }

    synchronized public void stopThread() {
        quitLooper();
    }

    private void quitLooper() {
        // quitSafely exists only from API 18. It lets messages that are already due still run
        // before the looper stops, whereas quit on older versions drops every pending message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                quitSafely();
            } catch (Throwable e) {
                Log2.e("quitSafely：", e);
            }
        } else {
            quit();
        }
    }

}
