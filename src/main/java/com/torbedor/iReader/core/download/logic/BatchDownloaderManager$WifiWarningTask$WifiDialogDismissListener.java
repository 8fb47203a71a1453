/*
 * Stops every batch download when the mobile-data warning dialog closes, unless the result
 * listener has already set the shared flag because the user chose to continue.
 */
package com.torbedor.iReader.core.download.logic;

import android.content.DialogInterface;

import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

public class BatchDownloaderManager$WifiWarningTask$WifiDialogDismissListener implements IDismissListener {
    public final BatchDownloaderManager$WifiWarningTask task;

    public BatchDownloaderManager$WifiWarningTask$WifiDialogDismissListener(BatchDownloaderManager$WifiWarningTask task){
        this.task = task;
    }
    @Override
    public void onDismiss(DialogInterface dialog, Object msg) {
        if(!task.allowed[0]){
            task.manager.stopAllDownloads();
        }
    }
}
