/*
 * Applies a loaded logo to the ad image on the UI thread.
 */
package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;

public class LogoRunnable implements Runnable {
        public final LogoListener logoListener;
        public final Bitmap bitmap;
        public final String responseUrl;

        public LogoRunnable(LogoListener logoListener, Bitmap bitmap, String responseUrl) {
            this.logoListener = logoListener;
            this.bitmap = bitmap;
            this.responseUrl = responseUrl;
        }

        @Override
        public void run() {
            // fromLogo is non-empty here because the logo is loaded only in that case. The logo
            // flag turns on only for a non-null bitmap from the requested URL.
            if (bitmap != null && logoListener.showRunnable.imageListener.fromLogo.equals(responseUrl)) {
                Activity_RestMinder.getResetAdImage(logoListener.showRunnable.imageListener.loadRunnable.replyCallback.activity).setIsDrawLogo(true);
            }
            // setLogoBitmap runs in every case. A null or mismatched bitmap is still stored, but
            // the logo flag stays false as set in onCreate.
            Activity_RestMinder.getResetAdImage(logoListener.showRunnable.imageListener.loadRunnable.replyCallback.activity).setLogoBitmap(bitmap);
        }
    }
