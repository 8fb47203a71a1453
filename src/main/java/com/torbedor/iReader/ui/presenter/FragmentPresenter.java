package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.torbedor.iReader.ui.view.BaseView;

/**
 * Presenter of a BaseFragment (or of a settings page, a PreferenceFragment). The fragment forwards
 * each of its lifecycle callbacks here, after running its own, and offers each handler message
 * here first.
 */
public class FragmentPresenter<V extends BaseView> extends BasePresenter<V> {

    public FragmentPresenter(V view) {
        super(view);
    }

    /**
     * Attached while the view is held and the fragment still has its activity.
     */
    @Override
    public boolean isViewAttached() {
        if (mView instanceof android.app.Fragment) {
            return ((android.app.Fragment) mView).getActivity() != null;
        }
        return mView instanceof android.support.v4.app.Fragment && ((android.support.v4.app.Fragment) mView).getActivity() != null;
    }

    public void onAttach(Activity activity) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroyView() {
    }

    public void onDetach() {
    }

    /**
     * @return true when the message was handled here and goes no further
     */
    public boolean handleMessage(Message msg) {
        return false;
    }
}
