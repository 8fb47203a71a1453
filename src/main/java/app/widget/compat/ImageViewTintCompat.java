/*
 * Each setter and getter checks the SDK level. From API 21 it calls the ImageView's own image tint
 * methods; below that it casts to TintableImageSourceView when the view implements it. On API 21
 * exactly, both setters also copy the view's drawable state into the current drawable and set it
 * again, when a drawable and a tint list are both present.
 */
package app.widget.compat;

import android.support.v4.widget.TintableImageSourceView;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Applies and reads ImageView tint on both sides of 5.0: the platform image tint from 5.0 on,
 * TintableImageSourceView below it. Other views are left untouched on older systems.
 */
public class ImageViewTintCompat {

    /**
     * A null tintList is passed through to the view on both paths.
     */
    public static void setTintList(@NonNull ImageView imageView, @Nullable ColorStateList tintList) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //5.0
            imageView.setImageTintList(tintList);
            // This refresh runs only on API 21, and it is skipped when there is no drawable or the
            // tint list was set to null.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) { //5.0
                Drawable drawable = imageView.getDrawable();
                if (drawable != null && imageView.getImageTintList() != null) {
                    if (drawable.isStateful()) {
                        // Copies the view's current drawable states into a stateful drawable
                        // before it is set back on the view.
                        drawable.setState(imageView.getDrawableState());
                    }
                    imageView.setImageDrawable(drawable);
                }
            }
        } else if (imageView instanceof TintableImageSourceView) {
            ((TintableImageSourceView) imageView).setSupportImageTintList(tintList);
        }
    }

    /**
     * Null below 5.0 unless the view implements TintableImageSourceView.
     */
    @Nullable
    public static ColorStateList getTintList(@NonNull ImageView imageView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0+
            return imageView.getImageTintList();
        } else if (imageView instanceof TintableImageSourceView) {
            return ((TintableImageSourceView) imageView).getSupportImageTintList();
        }
        return null;
    }

    /**
     * Null below 5.0 unless the view implements TintableImageSourceView.
     */
    @Nullable
    public static PorterDuff.Mode getTintMode(@NonNull ImageView imageView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 5.0+
            return imageView.getImageTintMode();
        } else if (imageView instanceof TintableImageSourceView) {
            return ((TintableImageSourceView)imageView).getSupportImageTintMode();
        }
        return null;
    }

    /**
     * Mirrors setTintList for the tint mode, with the same refresh on API 21.
     */
    public static void setTintMode(@NonNull ImageView imageView, @Nullable PorterDuff.Mode tintMode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setImageTintMode(tintMode);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) { //5.0
                Drawable drawable = imageView.getDrawable();
                // The check is on the tint list, not the mode, so a mode change on a view with no
                // tint list skips the refresh.
                if (drawable != null && imageView.getImageTintList() != null) {
                    if (drawable.isStateful()) {
                        drawable.setState(imageView.getDrawableState());
                    }
                    imageView.setImageDrawable(drawable);
                }
            }
        } else if (imageView instanceof TintableImageSourceView) {
            ((TintableImageSourceView) imageView).setSupportImageTintMode(tintMode);
        }
    }

}
