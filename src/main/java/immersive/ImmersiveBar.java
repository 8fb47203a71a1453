package immersive;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torbedor.iReader.tools.Util;

import zalverel.util3.StatusBarUtil;

/**
 * Immersive system bars: the page draws under transparent (or coloured) status and navigation
 * bars, with an optional dark cover over the status bar so light content keeps the icons visible.
 */
public class ImmersiveBar {

    /** 2: bar colours can be set (Android 5 and up); 1: translucent bars only; 0: neither. */
    public static final int sdkLevel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 2
            : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 1 : 0);
    public static final int immersiveMode = sdkLevel;

    private static final Object COVER_TAG = "immersive_status_cover";
    private static final int COVER_COLOR = 0x33000000;

    /** Colours the status and navigation bars and lets the page draw under them. */
    public static void setBarColors(Activity activity, int statusColor, int navigationColor) {
        if (sdkLevel < 2) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(statusColor);
        window.setNavigationBarColor(navigationColor);
    }

    public static void setStatusBarPadding(Activity activity, int statusColor, int navigationColor) {
        setBarColors(activity, statusColor, navigationColor);
    }

    /** Puts a dark cover over the status bar, or takes it away. */
    public static void setStatusBarCover(Activity activity, boolean cover) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View existing = decor.findViewWithTag(COVER_TAG);
        if (!cover) {
            if (existing != null) {
                decor.removeView(existing);
            }
            return;
        }
        if (existing != null) {
            return;
        }
        View view = new View(activity);
        view.setTag(COVER_TAG);
        view.setBackgroundColor(COVER_COLOR);
        decor.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Util.getStatusBarHeight(), Gravity.TOP));
    }

    public static void setStatusCover(Activity activity, boolean cover) {
        setStatusBarCover(activity, cover);
    }

    /** Applies the status bar style again, with dark icons when bright. */
    public static void refresh(Activity activity, boolean bright) {
        StatusBarUtil.applyForActivity(activity, bright);
    }
}
