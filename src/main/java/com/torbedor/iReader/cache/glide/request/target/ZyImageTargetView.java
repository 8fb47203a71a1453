package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.request.transition.Transition;

/**
 * A target that shows the loaded bitmap in its ImageView, the placeholder while it loads and the
 * error drawable when it fails.
 */
public class ZyImageTargetView extends BitmapCustomViewTarget7400<ImageView> {

    public ZyImageTargetView(@NonNull ImageView view) {
        super(view);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, Object model, @Nullable Transition<? super Bitmap> transition,
                                boolean isGlide) {
        view.setImageBitmap(resource);
        super.onResourceReady(resource, model, transition, isGlide);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable, Object model) {
        if (errorDrawable != null) {
            view.setImageDrawable(errorDrawable);
        }
        super.onLoadFailed(errorDrawable, model);
    }

    @Override
    public void onResourceLoading(@Nullable Drawable placeholder) {
        if (placeholder != null) {
            view.setImageDrawable(placeholder);
        }
    }

    @Override
    public void onResourceCleared(@Nullable Drawable placeholder) {
        view.setImageDrawable(placeholder);
    }
}
