/*
 * Frame layout that reports every translationY change to one optional listener, so other code can
 * follow this view as it is moved or animated vertically.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FrameLayoutWithListener extends FrameLayout {

    /**
     * Single listener slot: setting another one replaces it, and null stops the callbacks.
     */
    public TranslationYListener translationYListener;

    public FrameLayoutWithListener(@NonNull Context context) {
        super(context);
    }

    public FrameLayoutWithListener(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameLayoutWithListener(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Four-argument constructor, available only from API level 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FrameLayoutWithListener(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setTranslationY(float translationY) {
        // The listener is notified after super, so getTranslationY already returns the new value
        // while the callback runs.
        super.setTranslationY(translationY);
        if (this.translationYListener != null) {
            this.translationYListener.onTranslationYChanged(translationY);
        }
    }

    public void setTranslationYListener(TranslationYListener translationYListener) {
        this.translationYListener = translationYListener;
    }

    /**
     * Callback receiving the translationY value that was just applied.
     */
    public interface TranslationYListener {
        void onTranslationYChanged(float translationY);
    }
}
