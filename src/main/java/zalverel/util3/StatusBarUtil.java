/*
 * Picks one status bar strategy and applies it to activity windows and overlay views. The first
 * applyForActivity or applyForWindowManager call made while statusBarMode is still MODE_NONE
 * probes the helpers in a fixed order and stores the first that succeeds. Later calls reuse that
 * strategy without probing. The other methods read statusBarMode to choose window flags and
 * colours, so their results depend on which apply call has already run.
 */
package zalverel.util3;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;

import zalverel.statusbar.ActivityStatusBar;
import zalverel.statusbar.FallbackStatusBar;
import zalverel.statusbar.RomStatusBarCheck;
import zalverel.statusbar.ViewFlagStatusBar;
import zalverel.statusbar.WindowFlagStatusBar;
import zalverel.statusbar.WindowManagerStatusBar;

public class StatusBarUtil {

    /**
     * 未知的状态栏设置
     */
    public static final int MODE_NONE = 0;
    /**
     * 不受支持的机型
     */
    public static final int MODE_UNSUPPORTED = 1;
    /**
     * 默认模式，sdk<23
     */
    public static final int MODE_DEFAULT = 2;
    /**
     * Nubia手机
     */
    public static final int MODE_NUBIA = 3;
    /**
     * 其他手机，sdk>=23
     */
    public static final int MODE_FALLBACK = 4;
    /**
     * 标志位模式，sdk<23
     */
    public static final int MODE_FLAG_LEGACY = 5;

    /**
     * Android M, Marshmallow
     */
    public static final int MODE_FLAG_MARSHMALLOW = 6;
    /**
     * 已处理Window的机型
     */
    public static final int MODE_WINDOW = 7;
    /**
     * 通过Activity处理的机型
     */
    public static final int MODE_ACTIVITY_ROM = 8;
    /**
     * 通过ROM判断进行沉浸式状态栏处理
     */
    public static final int MODE_ROM_CHECK = 9;
    /**
     * 已处理View
     */
    public static final int MODE_VIEW_FLAG = 10;


    /**
     * Shared by both apply methods, so whichever runs first fixes it; nothing shown here sets it
     * back to MODE_NONE.
     */
    public static int statusBarMode = MODE_NONE;


    public static void setTranslucent(Activity activity, int topPadding, int translucentMode) {
        // Does nothing below KitKat or for a null activity; errors are logged, not thrown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || activity == null) {
            return;
        }
        Window window = activity.getWindow();
        try {
            View content = window.getDecorView().findViewById(android.R.id.content);
            if (content != null) {
                // Adds topPadding to the existing top padding, so each call stacks another offset,
                // and sets left, right and bottom padding to zero.
                content.setPadding(0, content.getPaddingTop() + topPadding, 0, 0);
            }

            // For these three modes only the translucent-status flag is added, whatever the SDK
            // level.
            if (statusBarMode == MODE_FLAG_LEGACY
                    || statusBarMode == MODE_WINDOW || statusBarMode == MODE_ACTIVITY_ROM) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                // From Marshmallow the window draws its own bar background, drops the translucent
                // flags and makes the bar transparent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.setStatusBarColor(Color.TRANSPARENT);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop the translucent flag is kept only for MODE_ROM_CHECK with a
                    // nonzero translucentMode; every other case clears it.
                    if (statusBarMode == MODE_ROM_CHECK && translucentMode != 0) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    } else {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    }

                    // Layout-fullscreen lets content extend under the transparent bar.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.TRANSPARENT);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Returns true only when a flag path ran without an exception. Below KitKat it returns false
     * at once; on KitKat only the translucent flag is set and color is unused; from Lollipop the
     * given color is applied. A null dialog throws inside the try and yields false.
     */
    public static boolean setDialogStatusBarColor(Dialog dialog, int color) {
        boolean isOk = false;
        try {
            Window window = dialog.getWindow();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            } else {
                return isOk;
            }
            isOk = true;
        } catch (Exception e) {
            LOG.e(e);
        }
        return isOk;
    }

    /**
     * While statusBarMode is MODE_NONE it tries, in order: WindowFlagStatusBar,
     * WindowManagerStatusBar, ActivityStatusBar, a ROM check with FallbackStatusBar,
     * ViewFlagStatusBar, and finally FallbackStatusBar on Marshmallow or later. It records the
     * first that succeeds. Otherwise it reapplies the recorded strategy, and either way it returns
     * the resulting mode.
     */
    public static int applyForWindowManager(WindowManager wm, WindowManager.LayoutParams lp, View statusForm, boolean bright) {
        switch (statusBarMode) {
            case MODE_NONE:
                // Below KitKat the mode becomes MODE_UNSUPPORTED, which later calls reach through
                // the default branch, so they change nothing.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    statusBarMode = MODE_UNSUPPORTED;
                } else if (WindowFlagStatusBar.applyToWindowManager(wm, lp, statusForm, bright)) {
                    statusBarMode = MODE_WINDOW;
                } else if (WindowManagerStatusBar.applyToWindowManager(wm, lp, statusForm, bright)) {
                    // The same helper maps to two modes by SDK level, which lets setTranslucent
                    // treat the MODE_FLAG_LEGACY case with the translucent flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        statusBarMode = MODE_FLAG_MARSHMALLOW;
                    } else {
                        statusBarMode = MODE_FLAG_LEGACY;
                    }
                } else if (ActivityStatusBar.applyToView(statusForm, bright)) {
                    statusBarMode = MODE_ACTIVITY_ROM;
                } else if (RomStatusBarCheck.isSupported()) {
                    // Here success is decided by the ROM check alone; the fallback is applied
                    // without its result being tested.
                    FallbackStatusBar.applyToView(statusForm, bright);
                    statusBarMode = MODE_ROM_CHECK;
                } else if (ViewFlagStatusBar.applyToView(statusForm, bright)) {
                    statusBarMode = MODE_VIEW_FLAG;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FallbackStatusBar.applyToView(statusForm, bright);
                    if ("nubia".equalsIgnoreCase(Build.BRAND)) {
                        statusBarMode = MODE_NUBIA;
                    } else {
                        statusBarMode = MODE_FALLBACK;
                    }
                } else {
                    statusBarMode = MODE_DEFAULT;
                }
                break;
            case MODE_WINDOW:
                WindowFlagStatusBar.applyToWindowManager(wm, lp, statusForm, bright);
                break;
            case MODE_FLAG_LEGACY:
            case MODE_FLAG_MARSHMALLOW:
                WindowManagerStatusBar.applyToWindowManager(wm, lp, statusForm, bright);
                break;
            case MODE_ACTIVITY_ROM:
                ActivityStatusBar.applyToView(statusForm, bright);
                break;
            case MODE_VIEW_FLAG:
                ViewFlagStatusBar.applyToView(statusForm, bright);
                break;
            case MODE_ROM_CHECK:
            case MODE_NUBIA:
            case MODE_FALLBACK:
                FallbackStatusBar.applyToView(statusForm, bright);
                break;
            // MODE_DEFAULT and MODE_UNSUPPORTED apply nothing.
            case MODE_DEFAULT:
            default:
                break;
        }
        return statusBarMode;
    }

    public static int applyForActivity(Activity activity, boolean bright) {
        // activity must be non-null, since getWindow is called before any check. Probing mirrors
        // applyForWindowManager but uses the Window and Activity variants of each helper.
        Window window = activity.getWindow();
        switch (statusBarMode) {
            case MODE_NONE:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    statusBarMode = MODE_UNSUPPORTED;
                } else if (WindowFlagStatusBar.applyToWindow(window, bright)) {
                    statusBarMode = MODE_WINDOW;
                } else if (WindowManagerStatusBar.applyToWindow(window, bright)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        statusBarMode = MODE_FLAG_MARSHMALLOW;
                    } else {
                        statusBarMode = MODE_FLAG_LEGACY;
                    }
                } else if (ActivityStatusBar.applyToActivity(activity, bright)) {
                    statusBarMode = MODE_ACTIVITY_ROM;
                } else if (RomStatusBarCheck.isSupported()) {
                    FallbackStatusBar.applyToWindow(window, bright);
                    statusBarMode = MODE_ROM_CHECK;
                } else if (ViewFlagStatusBar.applyToWindow(window, bright)) {
                    statusBarMode = MODE_VIEW_FLAG;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FallbackStatusBar.applyToWindow(window, bright);
                    if ("nubia".equalsIgnoreCase(Build.BRAND)) {
                        statusBarMode = MODE_NUBIA;
                    } else {
                        statusBarMode = MODE_FALLBACK;
                    }
                } else {
                    statusBarMode = MODE_DEFAULT;
                }
                break;
            case MODE_WINDOW:
                WindowFlagStatusBar.applyToWindow(window, bright);
                break;
            case MODE_FLAG_LEGACY:
            case MODE_FLAG_MARSHMALLOW:
                WindowManagerStatusBar.applyToWindow(window, bright);
                break;
            case MODE_ACTIVITY_ROM:
                ActivityStatusBar.applyToActivity(activity, bright);
                break;
            case MODE_VIEW_FLAG:
                ViewFlagStatusBar.applyToWindow(window, bright);
                break;
            case MODE_ROM_CHECK:
            case MODE_NUBIA:
            case MODE_FALLBACK:
                FallbackStatusBar.applyToWindow(window, bright);
                break;
            case MODE_DEFAULT:
            default:
                break;
        }
        return statusBarMode;
    }

    public static boolean isStatusBarAdjusted() {
        // Relies on the numeric order of the constants: true for MODE_FALLBACK (4) through
        // MODE_VIEW_FLAG (10), false for MODE_NONE, MODE_UNSUPPORTED, MODE_DEFAULT and MODE_NUBIA.
        return MODE_FALLBACK <= statusBarMode;
    }

    public static int getNightColor(int colorToday) {
        // In night mode returns black with alpha 153 out of 255, about 60 percent opaque, instead
        // of the given colour.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            return Color.argb(Math.round(153f), 0, 0, 0);
        }
        return colorToday;
    }

    public static boolean isLegacyMode() {
        // True only for MODE_DEFAULT and MODE_NUBIA; MODE_NONE and MODE_UNSUPPORTED give false.
        return MODE_DEFAULT == statusBarMode || MODE_NUBIA == statusBarMode;
    }

    public static void setViewLightStatusBar(View v, boolean bright) {
        // Only the light-status bit is set or cleared and the other flags are kept; for example,
        // old flags 0x400 with bright true become 0x2400. Below Marshmallow nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int oldUi = v.getSystemUiVisibility();
            int newUi = oldUi;
            if (bright)
                newUi = newUi | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else
                newUi = newUi & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            v.setSystemUiVisibility(newUi);
        }
    }

    public static void setWindowLightStatusBar(Window w, boolean bright) {
        // Same bit update as setViewLightStatusBar, applied to the window's decor view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View v = w.getDecorView();
            int oldUi = v.getSystemUiVisibility();
            int newUi = oldUi;
            if (bright)
                newUi = newUi | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            else
                newUi = newUi & (~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            v.setSystemUiVisibility(newUi);
        }
    }

    /**
     * 获取状态栏背景色
     *
     */
    public static int getStatusBarColor() {
        // The cover colour is used only when the mode is below MODE_FALLBACK (none, unsupported,
        // default or Nubia) and the theme asks for a cover; every other case gets the bookshelf
        // status bar colour.
        if (statusBarMode < MODE_FALLBACK && (ThemeUtil.needAddStatusCover())) {
            return ThemeManager.getInstance().getColor(R.color.theme_statusbar_cover_color);
        }
		return ThemeManager.getInstance().getColor(R.color.theme_bookshelf_statusbar_color);
    }
}
