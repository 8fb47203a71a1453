/*
 * Receives the result of loading the ad logo. A failure is ignored, so the banner stays without a
 * logo. A response is posted to the UI thread as a LogoRunnable that decides whether to show it.
 */
package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;

public class LogoListener implements ZyImageLoaderListener {
        public final BannerShowRunnable showRunnable;

        public LogoListener(BannerShowRunnable showRunnable) {
            this.showRunnable = showRunnable;
        }

        /**
         * No fallback is needed here, because the banner is already visible when the logo is
         * requested.
         */
        @Override
        public void onError(Exception error, String imageUrl, Drawable target) {
        }

        @Override
        public void onResponse(Bitmap bitmap, String imageUrl, boolean isFromCache) {
            IreaderApplication.getInstance().runOnUiThread(new LogoRunnable(this, bitmap, imageUrl));
        }
    }
