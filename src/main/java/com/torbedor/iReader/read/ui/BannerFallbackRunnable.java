/*
 * Runs on the UI thread after the banner image fails to load and switches the activity, reached
 * through the listener chain, back to the plain reminder panel.
 */
package com.torbedor.iReader.read.ui;

public class BannerFallbackRunnable implements Runnable {

        public final BannerImageListener imageListener;

        public BannerFallbackRunnable(BannerImageListener imageListener) {
            this.imageListener = imageListener;
        }

        @Override
        public void run() {
            Activity_RestMinder.applyBackgroundMode(imageListener.loadRunnable.replyCallback.activity, true);
        }
    }
