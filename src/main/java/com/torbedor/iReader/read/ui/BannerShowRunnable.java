/*
 * Shows a loaded banner on the UI thread, or falls back to the reminder panel when the bitmap is
 * null or was delivered for another URL.
 */
package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;

public class BannerShowRunnable implements Runnable {

        public final BannerImageListener imageListener;
        public final Bitmap bitmap;
        public final String responseUrl;

        public BannerShowRunnable(BannerImageListener imageListener, Bitmap bitmap, String responseUrl) {
            this.imageListener = imageListener;
            this.bitmap = bitmap;
            this.responseUrl = responseUrl;
        }

        @Override
        public void run() {
            // A bitmap for a URL other than the one requested goes to the else branch. For
            // example, a response for URL B when A was requested shows the reminder panel instead.
            if (bitmap != null && imageListener.imageUrl.equals(responseUrl)) {
                Activity_RestMinder.applyBackgroundMode(imageListener.loadRunnable.replyCallback.activity, false);
                // The ad panel is shown first. The press flag from the reply is then applied,
                // which decides whether clicks on the image are forwarded as "click_banner".
                Activity_RestMinder.getResetAdImage(imageListener.loadRunnable.replyCallback.activity).setForbidPress(imageListener.forbidPress);
                Activity_RestMinder.getResetAdImage(imageListener.loadRunnable.replyCallback.activity).setImageBitmap(bitmap);
                // The logo is fetched only when a logo URL is present and hasLogo is true, which
                // is its default.
                if (!TextUtils.isEmpty(imageListener.fromLogo) && imageListener.hasLogo) {
                    PluginRely.loadImage(imageListener.fromLogo,new LogoListener(this), 0, 0, Bitmap.Config.ARGB_8888);
                }

                // Exposure is reported after the image is set. sendStat passes adSource as read
                // from the reply, which is null if the reply lacked it.
                Bundle bundle = new Bundle();
                bundle.putString("transact_command", "expose_banner");
                bundle.putString("position", "REST_PAGE_REMIND");
                bundle.putString("key", "REST_PAGE_REMIND");
                imageListener.loadRunnable.replyCallback.adProxy.transact(bundle, null);
                Activity_RestMinder.sendStat(imageListener.adSource);
            } else {
                Activity_RestMinder.applyBackgroundMode(imageListener.loadRunnable.replyCallback.activity, true);
            }
        }
    }
