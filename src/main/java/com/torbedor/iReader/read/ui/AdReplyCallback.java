/*
 * Receives the reply to the "load_banner" request from Activity_RestMinder.onCreate. It passes the
 * reply bundle, which may be null, to a BannerLoadRunnable posted on the UI thread, and keeps the
 * activity and proxy for the later steps.
 */
package com.torbedor.iReader.read.ui;

import android.os.Bundle;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.idriver.Callback;
import com.torbedor.iReader.module.proxy.AdProxy;

public class AdReplyCallback implements Callback {

        public final Activity_RestMinder activity;
        public final AdProxy adProxy;

        public AdReplyCallback(Activity_RestMinder activity, AdProxy adProxy) {
            this.activity = activity;
            this.adProxy = adProxy;
        }

        @Override
        public void onReply(Bundle bundle, Object... objects) {
            // Posted rather than run directly, so view changes happen on the UI thread whatever
            // thread delivers the reply. The extra objects are ignored.
            IreaderApplication.getInstance().runOnUiThread(new BannerLoadRunnable(this, bundle));
        }
    }
