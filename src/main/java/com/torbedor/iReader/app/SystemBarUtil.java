/*
 * Static helpers that set up the system bars of activity and dialog windows. They give the status
 * bar a translucent, tinted look, hide or dim the navigation bar, and colour the navigation bar
 * for day or night mode. Choices follow the read config's immersive switch, the general config's
 * night switch, the device checks in DeviceInfor and the theme colour in
 * ColorUtil.statusBarTintColor. defaultNavigationBarColor is shared static state: it is written by
 * setDefaultNavigationBarColor and read when colouring for day or night. Most helpers check the
 * API level first and do nothing on older releases.
 */
package com.torbedor.iReader.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.ColorUtils;

import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.util.ColorUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.ActivityUploadIconEdit;
import com.torbedor.ui.R;

public class SystemBarUtil
{
    /**
     * Day-mode navigation bar colour. Night mode darkens this same value rather than using a
     * separate colour.
     */
    private static int         defaultNavigationBarColor = Color.WHITE;

    private static final String nightModeViewTag         = "night_mode_view_tag";

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS, so the status bar turns see-through and window
     * content can draw beneath it.
     */
    @TargetApi(19) private static void setTranslucentNavigation(boolean on, Activity activity)
    {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int navFlag = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on)
        {
            winParams.flags |= navFlag;
        }
        else
        {
            winParams.flags &= ~navFlag;
        }
        // The edited attributes only take effect once they are written back to the window.
        win.setAttributes(winParams);

    }

    /**
     * Acts only on night-shadow container views that are attached to a window. In night mode with
     * the default white, blendARGB(white, black, 0.6f) keeps 40% of each channel: 255 × 0.4 = 102,
     * which gives 0xFF666666.
     */
    public static void adjustNavigationBarColorForDayOrNightMode(ViewGroup view)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        boolean isNightModeView =
                view != null &&
                        view.isAttachedToWindow() &&
                        (view instanceof NightShadowFrameLayout ||
                                view instanceof NightShadowLinearLayout ||
                                view instanceof NightShadowRelativeLayout);

        if (!isNightModeView)
            return;

        // Falls back to the current activity when the view's context is not itself an Activity.
        Activity activity = view.getContext() instanceof Activity ? (Activity) view.getContext() : APP.getCurrActivity();

        if (activity == null)
            return;

        View rootView = view.getRootView();
        if (rootView != null && rootView.isAttachedToWindow() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Reads the root view's mWindow field to find the window the view actually sits in.
            // That window may be a dialog's window rather than the activity's own.
            final Object windowObj = Util.getField(rootView, "mWindow");
            if (!(windowObj instanceof Window))
                return;
            boolean isMainWindow = windowObj == activity.getWindow();
            // Reading screens (TXT, HTML, cartoon, and the PDF screen matched by class name) keep
            // their own bar colour on the main window. Dialogs shown over them are still coloured.
            if ((activity instanceof Activity_BookBrowser_TXT ||
                    activity instanceof ActivityCartoon ||
                    activity instanceof Activity_BookBrowser_HTML ||
                    (activity.getClass().getName().equals("com.torbedor.iReader.PDF2.ui.ActivityPDF2"))) && isMainWindow)
            {
                return;
            }
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight)
            {
                int colorResId = ColorUtils.blendARGB(defaultNavigationBarColor, Color.BLACK, 0.6f);
                // The upload-icon edit screen is left alone in both the night and the day branch.
                if (!(activity instanceof ActivityUploadIconEdit))
                    setNavigationBarColor(((Window) windowObj), colorResId);
            }
            else
            {
                if (!(activity instanceof ActivityUploadIconEdit))
                    setNavigationBarColor(((Window) windowObj), defaultNavigationBarColor);
            }
        }
    }

    /**
     * Uses full immersive hiding when the setting is on and the device supports it. Otherwise, if
     * the device has a navigation bar, it only dims the bars with LOW_PROFILE. If neither holds,
     * nothing changes.
     */
    public static void closeNavigationBar(Activity activity)
    {
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(activity.getApplicationContext()))
        {
            setNavVisibility(false, activity);
        }
        else if (DeviceInfor.hasNavigationBar(activity.getApplicationContext()))
        {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    public static void closeNavigationBar(Activity activity, boolean isOnKeyboardMode)
    {
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(activity.getApplicationContext()))
        {
            setNavVisibility(false, activity);
        }
        else if (DeviceInfor.hasNavigationBar(activity.getApplicationContext()))
        {
            int flag = View.SYSTEM_UI_FLAG_LOW_PROFILE;
            if (isOnKeyboardMode)
            {
                // In keyboard mode the status bar is hidden too. Sticky immersive lets a swipe
                // bring the bars back only briefly.
                flag = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            activity.getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }

    /**
     * Clearing FLAG_NOT_FOCUSABLE lets the dialog take focus and key input again. This undoes
     * dialogWindowFocusNotAle.
     */
    public static void dialogWindowClearFocusNotAle(android.view.Window dialogWindow)
    {
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void dialogWindowFocusNotAle(android.view.Window dialogWindow)
    {
        // The mask and the value are the same flag, so only that flag is turned on and the others
        // are left as they are.
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void dialogWindowHideNavigationBar(android.view.Window dialogWindow)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Plain IMMERSIVE, not sticky: once the user brings the navigation bar back, it stays
            // visible.
            dialogWindow.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    /**
     * Uses the non-float variant, so the tint is always the dark menu resource. Any Throwable
     * yields null.
     */
    public static SystemBarTintManager getSystemBar(Activity activity)
    {
        try
        {
            return getSystemBar(activity, false);
        }
        catch (Throwable e) {}
        return null;
    }

    /**
     * Shows the navigation bar while a menu of the reader is open; no activity, nothing to do.
     */
    public static void openNavigationBarForShowMenu(Activity activity)
    {
        if (activity != null)
        {
            openNavigationBar(activity);
        }
    }

    /**
     * The status bar of the reader, tinted with the reading theme's colour when one is set.
     */
    public static SystemBarTintManager getReadColorSystemBar(Activity activity)
    {
        return getSystemBar(activity, true);
    }

    /**
     * Mirrors closeNavigationBar. On the LOW_PROFILE path, SYSTEM_UI_FLAG_VISIBLE clears the
     * dimming that path set.
     */
    public static void openNavigationBar(Activity activity)
    {
        if (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && DeviceInfor.isCanImmersive(activity.getApplicationContext()))
        {
            setNavVisibility(true, activity);
        }
        else if (DeviceInfor.hasNavigationBar(activity.getApplicationContext()))
        {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public static void setDefaultNavigationBarColor(int color)
    {
        // Below Lollipop the stored colour is never changed, because the navigation bar colour
        // cannot be set there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            defaultNavigationBarColor = color;
    }

    public static void setNavVisibility(boolean visible, Activity activity)
    {
        setNavVisibility(visible, activity.getWindow());
    }

    public static void setNavigationBarColor(Window win, int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            win.setNavigationBarColor(color);
    }

    public static void setSystemBarEnabled(SystemBarTintManager systemBarTintManager, boolean visible)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                if (systemBarTintManager != null)
                {
                    systemBarTintManager.setStatusBarTintEnabled(visible);
                }
            }
        }
        catch (Throwable e) {}
    }

    public static void setSystemBarNoFull(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            setTranslucentNavigation(false, activity);
        }
    }

    /**
     * A statusBarTintColor of 0 means no theme colour, so the read_menu_bg resource is used
     * instead.
     */
    public static void setSystemBarTheme(SystemBarTintManager systemBarTintManager)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            if (systemBarTintManager != null)
            {
                int color = ColorUtil.statusBarTintColor;
                if (color == 0)
                {
                    systemBarTintManager.setStatusBarTintResource(R.color.read_menu_bg);
                }
                else
                {
                    systemBarTintManager.setStatusBarTintColor(color);
                }
            }
        }
    }

    /**
     * Makes the window's status bar translucent and puts a tint manager over it. The tint is the
     * theme colour when isFloat is true and one is set, otherwise the dark resource. Returns null
     * below KitKat or on any Throwable.
     */
    public static SystemBarTintManager getSystemBar(Activity activity, boolean isFloat)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                setTranslucentNavigation(true, activity);
                SystemBarTintManager tintManager = new SystemBarTintManager(activity);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(true);

                int color;
                // The assignment to color only runs when isFloat is true, because &&
                // short-circuits.
                if (isFloat && ((color = ColorUtil.statusBarTintColor) != 0))
                {
                    tintManager.setStatusBarTintColor(color);
                }
                else
                {
                    tintManager.setStatusBarTintResource(com.vellelor.cata.bkyd.R.color.read_menu_status_dark);
                }
                // The status tint is switched off again once its colour is chosen. The bar stays
                // plain until setSystemBarEnabled(manager, true) is called, while the navigation
                // tint stays enabled.
                tintManager.setStatusBarTintEnabled(false);
                return tintManager;
            }
        }
        catch (Throwable e)
        {

        }
        return null;
    }

    public static void setNavVisibility(boolean visible, Window window)
    {
        if (!visible)
        {
            // The layout flags keep content laid out as if the bars were absent, so nothing jumps
            // when the bars hide. IMMERSIVE_STICKY lets a swipe show the bars only for a moment.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        else
        {
            // Overrides any fullscreen window flag so the status bar can show again. The layout
            // flags stay set, so content still lies under the bars.
            window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }

        if (visible)
        {
            // This flag lets the window paint its own system bar backgrounds, which colours given
            // through setNavigationBarColor rely on.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
    }

}
