package com.torbedor.iReader.ui.fragment.base;

import android.content.Context;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Frame for a fragment page. It saves and restores only its own state, never its children's, so
 * that pages stacked in one activity, which may reuse view ids, do not restore into each other.
 */
public class WrapNoSaveStateFrameLayout extends FrameLayout {

    public WrapNoSaveStateFrameLayout(Context context) {
        super(context);
    }

    /**
     * Puts the view in a new frame that takes over the view's layout params; the view then fills
     * the frame.
     */
    public static ViewGroup wrap(View child) {
        WrapNoSaveStateFrameLayout wrapper = new WrapNoSaveStateFrameLayout(child.getContext());
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params != null) {
            wrapper.setLayoutParams(params);
        }
        child.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wrapper.addView(child);
        return wrapper;
    }

    @Override
    public void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        dispatchFreezeSelfOnly(container);
    }

    @Override
    public void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        dispatchThawSelfOnly(container);
    }
}
