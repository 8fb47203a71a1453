/*
 * Declares the tint setters (single color, state list, blend mode) that a drawable supports
 * without relying on the platform Drawable tint methods.
 */
package zalverel.rounded;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

import androidx.annotation.ColorInt;
import androidx.annotation.RestrictTo;

/**
 * Interface for drawables that accept tint calls.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public interface TintAwareDrawable {
    void setTint(@ColorInt int tintColor);

    void setTintList(ColorStateList tint);

    void setTintMode(PorterDuff.Mode tintMode);
}
