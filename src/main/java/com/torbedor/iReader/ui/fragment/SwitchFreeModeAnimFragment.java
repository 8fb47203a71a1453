/*
 * Shows a full-screen transparent overlay running a FreeModeTransitionView animation and closes it
 * on request. show() opens it through PageRouter. While it is alive, it listens on a local
 * broadcast for the free-mode action and sets GlobalFieldRely.isShowingFreeModeAnimation from
 * onResume until onDestroy. A close request sets dismissPending and starts the fade-out at once if
 * the ring is active, otherwise at the next cycle repeat. onTransitionEnd then finishes the page
 * without animation.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.FreeModeTransitionView;

import app.plugin.PageRouter;

public class SwitchFreeModeAnimFragment extends BaseFragment implements FreeModeTransitionView.AnimationStateListener {
    public FreeModeTransitionView transitionView;
    public FrameLayout container;
    public LocalBroadcastManager broadcastManager;
    /**
     * Set by dismiss and cleared once onCycleRepeat starts the fade-out. This lets a request made
     * while the ring is inactive take effect at the next cycle repeat.
     */
    public boolean dismissPending = false;

    public BroadcastReceiver freeModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action is ignored. The int extra defaults to 0, and only the value 5
            // dismisses; any other value does nothing.
            if ((intent.getAction()) != null && intent.getAction().equals("com.torbedor.iReader.free.FreeModeBroadCast")) {
                int freeMode = intent.getIntExtra("intentFreeMode", 0);
                switch (freeMode) {
                    case 5:
                        SwitchFreeModeAnimFragment.this.dismiss();
                        break;
                }
            }
        }
    };

    private void finishTransition() {
        if (transitionView != null) {
            transitionView.fadeOut();
        }
    }

    /**
     * Opens this page through PageRouter with both display flags off, then passes 0 for both
     * transition animations of the current activity.
     */
    public static void show() {
        Bundle args = new Bundle();
        args.putBoolean("isShowFinishAnim", false);
        args.putBoolean("isFullScreenContent", false);
        PageRouter.dispatchUrl(false, APP.getCurrActivity(), PageRouter.buildPageUrl("SwitchFreeModeAnimFragment"), args, -1, true);
        Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
    }

    /**
     * Registered from onCreateView and removed in onDestroy. The manager is kept so that
     * unregistering can tell whether registration ever happened.
     */
    private void registerFreeModeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torbedor.iReader.free.FreeModeBroadCast");
        broadcastManager = LocalBroadcastManager.getInstance(APP.getAppContext());
        broadcastManager.registerReceiver(freeModeReceiver, filter);
    }

    private void unregisterFreeModeReceiver() {
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(freeModeReceiver);
        }
    }

    /**
     * Always records the request. It fades out immediately only if the transition view exists and
     * its ring is active; otherwise onCycleRepeat picks it up.
     */
    public void dismiss() {
        LOG.D("LM10", "dismiss");
        dismissPending = true;
        if (transitionView != null && transitionView.isRingActive()) {
            finishTransition();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registering here means a broadcast can dismiss the page as soon as the view exists.
        registerFreeModeReceiver();
        this.container = new FrameLayout(getActivity());
        this.container.setBackgroundColor(getResources().getColor(R.color.transparent));
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        transitionView = new FreeModeTransitionView(getActivity());
        transitionView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.container.addView(transitionView);

        return this.container;
    }

    @Override
    public void onDestroy() {
        unregisterFreeModeReceiver();
        GlobalFieldRely.isShowingFreeModeAnimation = false;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts the animations on every resume and flags the overlay as showing. The flag is
        // cleared only in onDestroy.
        transitionView.startAnimations();
        GlobalFieldRely.isShowingFreeModeAnimation = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        transitionView.setAnimationStateListener(this);
    }


    @Override
    public void onTransitionEnd() {
        finishWithoutAnimation();
    }

    /**
     * Called when the animation cycle repeats. A pending dismiss fades out here, and the flag is
     * cleared so the fade-out is started only once.
     */
    @Override
    public void onCycleRepeat() {
        LOG.D("LM10", "transitionAnimationCompleted");
        if (dismissPending) {
            LOG.D("LM10", "transitionAnimationCompleted --> finishWithoutAnimation");
            finishTransition();
            dismissPending = false;
        }
    }

    @Override
    public int onCreateAnimation(boolean enter) {
        return -1;
    }

    @Override
    public boolean onBackPress() {
        return true;
    }

    @Override
    public boolean enableScrollRight() {
        return false;
    }
}
