/*
 * Shows a confirmation dialog warning that the connection is not Wi-Fi, after registering a result
 * listener and a dismiss listener that both read this task's fields. The caller's continueAction
 * runs only if the user continues while a network is available.
 */
package com.torbedor.iReader.core.download.logic;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * 省流量 弹窗任务.
 */
public class BatchDownloaderManager$WifiWarningTask implements Runnable {
    /**
     * Only index 0 is used. The array is the caller's own instance, so the true written by the
     * result listener is visible to the caller and to the dismiss listener.
     */
    public final boolean[] allowed;
    public final BatchDownloaderManager manager;
    public final Runnable continueAction;

    public BatchDownloaderManager$WifiWarningTask(BatchDownloaderManager manager, boolean[] allowed, Runnable continueAction){
        this.manager = manager;
        this.allowed = allowed;
        this.continueAction = continueAction;
    }

    @Override
    public void run() {
        // If there is no current activity, or it is not an ActivityBase, no dialog is shown and
        // neither the downloads nor continueAction are affected.
        if(APP.getCurrActivity() == null)
            return;

        if(APP.getCurrActivity() instanceof ActivityBase ){
            ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setListenerResult(new BatchDownloaderManager$WifiWarningTask$WifiDialogResultListener(this));
            ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setDismissListener(new BatchDownloaderManager$WifiWarningTask$WifiDialogDismissListener(this));
            ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().showDialog(APP.getCurrActivity(), APP.getString(R.string.warn_network_not_wifi), APP.getString(R.string.ask_tital), "取消", "继续下载",true, true);

        }
    }
}
