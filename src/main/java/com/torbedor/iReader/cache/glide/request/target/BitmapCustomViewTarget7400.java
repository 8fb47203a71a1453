package com.torbedor.iReader.cache.glide.request.target;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;

/**
 * A bitmap target on a view that also knows the model (url) it loads and tells an optional
 * ZyImageLoaderListener. isGlide is false when the bitmap came from the memory cache rather than
 * through the image library.
 */
public class BitmapCustomViewTarget7400<T extends View> extends CustomViewTarget<T, Bitmap> {

    public Object mModel;
    public ZyImageLoaderListener mImageListener;

    public BitmapCustomViewTarget7400(@NonNull T view) {
        super(view);
    }

    public void setImageListener(ZyImageLoaderListener imageListener) {
        mImageListener = imageListener;
    }

    public void setModel(Object model) {
        mModel = model;
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        onResourceReady(resource, mModel, transition, true);
    }

    public void onResourceReady(@NonNull Bitmap resource, Object model, @Nullable Transition<? super Bitmap> transition,
                                boolean isGlide) {
        if (mImageListener != null) {
            mImageListener.onResponse(resource, model == null ? null : model.toString(), !isGlide);
        }
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        onLoadFailed(errorDrawable, mModel);
    }

    public void onLoadFailed(@Nullable Drawable errorDrawable, Object model) {
        if (mImageListener != null) {
            mImageListener.onError(new Exception("image load failed"), model == null ? null : model.toString(),
                    errorDrawable);
        }
    }

    @Override
    public void onResourceCleared(@Nullable Drawable placeholder) {
    }

    @Override
    public void onResourceLoading(@Nullable Drawable placeholder) {
        super.onResourceLoading(placeholder);
    }
}
