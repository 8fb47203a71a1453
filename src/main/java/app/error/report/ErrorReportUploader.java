/*
 * Asks the user in a dialog whether to upload the log for a report, and uploads it only if they
 * agree. handle blocks its calling thread on lock while a Runnable posted to APP's current handler
 * shows the dialog. The dialog listener sets uploading, may post a progress notification, and then
 * wakes the waiting thread. The inherited uploadLog then runs on the calling thread. Because
 * handle registers this object as the UploadCallback, success or failure cancels that
 * notification.
 */
package app.error.report;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import zalverel.push.NotificationChannels;
import zalverel.report.ReportBase;

public class ErrorReportUploader extends LogUploader implements LogUploader.UploadCallback {

    /**
     * Text added after the report reason in the dialog body; it is read once, when the class
     * loads.
     */
    public static final String DEFAULT_TIP = APP.getString(R.string.report_error_default_tip);
    /**
     * The same id is used to post the notification in handle and to cancel it in both callbacks.
     */
    public static final int NOTIFICATION_ID = 777;

    public static String getDefaultTip() {
        return DEFAULT_TIP;
    }

    /**
     * Stays null until the user agrees while a network is present, so a callback that comes before
     * that does nothing.
     */
    public NotificationManager notificationManager;
    /**
     * Monitor that the thread in handle waits on and that the dialog listener notifies.
     */
    public Object lock = new Object();
    /**
     * Written by the dialog listener and read by handle after it wakes; it decides whether
     * uploadLog runs.
     */
    public boolean uploading;

    @Override
    public void onFailure() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public void onSuccess() {
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public void handle(final ReportBase report) {
        // Registered before the dialog is posted, so the upload started later reports back to this
        // object.
        setCallback(this);
        // The dialog is posted with a 1000 ms delay. The caller must not run on this handler's
        // thread, because it would then block in wait before the Runnable could ever run.
        APP.getCurrHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                APP.showDialog(APP.getString(R.string.upload_file),
                               report.getReason() + getDefaultTip(),
                               R.array.upload_error_btn,
                               new IDefaultFooterListener() {
                        @SuppressLint("InlinedApi")
                        @Override
                        public void onEvent(int which, Object obj) {
                            // EVENT_RIGHT means upload; any other answer sets uploading to false.
                            boolean upload = (which == AlertDialogController.EVENT_RIGHT);
                            if (upload) {
                                // Without a network, only a toast is shown and uploading keeps its
                                // earlier value.
                                if (Device.getNetType() != DeviceInfor.NET_TYPE_NONE) {
                                    uploading = true;
                                    try {
                                        // If building or posting the notification fails, the error
                                        // is only logged. uploading is already true, so the upload
                                        // still goes ahead.
                                        notificationManager = (NotificationManager) APP
                                                .getAppContext()
                                                .getSystemService(
                                                        Context.NOTIFICATION_SERVICE);

                                        // The notification shows an indeterminate progress bar at
                                        // minimum priority and is dismissed when tapped.
                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                                                APP.getAppContext());
                                        builder.setContentTitle(APP
                                                .getString(R.string.report_error_upload_tip))
                                                .setSmallIcon(R.drawable.upload_to_cloud)
                                                .setPriority(Notification.PRIORITY_MIN)
                                                .setProgress(0, 0, true)
                                                .setAutoCancel(true)
                                                .setTicker(APP
                                                        .getString(R.string.report_error_upload_tick))
                                                .setChannelId(NotificationChannels.channelIdOf(3));
                                        notificationManager.notify(NOTIFICATION_ID, builder
                                                .build());

                                    } catch (Exception e) {
                                        LOG.E("log",e.getMessage());
                                    }
                                } else {
                                    APP.showToast(APP
                                                    .getString(R.string.report_upload_no_net));
                                }

                            } else {
                                uploading = false;
                            }
                            // Runs after every answer, so the thread waiting in handle is released
                            // whether or not an upload follows.
                            synchronized (lock) {
                                lock.notifyAll();
                            }
                        }
                    }, false);
            }
        }, 1000);

        // wait until the user has answered the upload dialog
        synchronized (lock) {
            try {
                lock.wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; it is logged and handle goes on to check
                // uploading as it stands.
                LOG.E("log",e.getMessage());
            }
        }

        // uploadLog runs on the thread that called handle, only after the dialog has been
        // answered.
        if (uploading) {
            uploadLog(report);
        }

    }

}
