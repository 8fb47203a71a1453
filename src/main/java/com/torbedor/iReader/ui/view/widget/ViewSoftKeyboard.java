/*
 * Keeps a placeholder view whose layout height matches the soft keyboard, so content above it
 * moves up when the keyboard opens. While attached, a global layout listener runs
 * checkKeyboardVisibility. That method compares the window's visible height with the previous one,
 * and treats a large drop as the keyboard opening. It derives the height by subtracting the status
 * and navigation bars and stores it through ZyEditorHelper. applyKeyboardHeight resizes the view
 * and notifies the AbstractReportTask listener. suspendKeyboard and resumeKeyboard remove and
 * later re-add the listener, hiding and re-showing the keyboard around the pause. Multi-window
 * mode forces height 0.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

/**
 * 占位软键盘高度的 View，根据键盘显隐调整自身高度
 */
public class ViewSoftKeyboard extends View {

    /**
     * 当前键盘高度
     */
    public int keyboardHeight;

    /**
     * 标记键盘显示状态
     */
    public boolean keyboardVisible;

    /**
     * 初始化需用到的Context
     */
    public Context hostContext;

    /**
     * 从屏幕、布局计算出的navigation高度，考虑多窗口时高度值计算不准
     */
    public int navigationThreshold;

    /**
     * 实际获取navigation高度
     */
    public int navigationBarHeight;

    /**
     * 是否处于多窗口
     */
    public boolean inMultiWindow;

    /**
     * 多窗口切换之前，存储多窗口场景之前高度LastHeight，避免切换后黑条。
     */
    public int savedLastHeight;

    /**
     * 用于键盘收起控制等功能
     */
    public ViewTreeObserver treeObserver;
    /**
     * Non-null only while registered; registerLayoutListener tests it to avoid adding a second
     * listener, and unregisterLayoutListener sets it back to null.
     */
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Visible window height from the previous layout pass, 0 before the first one;
     * setInMultiWindow also overwrites it with savedLastHeight.
     */
    public int lastVisibleHeight;
    /**
     * 用于 隐藏键盘 后 还原键盘，在当前编辑框id下
     */
    public EditText editText;
    /**
     * 提供的回调
     */
    public AbstractReportTask uiListener;
    /**
     * Fetched lazily by showKeyboard or hideKeyboard.
     */
    public InputMethodManager inputMethodManager;
    /**
     * 是否需要恢复状态
     */
    public boolean needsRestore;

    public ViewSoftKeyboard(Context context) {
        super(context);
        initState(context);
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initState(context);
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initState(context);
    }

    public ViewSoftKeyboard(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initState(context);
    }

    private void initState(Context context) {

        hostContext = context;

        // Starts from the height stored through ZyEditorHelper, so the view can size itself before
        // any measurement.
        keyboardHeight = ZyEditorHelper.getKeyboardHeight();

        // Upper bound for measured navigation bar heights; updateNavigationBarHeight discards
        // anything larger.
        navigationThreshold = ZyEditorHelper.getNavigationHeight(context);
        // 可容忍导航条高度偏差值
        navigationThreshold += Util.dipToPixel2(1);
        inMultiWindow = false;
        keyboardVisible = false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on every attach because onDetachedFromWindow removes the listener.
        registerLayoutListener();
    }

    /**
     * 检查键盘显示状态； 判断结果则根据键盘高度 显示/隐藏 该view
     */
    private void checkKeyboardVisibility() {

        Rect r = new Rect();
        // r will be populated with the coordinates of your view that area still visible.
        getRootView().getWindowVisibleDisplayFrame(r);

        int screenHeight = getRootView().getHeight();
        int visibleHeight = r.bottom - r.top;

        // 与上次可见高度比较得出变化量
        int heightDiff;
        // First pass compares against the whole visible height: on a 2000px screen with 1800px
        // visible, 1800 exceeds 0.8 × 2000 = 1600, so the method returns after recording the
        // baseline.
        if (lastVisibleHeight == 0) {
            heightDiff = visibleHeight;
            lastVisibleHeight = visibleHeight;
        } else {
            heightDiff = lastVisibleHeight - visibleHeight;
            lastVisibleHeight = visibleHeight;
        }

        // 变化量小于屏幕高度的1/4或大于0.8时不处理
        if (Math.abs(heightDiff) * 4 < screenHeight || heightDiff > screenHeight * 0.8) {
            return;
        }

        // A positive difference means the visible area shrank; a non-positive one that passed the
        // filter means it grew by at least a quarter screen.
        if (heightDiff > 0) {

            // statusBarHeight在不同状态下计算结果不同，重新计算
            int statusBarHeight = 0;

            // Measured against the full screen, not the previous frame, so the result is the whole
            // hidden height: 2000 − 1100 = 900.
            heightDiff = screenHeight - lastVisibleHeight;
            // In landscape the status bar counts only when the reader config shows system bars; in
            // portrait its height is always requested.
            if (ZyEditorHelper.isLandscape()) {
                if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                    statusBarHeight = PluginRely.getStatusBarHeight();
                }
            } else {
                if (hostContext instanceof ActivityBase && ((ActivityBase) hostContext).isTransparentStatusBarAble()) {
                    statusBarHeight = PluginRely.getStatusBarHeight();
                } else {
                    try {
                        statusBarHeight = PluginRely.getStatusBarHeight();
                    } catch (Exception ignored) {

                    }
                }
            }
            // Measured once and cached; a 0 from a failed or discarded reading makes the next pass
            // try again, and resumeKeyboard refreshes it.
            if (navigationBarHeight == 0) {
                updateNavigationBarHeight();
            }

            // 键盘高度 = 变化高度 - 状态栏高度 - 导航栏高度
            heightDiff = heightDiff - statusBarHeight - navigationBarHeight;
            // Continuing the example, 900 − 60 status − 120 navigation = 720. The view is stored
            // and resized only when this differs from the current value. In multi-window mode
            // currentKeyboardHeight still gives 0.
            if (heightDiff != keyboardHeight) {
                keyboardHeight = heightDiff;
                ZyEditorHelper.setKeyboardHeight(keyboardHeight);
                applyKeyboardHeight(currentKeyboardHeight());
            }
        } else {
            // Treated as the keyboard closing, so the placeholder collapses.
            applyKeyboardHeight(0);
        }
    }

    /**
     * Re-syncs the view height with the stored keyboard height after refreshing the multi-window
     * flag.
     */
    public void refreshKeyboardState() {
        updateMultiWindowState();
        applyKeyboardHeight(currentKeyboardHeight());
    }

    private void updateMultiWindowState() {
        // Only turns the flag on; turning it off is left to setInMultiWindow(false).
        if (!inMultiWindow && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            inMultiWindow = ((ActivityBase) APP.getCurrActivity()).isInMultiWindow();
        }
    }

    private void updateNavigationBarHeight() {
        navigationBarHeight = 0;
        try {
            navigationBarHeight = Util.getNavigationBarHeight(getContext());
            // Any failure or out-of-range reading leaves 0, so no navigation bar is subtracted.
            if (navigationBarHeight > navigationThreshold) {
                // 从屏幕、布局计算出的navigation高度，考虑多窗口时高度值计算不准
                navigationBarHeight = 0;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Collapses the placeholder in multi-window mode regardless of the stored height.
     */
    private int currentKeyboardHeight() {
        if (isMultiWindow()) {
            return 0;
        }
        return ZyEditorHelper.getKeyboardHeight();
    }

    private void applyKeyboardHeight(int height) {
        if (-1 == height) {
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
                lp.bottomMargin = Util.dipToPixel2(APP.getAppContext(), 400);
            }
            return;
        }
        keyboardHeight = height;
        // Layout is requested only on a real change. A positive bottom margin is cleared at the
        // same time, so the view sits directly on the keyboard height.
        if (getLayoutParams().height != keyboardHeight) {
            getLayoutParams().height = keyboardHeight;
            if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getLayoutParams();
                if (lp.bottomMargin > 0) {
                    lp.bottomMargin = 0;
                }
            }
            requestLayout();
        }

        // 如果高度是0，则隐藏键盘，如果是有值，则显示键盘 setLayout后，view高度显示键盘
        if (height == 0) {
            // Every zero height calls hide and clears focus on the tracked editor, even when
            // already hidden.
            keyboardVisible = false;
            if (uiListener != null) {
                uiListener.hide();
            }

            if (editText != null) {
                editText.clearFocus();
            }

        } else if (!keyboardVisible) {
            // Only the hidden-to-shown transition reports the height, so a later size change while
            // shown does not call onKeyboardHeightChanged again.
            keyboardVisible = true;
            if (uiListener != null) {
                uiListener.onKeyboardHeightChanged(keyboardHeight);
            }
        }
    }

    private boolean isMultiWindow() {
        return inMultiWindow;
    }

    private void registerLayoutListener() {
        // When the view now reports a different observer, the listener is removed from the old one
        // and the reference updated. A listener is then added only if none exists, so repeated
        // calls do not stack.
        if (treeObserver == null || getViewTreeObserver() != treeObserver) {
            unregisterLayoutListener();
            treeObserver = getViewTreeObserver();
        }

        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    checkKeyboardVisibility();
                }
            };
            treeObserver.addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void unregisterLayoutListener() {
        if (layoutListener != null) {
            // Methods of a ViewTreeObserver that is no longer alive throw IllegalStateException,
            // so removal is skipped there; the field is cleared regardless so the next register
            // adds a new listener.
            if (treeObserver != null && treeObserver.isAlive()) {
                // removeOnGlobalLayoutListener exists only from API 16; older versions have
                // removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    treeObserver.removeOnGlobalLayoutListener(layoutListener);
                } else {
                    treeObserver.removeGlobalOnLayoutListener(layoutListener);
                }
            }
            layoutListener = null;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        unregisterLayoutListener();
        super.onDetachedFromWindow();
    }

    /**
     * editText：设置当前正在编辑的EditText
     */
    public void setEditText(EditText editText) {
        this.editText = editText;
    }

    public void setUiListener(AbstractReportTask uiListener) {
        this.uiListener = uiListener;
    }

    /**
     * The listener is removed before hiding, so the layout change from hiding never reaches
     * checkKeyboardVisibility. The view therefore keeps its height, which resumeKeyboard uses to
     * tell that the keyboard was up.
     */
    public void suspendKeyboard() {
        if (getVisibility() == View.VISIBLE) {
            needsRestore = true;

            unregisterLayoutListener();

            // 如果键盘在显示，则主动隐藏键盘
            if (getLayoutParams().height > 0) {
                hideKeyboard();
            }
        }
    }

    public void resumeKeyboard() {
        if (!needsRestore) {
            return;
        }

        // Navigation bar height is measured again after the pause.
        updateNavigationBarHeight();

        needsRestore = false;

        final int delay;
        // If the placeholder still has height, the editor is refocused and the keyboard shown at
        // 200ms, and the listener is re-added at 500ms; otherwise the listener is re-added on the
        // next message.
        if (getVisibility() == View.VISIBLE && getLayoutParams().height > 0) {
            delay = 500;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (editText != null) {
                        editText.requestFocus();
                        showKeyboard();
                    }
                }
            }, 200);
        } else {
            delay = 0;
        }

        // 延迟注册布局监听
        postDelayed(new Runnable() {
            @Override
            public void run() {
                registerLayoutListener();
            }
        }, delay);
    }

    /**
     * 多窗口变化，类似横竖屏切换，避免监听到黑条也触发键盘显隐
     */
    public void setInMultiWindow(boolean inMultiWindow) {
        // Entering multi-window saves the last visible height. Leaving restores it after the
        // height is applied, so the next layout pass compares against the pre-multi-window frame.
        this.inMultiWindow = inMultiWindow;
        if(inMultiWindow){
            // 多窗口变化后，强行保存原高度，避免切换后黑条
            savedLastHeight = lastVisibleHeight;
        }

        if (getVisibility() == View.VISIBLE) {
            applyKeyboardHeight(currentKeyboardHeight());
        }
        if (!this.inMultiWindow) {
            lastVisibleHeight = savedLastHeight;
        }
    }

    /**
     * Static accessors reach the private state and methods from outside; the retry runnable in
     * showKeyboard uses two of them.
     */
    public static EditText getEditText(ViewSoftKeyboard input) {
        return input.editText;
    }

    public static void showKeyboardFor(final ViewSoftKeyboard input) {
        input.showKeyboard();
    }

    public static void registerLayoutListenerFor(final ViewSoftKeyboard input) {
        input.registerLayoutListener();
    }

    public static void checkKeyboardVisibilityFor(final ViewSoftKeyboard input) {
        input.checkKeyboardVisibility();
    }

    public static InputMethodManager getInputMethodManager(final ViewSoftKeyboard input) {
        return input.inputMethodManager;
    }



    /**
     * Does nothing without a tracked EditText. If showSoftInput returns false, it is retried once
     * after 200ms, and a RuntimeException from the call is swallowed.
     */
    private void showKeyboard() {

        if (editText == null) {
            return;
        }

        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        try {
            if (!inputMethodManager.showSoftInput(editText, 0)) {
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getInputMethodManager(ViewSoftKeyboard.this).showSoftInput(getEditText(ViewSoftKeyboard.this), 0);
                    }
                }, 200);
            }
        } catch (RuntimeException e) {

        }
    }


    /**
     * Hides using the tracked editor's window token, only when the input method manager reports
     * itself active.
     */
    private void hideKeyboard() {

        if (editText == null) {
            return;
        }

        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        }
    }

    /**
     * onKeyboardHeightChanged is called on the hidden-to-shown transition with the new height;
     * hide is called each time a zero height is applied.
     */
    public interface AbstractReportTask {

        void onKeyboardHeightChanged(int keyboardHeight);

        void hide();
    }
}
