/*
 * Keeps one shared controller that asks the ad proxy for a push ad view, shows it in a dialog
 * anchored to that view and closes the dialog after five seconds. requestPushAd sends a command
 * bundle through the proxy. Its callback clears the requesting flag. When the first returned
 * object is a View, showDialog posts work to the application handler. That work closes any earlier
 * dialog, cancels its pending dismiss, shows the new dialog and schedules the single reused
 * DismissRunnable. The requesting flag blocks overlapping requests until the proxy answers.
 */
package zalverel.ad;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.ad.AdPushDialog;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.proxy.AdProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.tools.LOG;

public class PushAdController {
    /**
     * Holds the dialog most recently shown; showDialog replaces it and DismissRunnable reads it
     * when the delay expires.
     */
    public AdPushDialog dialog;
    public static final String PUSH_AD_COMMAND = "PUSH_AD";
    public static final int DISMISS_DELAY_MS = 5000;
    public DismissRunnable dismissTask;
    /**
     * True from sending a request until the proxy callback runs; meanwhile requestPushAd returns
     * early.
     */
    public boolean requesting;

    public PushAdController() {
        requesting = false;
    }

    public static class SingletonHolder {
        public static final PushAdController INSTANCE = new PushAdController();
    }

    public static PushAdController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public class DismissRunnable implements Runnable {
        @Override
        public void run() {
            if (dialog != null) {
                LOG.E(PUSH_AD_COMMAND, "关闭弹窗");
                dialog.dismiss();
            }
        }
    }

    /**
     * Cancelling the pending dismiss stops the old timer from closing the next dialog early.
     */
    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (dismissTask != null) {
            IreaderApplication.getInstance().getHandler().removeCallbacks(dismissTask);
        }
    }

    private void showDialog(Context context, View view) {
        // Dialog changes all run as posts on the application handler, one after another.
        IreaderApplication.getInstance().getHandler().post(() -> {
            dismissDialog();
            dialog = new AdPushDialog(context);
            dialog.setAnchorView(view);
            dialog.show();
            // One instance is reused so removeCallbacks in dismissDialog can find and cancel the
            // pending post.
            if (dismissTask == null) {
                dismissTask = new DismissRunnable();
            }
            IreaderApplication.getInstance().getHandler().postDelayed(dismissTask, DISMISS_DELAY_MS);
        });
    }

    public synchronized void requestPushAd(Context context) {
        AdProxy adProxy = ProxyFactory.createProxy(AdProxy.class);
        Bundle bundle = new Bundle();
        bundle.putString("transact_command", PUSH_AD_COMMAND);
        // A null proxy and an in-flight request both end here with the same log and no callback.
        if (requesting || adProxy == null) {
            LOG.E(PUSH_AD_COMMAND, "正在请求弹窗");
            return;
        }
        requesting = true;
        adProxy.transact(bundle, (bundle1, os) -> {
            requesting = false;
            // Only the first element is inspected; a null or empty array, or a non-View, means no
            // dialog.
            if (os != null && os.length > 0) {
                if (os[0] instanceof View) {
                    LOG.E(PUSH_AD_COMMAND, "展示广告");
                    showDialog(context, (View) os[0]);
                } else {
                    LOG.E(PUSH_AD_COMMAND, "不展示广告");
                }
            } else {
                LOG.E(PUSH_AD_COMMAND, "不展示广告");
            }
        });
    }
}
