/*
 * Looks up Android displays through DisplayManager on API 17 and newer, and falls back to the
 * WindowManager's default display on older versions, where only that one display is reported.
 * getInstance hands out one shared helper per Context, so callers reuse the same object for a
 * given Context instead of building their own.
 */
package zalverel.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.WeakHashMap;

public final class DisplayHelper {
    public static final String CATEGORY_PRESENTATION = "android.hardware.display.category.PRESENTATION";
    /**
     * Guarded by synchronizing on the map itself, since WeakHashMap is not thread-safe;
     * getInstance is the only code here that reads or writes it.
     */
    public static final WeakHashMap<Context, DisplayHelper> INSTANCES = new WeakHashMap<>();
    public final Context context;

    public DisplayHelper(Context context) {
        this.context = context;
    }


    @NonNull
    public static DisplayHelper getInstance(@NonNull Context context) {
        DisplayHelper helper;
        // Lookup and insert run under one lock so two threads asking for the same Context get the
        // same helper rather than each creating one.
        synchronized (INSTANCES) {
            helper = INSTANCES.get(context);
            if (helper == null) {
                helper = new DisplayHelper(context);
                INSTANCES.put(context, helper);
            }
        }
        return helper;
    }

    @NonNull
    public Display[] getDisplays(@Nullable String category) {
        // DisplayManager exists from API 17; there a null category returns every display and a
        // category such as CATEGORY_PRESENTATION narrows the list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayManager dm = (DisplayManager) context.getSystemService("display");
            return dm.getDisplays(category);
        } else if (category != null) {
            return new Display[0];
        } else {
            WindowManager wm = (WindowManager) context.getSystemService("window");
            return new Display[]{wm.getDefaultDisplay()};
        }
    }

    @Nullable
    public Display getDisplay(int displayId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayManager dm = (DisplayManager) context.getSystemService("display");
            return dm.getDisplay(displayId);
        } else {
            WindowManager wm = (WindowManager) context.getSystemService("window");
            Display display = wm.getDefaultDisplay();
            // Only the default display is known here, so any other id gives null.
            return display.getDisplayId() == displayId ? display : null;
        }
    }

    @NonNull
    public Display[] getAllDisplays() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayManager dm = (DisplayManager) context.getSystemService("display");
            return dm.getDisplays();
        } else {
            WindowManager wm = (WindowManager) context.getSystemService("window");
            return new Display[]{wm.getDefaultDisplay()};
        }
    }

}
