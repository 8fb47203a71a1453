package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowControl;

import java.util.ArrayList;

/**
 * Base of the app's pages. A page runs inside a CoverFragmentManager, which stacks pages over the
 * activity. Each lifecycle callback runs the fragment's own work first, then the presenter's.
 * Handler messages go to the presenter first, then to the hosting activity.
 */
public class BaseFragment<P extends FragmentPresenter> extends Fragment implements Handler.Callback, BaseView<P>,
        OnThemeChangedListener, IAddThemeView, IToolbar {

    public P mPresenter;
    public ZYToolbar mToolbar;
    public HandlerMessageHelper mHelper;
    /**
     * Set by a parent page that hosts this one itself (a tab, a channel page). Otherwise the
     * activity's manager is used.
     */
    public CoverFragmentManager mCoverFragmentManager;
    /**
     * The page that hosts this one as a child, asked to replace it in replaceFragment.
     */
    public BaseFragment mParentCallback;
    /**
     * The comment editor shown over this page, while there is one.
     */
    public ZyEditorView mEditorView;
    /**
     * The activity's window control, for the menus and panels this page shows.
     */
    public WindowControl mControl;
    /**
     * The floating layer (an ad or notice) GlobalDialogMgr puts over this page, while there is
     * one.
     */
    public FloatViewGroup mFloatView;
    /**
     * How far the float view keeps from the edge, following the page's scrolled header.
     */
    public int mFloatOffset;
    public boolean mIsFinishing;
    /** Between onResume and onPause: the page is the one in front. */
    public boolean mIsShowing;

    /**
     * Views re-themed on a theme change: listeners are told, the others get their themed
     * resource again (see addThemeView(View, String, int)).
     */
    public ArrayList<OnThemeChangedListener> themeListeners = new ArrayList<>();
    public ArrayList<ThemeViewItem> themeViews = new ArrayList<>();

    /**
     * The result handed to the page below when this one closes, see startFragmentForResult.
     */
    public int mResultCode = Activity.RESULT_CANCELED;
    public Intent mResultData;
    /**
     * -1 unless this page was started for a result.
     */
    public int mRequestCode = -1;
    /**
     * The page that gets the result through onFragmentResult.
     */
    public BaseFragment mResultTarget;

    @Override
    public void setPresenter(P presenter) {
        mPresenter = presenter;
    }

    public HandlerMessageHelper onCreateHandlerMessager() {
        return new HandlerMessageHelper<>(getActivity(), this, this);
    }

    /**
     * Null until onAttach has created the message helper.
     */
    public Handler getHandler() {
        return mHelper == null ? null : mHelper.getHandler();
    }

    public CoverFragmentManager getCoverFragmentManager() {
        if (mCoverFragmentManager != null) {
            return mCoverFragmentManager;
        }
        if (getActivity() instanceof ActivityBase) {
            return ((ActivityBase) getActivity()).getCoverFragmentManager();
        }
        return null;
    }

    public void setCoverFragmentManager(CoverFragmentManager manager) {
        mCoverFragmentManager = manager;
    }

    public int getRequestCode() {
        return mRequestCode;
    }

    /**
     * A page that takes another's place keeps its request code, so the result still goes back.
     */
    public void setRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    public void setParentCallbak(BaseFragment parent) {
        mParentCallback = parent;
    }

    public BaseFragment getParentCallbak() {
        return mParentCallback;
    }

    /**
     * Whether the page draws under the status bar, which the activity decides.
     */
    public boolean getIsImmersive() {
        return getActivity() instanceof ActivityBase && ((ActivityBase) getActivity()).isTransparentStatusBarAble();
    }

    public ZYToolbar getToolbar() {
        return mToolbar;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View root = getView();
        return root == null ? null : (T) root.findViewById(id);
    }

    // ---- closing and results ----

    /**
     * Closes this page with its exit animation. A page alone in its activity closes the activity.
     */
    public void finish() {
        mIsFinishing = true;
        CoverFragmentManager manager = getCoverFragmentManager();
        if (manager != null) {
            manager.finishFragmentWithAnimation(this);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void finishWithoutAnimation() {
        mIsFinishing = true;
        CoverFragmentManager manager = getCoverFragmentManager();
        if (manager != null) {
            manager.finishFragment(this);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Whether the page is closing or gone: finish was called, it is being removed, or its
     * activity is finishing.
     */
    public boolean isFinishing() {
        return mIsFinishing || isRemoving() || getActivity() == null || getActivity().isFinishing();
    }

    /**
     * Whether the page is in front of the user, from its resume to its pause.
     */
    public boolean isShowing() {
        return mIsShowing;
    }

    public void setResult(int resultCode) {
        setResult(resultCode, null);
    }

    public void setResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mResultData = data;
    }

    public Intent getResultData() {
        return mResultData;
    }

    /**
     * Receives the result of a page this one started with startFragmentForResult.
     */
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Replaces the child page src, hosted by this page, with dest in the same place.
     */
    public void replaceFragment(BaseFragment src, BaseFragment dest) {
        CoverFragmentManager manager = getCoverFragmentManager();
        if (manager != null) {
            manager.replaceInPlace(src, dest);
        }
    }

    /**
     * A key for the content shown, compared to avoid opening the same page twice. None by
     * default.
     */
    public String getFragmentKey() {
        return null;
    }

    // ---- what the manager asks of a page ----

    /**
     * @return true when the page used the back press
     */
    public boolean onBackPress() {
        return false;
    }

    public boolean onMenuOpened() {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Offered each key event of the activity before its views get it; true consumes it.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Called when night mode is switched, after the activity has applied it.
     */
    /**
     * Scrolls the page's content back to its top, as when its tab is tapped again: the first
     * scrolling view found in the page.
     */
    public void onSmoothScrollToTop() {
        View scroller = findScroller(getView());
        if (scroller instanceof AbsListView) {
            ((AbsListView) scroller).smoothScrollToPosition(0);
        } else if (scroller instanceof RecyclerView) {
            ((RecyclerView) scroller).smoothScrollToPosition(0);
        } else if (scroller instanceof ScrollView) {
            ((ScrollView) scroller).smoothScrollTo(0, 0);
        } else if (scroller instanceof NestedScrollView) {
            ((NestedScrollView) scroller).smoothScrollTo(0, 0);
        } else if (scroller != null) {
            scroller.scrollTo(0, 0);
        }
    }

    private static View findScroller(View view) {
        if (view instanceof AbsListView || view instanceof RecyclerView || view instanceof ScrollView
                || view instanceof NestedScrollView || view instanceof WebView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScroller(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void onNightChanged() {
    }

    /**
     * Whether the page may be closed by swiping it to the right.
     */
    public boolean enableGesture() {
        return true;
    }

    public boolean enableScrollRight() {
        return true;
    }

    /**
     * Whether the page's view may be released while other pages cover it.
     */
    public boolean canRecyle() {
        return true;
    }

    public boolean hasWebView() {
        return false;
    }

    /**
     * Where the page was opened from (x, y) on screen, or null when it does not matter.
     */
    public int[] getLocation() {
        return null;
    }

    /**
     * Whether the toolbar with id toolbar_layout_id in the page's view is bound to this page.
     */
    public boolean isUseToolbar() {
        return true;
    }

    /**
     * Soft input mode set on the window while this page is on top.
     */
    public int getInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }

    /**
     * The animation (anim or window-animation style) for entering or leaving, or -1 for none.
     */
    public int onCreateAnimation(boolean enter) {
        return enter ? R.anim.push_left_in : R.anim.push_right_out;
    }

    // ---- progress dialog of the hosting activity ----

    public void showProgressDialog(String msg) {
        showProgressDialog(msg, null, null);
    }

    public void showProgressDialog(String msg, APP.ProgressDialogListener listener) {
        showProgressDialog(msg, listener, null);
    }

    public void showProgressDialog(String msg, APP.ProgressDialogListener listener, Object param) {
        if (getActivity() instanceof ActivityBase) {
            ((ActivityBase) getActivity()).showProgressDialog(msg, listener, param);
        }
    }

    public void hideProgressDialog() {
        if (getActivity() instanceof ActivityBase) {
            ((ActivityBase) getActivity()).hideProgressDialog();
        }
    }

    // ---- toolbar ----

    /**
     * Binds the page's ZYToolbar: navigation and menu clicks come here, then assembleToolbar fills
     * it in.
     */
    public void initToolbar(View view) {
        View found = view.findViewById(R.id.toolbar_layout_id);
        if (!(found instanceof ZYToolbar)) {
            return;
        }
        mToolbar = (ZYToolbar) found;
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClick(v);
            }
        });
        mToolbar.setOnMenuItemClickListener(new android.support.v7.widget.Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onToolMenuItemClick(item);
            }
        });
        assembleToolbar();
        addThemeView(mToolbar);
    }

    @Override
    public void assembleToolbar() {
    }

    /**
     * 左上角导航被点击
     */
    @Override
    public void onNavigationClick(View view) {
        finish();
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem menuItem) {
        return false;
    }

    // ---- theme ----

    @Override
    public void addThemeView(OnThemeChangedListener view) {
        if (view != null && !themeListeners.contains(view)) {
            themeListeners.add(view);
        }
    }

    /**
     * Registers a view attribute to set again from the current theme: type is "background",
     * "textColor" or "src", pos the resource id.
     */
    @Override
    public void addThemeView(View view, String type, int pos) {
        if (view != null) {
            themeViews.add(new ThemeViewItem(view, type, pos));
        }
    }

    /**
     * 全局的主题
     */
    @Override
    public void onThemeChanged(boolean isReaderPlugin) {
        ThemeManager theme = ThemeManager.getInstance();
        for (int i = 0; i < themeViews.size(); i++) {
            ThemeViewItem item = themeViews.get(i);
            if ("background".equals(item.type)) {
                item.view.setBackgroundDrawable(theme.getDrawable(item.resId));
            } else if ("textColor".equals(item.type) && item.view instanceof TextView) {
                ((TextView) item.view).setTextColor(theme.getColorStateList(item.resId));
            } else if ("src".equals(item.type) && item.view instanceof ImageView) {
                ((ImageView) item.view).setImageDrawable(theme.getDrawable(item.resId));
            }
        }
        for (int i = 0; i < themeListeners.size(); i++) {
            themeListeners.get(i).onThemeChanged(isReaderPlugin);
        }
    }

    // ---- messages ----

    /**
     * The presenter gets first claim; a message it leaves goes to the activity when that is a
     * Handler.Callback.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (mPresenter != null && mPresenter.handleMessage(msg)) {
            return true;
        }
        if (getActivity() instanceof Handler.Callback) {
            return ((Handler.Callback) getActivity()).handleMessage(msg);
        }
        return false;
    }

    // ---- lifecycle, forwarded to the presenter ----

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ActivityBase) {
            mControl = ((ActivityBase) activity).mControl;
        }
        // A helper kept from an earlier attach is reused rather than rebuilt.
        if (mHelper == null) {
            mHelper = onCreateHandlerMessager();
        }
        if (mPresenter != null) {
            mPresenter.onAttach(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().attach(this);
        if (mPresenter != null) {
            mPresenter.onCreate(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isUseToolbar()) {
            initToolbar(view);
        }
        if (mPresenter != null) {
            mPresenter.onViewCreated(view, savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mPresenter != null) {
            mPresenter.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mPresenter != null) {
            mPresenter.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsShowing = true;
        if (mHelper != null) {
            mHelper.onResume();
        }
        if (mPresenter != null) {
            mPresenter.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsShowing = false;
        if (mHelper != null) {
            mHelper.onPause();
        }
        if (mPresenter != null) {
            mPresenter.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mHelper != null) {
            mHelper.onStop();
        }
        if (mPresenter != null) {
            mPresenter.onStop();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        themeViews.clear();
        themeListeners.clear();
        if (mPresenter != null) {
            mPresenter.onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ThemeManager.getInstance().detach(this);
        if (mHelper != null) {
            mHelper.onDestroy();
        }
        if (mPresenter != null) {
            mPresenter.onDestroy();
            mPresenter.destroyUI();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mPresenter != null) {
            mPresenter.onDetach();
        }
    }

    /**
     * One view attribute that follows the theme.
     */
    public static class ThemeViewItem {
        public final View view;
        public final String type;
        public final int resId;

        public ThemeViewItem(View view, String type, int resId) {
            this.view = view;
            this.type = type;
            this.resId = resId;
        }
    }
}
