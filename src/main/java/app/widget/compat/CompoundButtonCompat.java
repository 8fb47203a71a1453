/*
 * Gives access to a CompoundButton's tint and button drawable across API levels. From Lollipop on,
 * the tint getters and setters call the platform methods. Below that, only buttons implementing
 * TintableCompoundButton are handled: for any other button the setters do nothing and the getters
 * return null. getButtonDrawable uses the platform getter from API 23 on, and before that reads a
 * private field found by reflection and cached in the two static fields.
 */
package app.widget.compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;

/**
 * 兼容不同版本的复合按钮
 */
public final class CompoundButtonCompat {

    public static final String TAG = "CompoundButtonCompat";

    /**
     * Cached reflective handle, which is null when the lookup found no such field or a later read
     * threw IllegalAccessException.
     */
    public static Field buttonDrawableField;
    /**
     * Set to true after the first lookup attempt whether or not it succeeded, so the reflective
     * search runs at most once per process.
     */
    public static boolean buttonDrawableFieldFetched;

    public static void setButtonTintList(@NonNull CompoundButton button,
                                         @Nullable ColorStateList tint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setButtonTintList(tint);
        } else if (button instanceof TintableCompoundButton) {
            ((TintableCompoundButton) button).setSupportButtonTintList(tint);
        }
    }

    @Nullable
    public static ColorStateList getButtonTintList(@NonNull CompoundButton button) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return button.getButtonTintList();
        } else if (button instanceof TintableCompoundButton) {
            return ((TintableCompoundButton) button).getSupportButtonTintList();
        }
        return null;
    }

    public static void setButtonTintMode(@NonNull CompoundButton button,
                                         @Nullable PorterDuff.Mode tintMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.setButtonTintMode(tintMode);
        } else if (button instanceof TintableCompoundButton) {
            ((TintableCompoundButton) button).setSupportButtonTintMode(tintMode);
        }
    }

    @Nullable
    public static PorterDuff.Mode getButtonTintMode(@NonNull CompoundButton button) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return button.getButtonTintMode();
        } else if (button instanceof TintableCompoundButton) {
            return ((TintableCompoundButton) button).getSupportButtonTintMode();
        }
        return null;
    }

    @Nullable
    public static Drawable getButtonDrawable(@NonNull CompoundButton button)  {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return button.getButtonDrawable();
        }
        // Before API 23 the drawable is only reachable through the private field
        if (!buttonDrawableFieldFetched) {
            try {
                buttonDrawableField = CompoundButton.class.getDeclaredField("mButtonDrawable");
                buttonDrawableField.setAccessible(true);
            } catch (NoSuchFieldException ignored) {}
            buttonDrawableFieldFetched = true;
        }
        if (buttonDrawableField != null) {
            try {
                return (Drawable) buttonDrawableField.get(button);
            } catch (IllegalAccessException ignored) {
                // Clearing the handle makes every later pre-API-23 call skip reflection and return
                // null.
                buttonDrawableField = null;
            }
        }
        return null;
    }
}
