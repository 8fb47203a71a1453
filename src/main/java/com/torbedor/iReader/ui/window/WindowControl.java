package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.torbedor.iReader.app.ui.ActivityBase;

import java.util.ArrayList;

/**
 * Shows an activity's windows over its views, at most one per id, the latest on top. The main
 * menu has id MENU; the read-aloud panel TTS_MENU.
 */
public class WindowControl implements IWindowControl {

    public static final int MENU = 900000000;
    public static final int TTS_MENU = 900000004;

    public final Activity activity;
    /**
     * Showing windows, the top one last.
     */
    public final ArrayList<AbsWindow> windows = new ArrayList<>();

    public WindowControl(Activity activity) {
        this.activity = activity;
    }

    private ViewGroup getContainer() {
        if (activity instanceof ActivityBase) {
            return ((ActivityBase) activity).getRootViewGroup();
        }
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    /**
     * Builds the window with its id and shows it; a window showing under the same id goes first.
     */
    @Override
    public void show(int id, AbsWindow window) {
        if (window == null) {
            return;
        }
        AbsWindow old = getWindow(id);
        if (old != null) {
            windows.remove(old);
            old.onClosed();
        }
        window.setId(id);
        window.mWindowControl = this;
        window.closed = false;
        // A window shown again keeps the content it was built with.
        if (!window.built) {
            window.build(id);
            window.built = true;
        }
        if (window.getParent() == null) {
            getContainer().addView(window, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        windows.add(window);
        window.onEnterAnimation();
        window.onOpened();
    }

    /**
     * Closes the window with its close animation.
     */
    @Override
    public void dissmiss(int id) {
        AbsWindow window = getWindow(id);
        if (window == null) {
            return;
        }
        windows.remove(window);
        window.onCloseAnimation();
    }

    public void dismissWithoutAnimation(int id) {
        AbsWindow window = getWindow(id);
        if (window == null) {
            return;
        }
        windows.remove(window);
        window.onClosed();
    }

    @Override
    public boolean isShowing(int id) {
        return getWindow(id) != null;
    }

    public AbsWindow getWindow(int id) {
        for (int i = 0; i < windows.size(); i++) {
            if (windows.get(i).getId() == id) {
                return windows.get(i);
            }
        }
        return null;
    }

    public AbsWindow getMenuWindows() {
        return getWindow(MENU);
    }

    public boolean hasShowWindow() {
        return !windows.isEmpty();
    }

    public boolean hasShowMenu() {
        return isShowing(MENU);
    }

    public boolean hasShowTwsMenu() {
        return isShowing(TTS_MENU);
    }

    /**
     * The menu may open while no window shows.
     */
    public boolean canOpenMenu() {
        return windows.isEmpty();
    }

    public boolean canShowMenu() {
        return !isShowing(MENU);
    }

    /**
     * The menu may close while it shows and is not moving.
     */
    public boolean canCloseMenu() {
        AbsWindow menu = getMenuWindows();
        return menu != null && !menu.animing;
    }

    /**
     * Back and menu keys close the top window; true when a window took the key.
     */
    public boolean dispathKey(KeyEvent event) {
        int code = event.getKeyCode();
        if (windows.isEmpty() || (code != KeyEvent.KEYCODE_BACK && code != KeyEvent.KEYCODE_MENU)) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            AbsWindow top = windows.get(windows.size() - 1);
            if (!top.animing) {
                dissmiss(top.getId());
            }
        }
        return true;
    }

    /**
     * Lays the showing windows out again, for instance after entering or leaving split screen.
     */
    public void resetByMultiWindow(boolean immersive) {
        for (int i = 0; i < windows.size(); i++) {
            AbsWindow window = windows.get(i);
            if (window instanceof WindowBase) {
                ((WindowBase) window).isImmersive = immersive;
            }
            window.requestLayout();
        }
    }

    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        for (int i = 0; i < windows.size(); i++) {
            windows.get(i).onMultiWindowModeChanged(isInMultiWindowMode);
        }
    }

    /**
     * Takes every window away at once.
     */
    public void clear() {
        ArrayList<AbsWindow> all = new ArrayList<>(windows);
        windows.clear();
        for (int i = 0; i < all.size(); i++) {
            all.get(i).onClosed();
        }
    }
}
