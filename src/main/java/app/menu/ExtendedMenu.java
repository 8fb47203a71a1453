package app.menu;

import android.view.Menu;

import androidx.annotation.RestrictTo;

/**
 * Defines methods to extend the Menu class
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface ExtendedMenu extends Menu {
    int NONE = 0;

    /**
     * Mask for the lower 16 bits.
     */
    int USER_MASK = 0x0000ffff;

    int CATEGORY_SHIFT = 16;

    /**
     * Mask for the upper 16 bits.
     */
    int CATEGORY_MASK = 0xffff << CATEGORY_SHIFT;

    int FLAG_SHIFT = 4;

    int ALL_FLAGS = 0x1100f;

    /**
     * Control whether this menu should draw dividing lines between groups.
     *
     * @param enabled Whether group dividers should be shown
     */
    @Override
    void setGroupDividerEnabled(boolean enabled);
}
