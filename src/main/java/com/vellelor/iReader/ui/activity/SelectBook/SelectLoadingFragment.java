/*
 * Shows a full-screen bouncing-book loading view on a near-white background; hideLoading stops it.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.ui.animation.LoadingLayout;

public class SelectLoadingFragment extends Fragment {

    /**
     * Null until onCreateView runs, so hideLoading called before then does nothing. Once created,
     * it is the fragment's whole view.
     */
    public LoadingLayout loadingLayout;


    public void hideLoading() {
        if (loadingLayout != null) {
            loadingLayout.stopLoading();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadingLayout = new LoadingLayout(getContext());
        loadingLayout.setBackgroundColor(getResources().getColor(R.color.color_fffcfcfc));
        loadingLayout.playBookBounce();
        return loadingLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
