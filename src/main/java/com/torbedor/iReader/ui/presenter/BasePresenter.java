package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;

import com.torbedor.iReader.ui.view.BaseView;

/**
 * Presenter of an MVP pair. It holds its view until destroyUI drops it; subclasses check
 * isViewAttached before touching the view from callbacks that may come late.
 */
public class BasePresenter<V extends BaseView> {

    public V mView;

    public BasePresenter(V view) {
        mView = view;
    }

    public V getView() {
        return mView;
    }

    public boolean isViewAttached() {
        return mView != null;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onDestroy() {
    }

    /**
     * Drops the view, so later callbacks find it detached.
     */
    public void destroyUI() {
        mView = null;
    }
}
