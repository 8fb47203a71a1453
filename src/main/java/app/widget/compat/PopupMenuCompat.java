/*
 * Returns the menu's drag-to-open listener on KitKat and later, and null below that. The argument
 * is cast to PopupMenu, so any other type throws ClassCastException.
 */
package app.widget.compat;

import android.os.Build;
import android.view.View;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class PopupMenuCompat {
    @Nullable
    public static View.OnTouchListener getDragToOpenListener(@NonNull Object popupMenu) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return ((PopupMenu) popupMenu).getDragToOpenListener();
        }
        return null;
    }
}
