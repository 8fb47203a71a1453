/*
 * Shows a plugin loading screen with a ball animation, optional progress text and a tappable error
 * view that retries the load. The presenter is created in the constructor, so it exists before any
 * view does. onCreateView must run before showErrorWithRetry, which uses the views without null
 * checks, while setProgressText tolerates being called earlier.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.maintab.recommend.PluginLoadPresenter;

public class LoadPluginFragment extends BaseFragment<PluginLoadPresenter> {
    public BallProgressBar loadingBar;
    public TextView progressView;

    public View errorView;

    public LoadPluginFragment() {
        setPresenter(new PluginLoadPresenter(this));
    }

    /**
     * Stores the url under the "url" key and hands the Bundle to newInstance.
     */
    public static LoadPluginFragment newInstanceFromUrl(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        return newInstance(args);
    }

    /**
     * Copies the caller's entries into a fresh Bundle, so later changes to the caller's Bundle do
     * not alter the fragment's arguments.
     */
    public static LoadPluginFragment newInstance(Bundle args) {
        LoadPluginFragment fragment = new LoadPluginFragment();
        Bundle targetArgs = new Bundle();
        targetArgs.putAll(args);
        fragment.setArguments(targetArgs);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pluginfragment_layout, null);
        loadingBar = (BallProgressBar) root.findViewById(R.id.loading_progressBar);
        // Starting the animation here makes loading the default state as soon as the view exists.
        loadingBar.startBallAnimation();

        progressView = (TextView) root.findViewById(R.id.progress);
        errorView = root.findViewById(R.id.error);
        return root;
    }

    /**
     * Swaps loading for the error view; the click listener, replaced on each call, restores the
     * loading state and asks the presenter to retry the same url.
     */
    public void showErrorWithRetry(final String url) {
        loadingBar.setVisibility(View.GONE);
        loadingBar.stopBallAnimation();

        errorView.setVisibility(View.VISIBLE);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.VISIBLE);
                loadingBar.startBallAnimation();

                mPresenter.onPluginActionReceived(url);
            }
        });
    }

    public void setProgressText(String s) {
        // The view is null until onCreateView runs, and calls made before then are ignored.
        if (progressView != null) {
            if (progressView.getVisibility() != View.VISIBLE) {
                progressView.setVisibility(View.VISIBLE);
            }
            progressView.setText(s);
        }
    }
}
