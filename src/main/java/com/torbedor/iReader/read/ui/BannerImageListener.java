/*
 * Receives the outcome of loading the banner image and carries the reply's fields (image URL,
 * press flag, logo URL, logo flag and ad source) to the next step. Both outcomes are posted to the
 * UI thread. An error leads to BannerFallbackRunnable and the reminder panel. A response leads to
 * BannerShowRunnable, which checks the bitmap and URL before showing the ad.
 */
package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;

public class BannerImageListener implements ZyImageLoaderListener {

        public final BannerLoadRunnable loadRunnable;
        /**
         * The requested URL, kept so BannerShowRunnable can reject a bitmap delivered for a
         * different URL.
         */
        public final String imageUrl;
        public final boolean forbidPress;
        public final String fromLogo;
        public final boolean hasLogo;
        public final String adSource;

        public BannerImageListener(BannerLoadRunnable loadRunnable, String imageUrl, boolean forbidPress, String fromLogo, boolean hasLogo, String adSource) {
            this.loadRunnable = loadRunnable;
            this.imageUrl = imageUrl;
            this.forbidPress = forbidPress;
            this.fromLogo = fromLogo;
            this.hasLogo = hasLogo;
            this.adSource = adSource;
        }

        @Override
        public void onError(Exception error, String imageUrl, Drawable target) {
            IreaderApplication.getInstance().runOnUiThread(new BannerFallbackRunnable(this));
        }

        @Override
        public void onResponse(Bitmap bitmap, String imageUrl, boolean isFromCache) {
            IreaderApplication.getInstance().runOnUiThread(new BannerShowRunnable(this, bitmap, imageUrl));
        }
    }
