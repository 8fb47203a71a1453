/*
 * Returns a drag-to-open touch listener on KitKat and later, and null below that. The deprecated
 * Object overload casts its argument and delegates, so passing anything other than a
 * ListPopupWindow throws ClassCastException.
 */
package app.widget.compat;

import android.os.Build;
import android.view.View;
import android.widget.ListPopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ListPopupWindowCompat 的方法
 */
public final class ListPopupWindowCompat {
    @Nullable
    public static View.OnTouchListener createDragToOpenListener(@NonNull ListPopupWindow listPopupWindow, @NonNull View src) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            return listPopupWindow.createDragToOpenListener(src);
        }
        return null;
    }

    @Deprecated
    public static View.OnTouchListener createDragToOpenListener(Object listPopupWindow, View src) {
        return createDragToOpenListener((ListPopupWindow) listPopupWindow, src);
    }
}
