package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentHostCallback;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;

import zalverel.util3.StatusBarUtil;

/**
 * Stacks BaseFragment pages in one activity without the support FragmentManager: a root page sits
 * in a container the activity gives, each page started later covers the activity's content with
 * its enter animation. Pages are driven by hand (host and view set by reflection, then attach,
 * create, createView, viewCreated, activityCreated), as MainTabFragment does for its tabs. A
 * headless fragment added to the activity passes start, resume, pause, stop and destroy on to
 * the pages; only the top page is resumed. The activity passes back presses, key events and
 * activity results on.
 */
public class CoverFragmentManager {

    public static final String LIFECYCLE_TAG = "CoverFragmentManager.lifecycle";
    /**
     * Pages a web page may stack by opening links as new pages, see isEnableAddLayer.
     */
    public static final int MAX_LAYER_COUNT = 10;

    public final FragmentActivity activity;
    public final ArrayList<BaseFragment> fragments = new ArrayList<>();
    public final HostCallback host;
    /**
     * Light (dark text) status bar per page, applied while the page is on top.
     */
    public final HashMap<BaseFragment, Boolean> statusLightModes = new HashMap<>();
    /**
     * Pages started over the activity's own content (startFragment without a container): closing
     * the last of them leaves the activity showing.
     */
    public final ArrayList<BaseFragment> coverPages = new ArrayList<>();
    public boolean started;
    public boolean resumed;
    public boolean guestEnable = true;
    /**
     * The page that started an activity for a result, which the result goes back to.
     */
    public BaseFragment resultRequester;

    public CoverFragmentManager(FragmentActivity activity) {
        this.activity = activity;
        host = new HostCallback(activity);
        FragmentManager manager = activity.getSupportFragmentManager();
        Fragment old = manager.findFragmentByTag(LIFECYCLE_TAG);
        LifecycleFragment lifecycle = old instanceof LifecycleFragment ? (LifecycleFragment) old : new LifecycleFragment();
        lifecycle.coverManager = this;
        host.coverManager = this;
        if (old == null) {
            manager.beginTransaction().add(lifecycle, LIFECYCLE_TAG).commitAllowingStateLoss();
        }
    }

    // ---- starting pages ----

    /**
     * Covers the activity's content with the page, entering with its animation.
     */
    public void startFragment(BaseFragment fragment) {
        if (fragment == null) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        pushFragment(fragment, content, true);
    }

    public void startFragment(BaseFragment fragment, Bundle args) {
        if (fragment == null) {
            return;
        }
        fragment.setArguments(args);
        startFragment(fragment);
    }

    /**
     * Shows the page in the activity's content view, without animation: inside the
     * WrapNoSaveStateFrameLayout set as content view when there is one.
     */
    public void startFragment(BaseFragment fragment, Activity host) {
        ViewGroup content = (ViewGroup) host.getWindow().getDecorView().findViewById(android.R.id.content);
        if (content.getChildAt(0) instanceof WrapNoSaveStateFrameLayout) {
            content = (ViewGroup) content.getChildAt(0);
        }
        startFragment(fragment, content);
    }

    /**
     * Shows the page inside container, without animation.
     */
    public void startFragment(BaseFragment fragment, ViewGroup container) {
        startFragment(fragment, container, false);
    }

    /**
     * @param clearOthers true to finish every page already stacked, so this one is the only page
     */
    public void startFragment(BaseFragment fragment, ViewGroup container, boolean clearOthers) {
        if (fragment == null) {
            return;
        }
        if (clearOthers) {
            for (int i = fragments.size() - 1; i >= 0; i--) {
                removeFragment(fragments.get(i), false);
            }
        }
        pushFragment(fragment, container, false);
    }

    /**
     * The page's result comes back to the page now on top, through onFragmentResult.
     */
    public void startFragmentForResult(BaseFragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }
        fragment.mRequestCode = requestCode;
        fragment.mResultTarget = getTopFragment();
        startFragment(fragment);
    }

    /**
     * Starts a page made at run time (a plugin page). With check, a page of the same class and
     * the same non-empty key already on top is not opened again.
     */
    public void startDyncFragmentForResult(boolean check, BaseFragment fragment, int requestCode) {
        if (fragment == null) {
            return;
        }
        BaseFragment top = getTopFragment();
        if (check && top != null && top.getClass() == fragment.getClass()) {
            String key = fragment.getFragmentKey();
            if (key != null && key.length() > 0 && key.equals(top.getFragmentKey())) {
                return;
            }
        }
        startFragmentForResult(fragment, requestCode);
    }

    public void startDyncFragmentForResult(BaseFragment fragment, int requestCode) {
        startDyncFragmentForResult(false, fragment, requestCode);
    }

    // ---- closing pages ----

    public void finishFragment(BaseFragment fragment) {
        finish(fragment, false);
    }

    public void finishFragmentWithAnimation(BaseFragment fragment) {
        finish(fragment, true);
    }

    /**
     * Finishes every page above the root page, without animation.
     */
    public void clearTop() {
        if (fragments.size() <= 1) {
            return;
        }
        for (int i = fragments.size() - 1; i > 0; i--) {
            removeFragment(fragments.get(i), false);
        }
        onTopChanged(true);
    }

    /**
     * The top page first gets the back press; otherwise a covering page is closed. False leaves
     * the press to the activity, when only the root page is left.
     */
    public boolean onBackPress() {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return false;
        }
        if (top.onBackPress()) {
            return true;
        }
        if (fragments.size() > 1 || coverPages.contains(top)) {
            finishFragmentWithAnimation(top);
            return true;
        }
        return false;
    }

    /**
     * Puts dest where src is: in the stack when src is a stacked page, otherwise src's parent
     * page hosts the swap.
     */
    public void replaceFragment(BaseFragment src, BaseFragment dest) {
        if (src == null || dest == null) {
            return;
        }
        if (!fragments.contains(src) && src.mParentCallback != null) {
            src.mParentCallback.replaceFragment(src, dest);
            return;
        }
        replaceInPlace(src, dest);
    }

    /**
     * Brings dest up in the view slot of src, then tears src down.
     */
    public void replaceInPlace(BaseFragment src, BaseFragment dest) {
        View srcView = src.getView();
        ViewGroup parent = srcView == null ? null : (ViewGroup) srcView.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.indexOfChild(srcView);
        boolean top = src == getTopFragment();
        dest.mParentCallback = src.mParentCallback;
        dest.mRequestCode = src.mRequestCode;
        dest.mResultTarget = src.mResultTarget;
        if (src.mCoverFragmentManager != null) {
            dest.mCoverFragmentManager = src.mCoverFragmentManager;
        }
        int stackIndex = fragments.indexOf(src);
        if (stackIndex >= 0) {
            fragments.set(stackIndex, dest);
        }
        if (coverPages.contains(src)) {
            coverPages.add(dest);
        }
        bringUp(dest, parent, index, top && resumed);
        tearDown(src, top && resumed);
        parent.removeView(srcView);
        if (top) {
            onTopChanged(false);
        }
    }

    // ---- queries ----

    public BaseFragment getTopFragment() {
        return fragments.isEmpty() ? null : fragments.get(fragments.size() - 1);
    }

    public BaseFragment getFragmentByIndex(int index) {
        return index >= 0 && index < fragments.size() ? fragments.get(index) : null;
    }

    /**
     * The page index places below the top one (0 is the top); null when there is none.
     */
    public BaseFragment getFragmentByLastIndex(int index) {
        return getFragmentByIndex(fragments.size() - 1 - index);
    }

    public int getFragmentCount() {
        return fragments.size();
    }

    public int indexOfFragment(BaseFragment fragment) {
        return fragments.indexOf(fragment);
    }

    /**
     * Whether pages cover the root page.
     */
    public boolean isCoverViewShow() {
        return fragments.size() > 1;
    }

    /**
     * Whether one more page may be stacked, up to MAX_LAYER_COUNT.
     */
    public boolean isEnableAddLayer() {
        return fragments.size() < MAX_LAYER_COUNT;
    }

    public void setGuestEnable(boolean enable) {
        guestEnable = enable;
    }

    /**
     * Whether the top page may be closed by a right swipe: allowed here and by the page.
     */
    public boolean isGuestEnable() {
        BaseFragment top = getTopFragment();
        return guestEnable && top != null && top.enableGesture() && (fragments.size() > 1 || coverPages.contains(top));
    }

    // ---- status bar ----

    /**
     * Remembers the status bar mode of the page, applied now when it is on top.
     */
    public void setStatusBarMode(BaseFragment fragment, boolean light) {
        if (fragment == null) {
            return;
        }
        statusLightModes.put(fragment, light);
        if (fragment == getTopFragment()) {
            StatusBarUtil.applyForActivity(activity, light);
        }
    }

    public void setStatusLightMode(BaseFragment fragment, boolean light) {
        setStatusBarMode(fragment, light);
    }

    // ---- events passed on by the activity ----

    public boolean dispatchKeyEvent(KeyEvent event) {
        BaseFragment top = getTopFragment();
        return top != null && top.dispatchKeyEvent(event);
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        BaseFragment top = getTopFragment();
        return top != null && top.dispatchTouchEvent(event);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseFragment top = getTopFragment();
        return top != null && top.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BaseFragment top = getTopFragment();
        return top != null && top.onKeyUp(keyCode, event);
    }

    public boolean onMenuOpened() {
        BaseFragment top = getTopFragment();
        return top != null && top.onMenuOpened();
    }

    public void onNightChanged() {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).onNightChanged();
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    /**
     * A result the activity received goes to the page that asked for it, else to the top page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BaseFragment target = resultRequester != null && fragments.contains(resultRequester) ? resultRequester : getTopFragment();
        resultRequester = null;
        if (target != null) {
            target.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---- activity lifecycle, from LifecycleFragment ----

    public void dispatchStart() {
        started = true;
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).onStart();
        }
    }

    public void dispatchResume() {
        resumed = true;
        BaseFragment top = getTopFragment();
        if (top != null) {
            top.onResume();
        }
    }

    public void dispatchPause() {
        BaseFragment top = getTopFragment();
        if (top != null && resumed) {
            top.onPause();
        }
        resumed = false;
    }

    public void dispatchStop() {
        started = false;
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).onStop();
        }
    }

    public void dispatchDestroy() {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            BaseFragment fragment = fragments.get(i);
            fragment.onDestroyView();
            fragment.onDestroy();
            fragment.onDetach();
        }
        fragments.clear();
        statusLightModes.clear();
        coverPages.clear();
    }

    /**
     * Hosts a page inside container without putting it on the cover stack, as the channel pages
     * of a pager are; its parent drives its resume and pause. It starts with the activity when
     * that has started.
     */
    public View hostFragment(BaseFragment fragment, ViewGroup container) {
        return bringUp(fragment, container, -1, false);
    }

    /**
     * Ends a page hosted with hostFragment; wasResumed says whether it was resumed.
     */
    public void releaseFragment(BaseFragment fragment, boolean wasResumed) {
        tearDown(fragment, wasResumed);
    }

    // ---- internals ----

    private void pushFragment(BaseFragment fragment, ViewGroup container, boolean animate) {
        BaseFragment below = getTopFragment();
        if (below != null && resumed) {
            below.onPause();
        }
        fragments.add(fragment);
        if (animate) {
            coverPages.add(fragment);
        }
        View view = bringUp(fragment, container, -1, resumed);
        if (animate && view != null) {
            Animation animation = loadAnimation(fragment.onCreateAnimation(true), true);
            if (animation != null) {
                view.startAnimation(animation);
            }
        }
        onTopChanged(false);
    }

    /**
     * Hosts the page and builds its view into container at index (-1 for last). A view that
     * already has a parent (a page that uses the container itself) is left where it is.
     */
    private View bringUp(BaseFragment fragment, ViewGroup container, int index, boolean resume) {
        if (fragment.mCoverFragmentManager == null) {
            fragment.mCoverFragmentManager = this;
        }
        Util.setField(fragment, "mHost", host);
        fragment.onAttach(activity);
        fragment.onCreate(null);
        View view = fragment.onCreateView(fragment.getLayoutInflater(), container, null);
        if (view != null && view.getParent() == null) {
            view = WrapNoSaveStateFrameLayout.wrap(view);
            if (view.getLayoutParams() == null) {
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            // A covering page takes the touches, so they do not reach the pages below.
            view.setClickable(true);
            container.addView(view, index);
        }
        Util.setField(fragment, "mView", view);
        if (view != null) {
            fragment.onViewCreated(view, null);
        }
        fragment.onActivityCreated(null);
        if (started) {
            fragment.onStart();
        }
        if (resume) {
            fragment.onResume();
        }
        return view;
    }

    private void tearDown(BaseFragment fragment, boolean wasResumed) {
        if (wasResumed) {
            fragment.onPause();
        }
        if (started) {
            fragment.onStop();
        }
        fragment.onDestroyView();
        fragment.onDestroy();
        fragment.onDetach();
        statusLightModes.remove(fragment);
        coverPages.remove(fragment);
    }

    private void finish(BaseFragment fragment, boolean animate) {
        if (fragment == null) {
            return;
        }
        int index = fragments.indexOf(fragment);
        if (index < 0) {
            return;
        }
        if (fragments.size() == 1 && !coverPages.contains(fragment)) {
            // The last page closes its activity, handing its result on.
            if (fragment.mResultData != null || fragment.mResultCode != Activity.RESULT_CANCELED) {
                activity.setResult(fragment.mResultCode, fragment.mResultData);
            }
            activity.finish();
            return;
        }
        boolean wasTop = index == fragments.size() - 1;
        removeFragment(fragment, animate);
        if (fragment.mRequestCode != -1) {
            BaseFragment target = fragments.contains(fragment.mResultTarget) ? fragment.mResultTarget : getTopFragment();
            if (target != null) {
                target.onFragmentResult(fragment.mRequestCode, fragment.mResultCode, fragment.mResultData);
            }
        }
        if (wasTop) {
            onTopChanged(true);
        }
    }

    private void removeFragment(BaseFragment fragment, boolean animate) {
        boolean wasTop = fragment == getTopFragment();
        fragments.remove(fragment);
        tearDown(fragment, wasTop && resumed);
        final View view = fragment.getView();
        if (view == null || !(view.getParent() instanceof ViewGroup)) {
            return;
        }
        final ViewGroup parent = (ViewGroup) view.getParent();
        Animation animation = animate ? loadAnimation(fragment.onCreateAnimation(false), false) : null;
        if (animation == null) {
            parent.removeView(view);
            return;
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // Removed on the next frame: a view must not leave its parent inside the
                // parent's draw.
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        parent.removeView(view);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * The new top page sets its soft input mode and status bar mode; resumeTop resumes it when it
     * was uncovered.
     */
    private void onTopChanged(boolean resumeTop) {
        BaseFragment top = getTopFragment();
        if (top == null) {
            return;
        }
        if (resumeTop && resumed) {
            top.onResume();
        }
        activity.getWindow().setSoftInputMode(top.getInputMode());
        Boolean light = statusLightModes.get(top);
        if (light != null) {
            StatusBarUtil.applyForActivity(activity, light);
        }
    }

    /**
     * res is an anim resource or a style with window enter and exit animations; -1 or 0 is none.
     */
    private Animation loadAnimation(int res, boolean enter) {
        if (res == -1 || res == 0) {
            return null;
        }
        if ("style".equals(activity.getResources().getResourceTypeName(res))) {
            TypedArray a = activity.obtainStyledAttributes(res, new int[]{android.R.attr.windowEnterAnimation, android.R.attr.windowExitAnimation});
            res = a.getResourceId(enter ? 0 : 1, 0);
            a.recycle();
            if (res == 0) {
                return null;
            }
        }
        return AnimationUtils.loadAnimation(activity, res);
    }

    /**
     * Host of the pages: the activity, its inflater and views. Activities a page starts are
     * started by the activity, which hands their results to onActivityResult; the page that asked
     * gets them.
     */
    public static class HostCallback extends FragmentHostCallback<FragmentActivity> {
        public final FragmentActivity activity;
        public CoverFragmentManager coverManager;

        public HostCallback(FragmentActivity activity) {
            super(activity, new Handler(Looper.getMainLooper()), 0);
            this.activity = activity;
        }

        @Override
        public FragmentActivity onGetHost() {
            return activity;
        }

        @Override
        public LayoutInflater onGetLayoutInflater() {
            return activity.getLayoutInflater().cloneInContext(activity);
        }

        @Override
        public View onFindViewById(int id) {
            return activity.findViewById(id);
        }

        @Override
        public boolean onHasView() {
            return true;
        }

        @Override
        public void onStartActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
            // Through the activity's own methods when there are no options, where activities hook
            // in.
            if (requestCode == -1) {
                if (options == null) {
                    activity.startActivity(intent);
                } else {
                    activity.startActivity(intent, options);
                }
                return;
            }
            if (fragment instanceof BaseFragment && coverManager != null) {
                coverManager.resultRequester = (BaseFragment) fragment;
            }
            if (options == null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode, options);
            }
        }
    }

    /**
     * Headless fragment in the activity's own FragmentManager that passes the activity's
     * lifecycle on to the manager.
     */
    public static class LifecycleFragment extends Fragment {
        public CoverFragmentManager coverManager;

        @Override
        public void onStart() {
            super.onStart();
            if (coverManager != null) {
                coverManager.dispatchStart();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            if (coverManager != null) {
                coverManager.dispatchResume();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (coverManager != null) {
                coverManager.dispatchPause();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            if (coverManager != null) {
                coverManager.dispatchStop();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (coverManager != null) {
                coverManager.dispatchDestroy();
            }
        }
    }
}
