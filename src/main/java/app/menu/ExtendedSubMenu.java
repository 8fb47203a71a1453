package app.menu;

import android.view.SubMenu;

import androidx.annotation.RestrictTo;

/**
 * Sub menu variant of {@link ExtendedMenu}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface ExtendedSubMenu extends ExtendedMenu, SubMenu {
}
