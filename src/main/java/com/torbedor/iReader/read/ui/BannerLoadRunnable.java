/*
 * Parses the ad reply on the UI thread and either starts loading the banner image or falls back to
 * the reminder panel.
 */
package com.torbedor.iReader.read.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;

public class BannerLoadRunnable implements Runnable {

        public final AdReplyCallback replyCallback;
        public final Bundle bundle;

        public BannerLoadRunnable(AdReplyCallback replyCallback, Bundle bundle) {
            this.replyCallback = replyCallback;
            this.bundle = bundle;
        }

        @Override
        public void run() {
            // A null reply, a msg other than "success", or an empty imageUrl all end in
            // applyBackgroundMode(true).
            if (bundle==null) {
                Activity_RestMinder.applyBackgroundMode(replyCallback.activity, true);
                return;
            }
            String imageUrl = bundle.getString("imageUrl");
            String fromLogo = bundle.getString("fromLogo");
            // forbid_press and hasLogo default to true when the reply omits them. A reply without
            // forbid_press therefore leaves the ad image unclickable.
            boolean forbidPress = bundle.getBoolean("forbid_press", true);
            String adSource = bundle.getString("adSource");
            boolean hasLogo = bundle.getBoolean("hasLogo", true);
            if ("success".equals(bundle.getString("msg"))
                    && !TextUtils.isEmpty(imageUrl)) {
                bundle.getString("adSource");
                // The listener holds this runnable so that later steps can reach the activity and
                // proxy through replyCallback.
                PluginRely.loadImage(imageUrl, new BannerImageListener(this, imageUrl, forbidPress, fromLogo, hasLogo, adSource), 0, 0, Bitmap.Config.ARGB_8888);
            } else {
                Activity_RestMinder.applyBackgroundMode(replyCallback.activity, true);
            }
        }
    }
