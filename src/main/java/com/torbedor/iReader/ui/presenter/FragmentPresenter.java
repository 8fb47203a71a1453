package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * Presenter of a BaseFragment. The fragment forwards each of its lifecycle callbacks here, after
 * running its own, and offers each handler message here first.
 */
public class FragmentPresenter<V extends BaseFragment> extends BasePresenter<V> {

    public FragmentPresenter(V view) {
        super(view);
    }

    /**
     * Attached while the view is held and the fragment still has its activity.
     */
    @Override
    public boolean isViewAttached() {
        return mView != null && mView.getActivity() != null;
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
