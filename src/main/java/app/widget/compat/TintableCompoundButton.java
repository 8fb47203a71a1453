/*
 * Contract for buttons that keep their own tint list and tint mode. CompoundButtonCompat calls it
 * below Lollipop in place of the platform tint methods.
 */
package app.widget.compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

import androidx.annotation.Nullable;

/**
 * 有色复合按钮
 */
public interface TintableCompoundButton {
    @Nullable
    ColorStateList getSupportButtonTintList();

    void setSupportButtonTintList(@Nullable ColorStateList tintList);

    @Nullable
    PorterDuff.Mode getSupportButtonTintMode();

    void setSupportButtonTintMode(@Nullable PorterDuff.Mode tintMode);
}
