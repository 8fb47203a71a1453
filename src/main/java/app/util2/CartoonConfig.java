package app.util2;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.torbedor.iReader.tools.Util;

/**
 * Screen cutout (notch) settings: whether the screen has one, its safe insets and the layout
 * switches that follow from it. The insets are read from a window once its views are attached.
 */
public class CartoonConfig {

    /** True once the screen is known to have a cutout. */
    public static boolean enabled;
    /** Height of the cutout at the top edge, 0 without one. */
    public static int notchHeight;

    // Layout switches that follow the cutout.
    public static boolean hasTopPadding;
    public static boolean enlargeTopPadding;
    public static boolean indentBookmark;
    public static boolean reserveStatusBar;
    public static boolean enableInfobarPadding;
    /** Padding the reader's info bars keep from a cutout edge. */
    public static int infobarPadding;

    // Comic reader switches.
    public static boolean infoLayoutEnabled = true;
    public static boolean orientationEnabled = true;
    public static boolean autoRotate = true;

    /** Safe insets left, top, right, bottom. */
    private static int[] padding = new int[4];

    /** Lets the window draw into the cutout area on the short edges. */
    public static void setDisplayCutoutShortEdges(Window window) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
    }

    /** Sets up the window for the cutout and reads its insets once the window is attached. */
    public static void applyWindow(Window window) {
        if (window == null) {
            return;
        }
        setDisplayCutoutShortEdges(window);
        readCutout(window.getDecorView());
    }

    /** As applyWindow, reading the insets from the given view of a full-screen page. */
    public static void adaptFullScreen(Window window, View view) {
        setDisplayCutoutShortEdges(window);
        readCutout(view != null ? view : window.getDecorView());
    }

    private static void readCutout(final View view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = view.getRootWindowInsets();
                DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
                if (cutout == null) {
                    update(0, 0, 0, 0);
                } else {
                    update(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(),
                            cutout.getSafeInsetBottom());
                }
            }
        });
    }

    /** Takes the safe insets and sets the switches from them. */
    public static synchronized void update(int left, int top, int right, int bottom) {
        padding = new int[]{left, top, right, bottom};
        notchHeight = top;
        enabled = left > 0 || top > 0 || right > 0 || bottom > 0;
        hasTopPadding = top > 0;
        enlargeTopPadding = top > 0;
        indentBookmark = top > 0;
        reserveStatusBar = top > 0;
        enableInfobarPadding = enabled;
        infobarPadding = Math.max(top, Math.max(left, right));
    }

    public static boolean isDiffScreen() {
        return enabled;
    }

    public static boolean hasNotch() {
        return enabled;
    }

    public static boolean isCartoonMode() {
        return enabled;
    }

    public static int getLeftPadding() {
        return padding[0];
    }

    public static int getPaddingLeft() {
        return padding[0];
    }

    public static int getTopPadding() {
        return padding[1];
    }

    /** Top padding that keeps content below the status bar on a cutout screen. */
    public static int getStatusBarPadding() {
        return reserveStatusBar ? Math.max(notchHeight, Util.getStatusBarHeight()) : 0;
    }

    /** The safe insets as left, top, right, bottom (a copy). */
    public static int[] getPaddings() {
        return padding.clone();
    }

    public static int[] getPadding() {
        return getPaddings();
    }

    public static int[] getPaddingArray() {
        return getPaddings();
    }

    public static int[] getScreenPadding() {
        return getPaddings();
    }
}
