/*
 * Glide bitmap target bound to a CoverView. Each lifecycle and listener override only forwards to
 * the base target; onResourceReady is the one place that adds behaviour, handing the loaded bitmap
 * to the view after the base handling has run.
 */
package app.cover;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bumptech.glide.request.transition.Transition;
import com.torbedor.iReader.batch.ui.view.CoverView;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.cache.glide.request.target.BitmapCustomViewTarget7400;

public class CoverViewTarget extends BitmapCustomViewTarget7400<CoverView> {

    public CoverViewTarget(CoverView view) {
        super(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable, Object model) {
        super.onLoadFailed(errorDrawable, model);
    }

    @Override
    public void onResourceCleared(@Nullable Drawable placeholder) {
        super.onResourceCleared(placeholder);
    }

    @Override
    public void onResourceLoading(@Nullable Drawable placeholder) {
        super.onResourceLoading(placeholder);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void setImageListener(ZyImageLoaderListener imageListener) {
        super.setImageListener(imageListener);
    }

    @Override
    public void onResourceReady(@NonNull final Bitmap resource, Object model, @Nullable Transition<? super Bitmap> transition, boolean isGlide) {
        // The base target processes the result before the view is touched, so whatever the base
        // class does with the bitmap and model comes first.
        super.onResourceReady(resource, model, transition, isGlide);
        // The flag passed to the view is the negation of isGlide: a bitmap delivered through Glide
        // gives false, any other delivery gives true.
        view.setImageBitmap(resource, isGlide == false);
    }
}
