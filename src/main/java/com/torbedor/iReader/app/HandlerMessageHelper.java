package com.torbedor.iReader.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Gives a page (fragment) its own main-thread handler. Its messages go to the page's callback;
 * while the page is resumed its handler is the current one in APP, so that APP.sendMessage reaches
 * it, and on pause the activity's handler takes over again.
 *
 * @param <V> the page's view
 */
public class HandlerMessageHelper<V> {

    public WeakReference<Activity> mActivity;
    public Handler.Callback mCallback;
    public V mView;
    public Handler mHandler;
    public boolean mIsPause = true;

    public HandlerMessageHelper(Activity activity, Handler.Callback callback, V view) {
        mActivity = new WeakReference<>(activity);
        mCallback = callback;
        mView = view;
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mCallback != null) {
                    mCallback.handleMessage(msg);
                }
            }
        };
    }

    public Handler getHandler() {
        return mHandler;
    }

    public Activity getActivity() {
        return mActivity.get();
    }

    public V getView() {
        return mView;
    }

    public void onResume() {
        mIsPause = false;
        APP.setCurrHandler(mHandler);
    }

    public void onPause() {
        mIsPause = true;
        if (APP.mCurrHandler == mHandler) {
            APP.setCurrHandler(null);
        }
    }

    public void onStop() {
        mIsPause = true;
    }

    public void onDestroy() {
        if (APP.mCurrHandler == mHandler) {
            APP.setCurrHandler(null);
        }
        mHandler.removeCallbacksAndMessages(null);
        mCallback = null;
        mView = null;
    }
}
