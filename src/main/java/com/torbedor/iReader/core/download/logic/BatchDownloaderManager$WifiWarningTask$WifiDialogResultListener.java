/*
 * Handles the warning dialog's buttons. Cancel stops all downloads. Continue records permission
 * both in the task's flag and globally, then runs the deferred action only if some network is
 * present.
 */
package com.torbedor.iReader.core.download.logic;

import com.vellelor.cata.bkyd.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

public class BatchDownloaderManager$WifiWarningTask$WifiDialogResultListener implements IDefaultFooterListener{
    public final BatchDownloaderManager$WifiWarningTask task;

    public BatchDownloaderManager$WifiWarningTask$WifiDialogResultListener(BatchDownloaderManager$WifiWarningTask task){
        this.task = task;
    }

    @Override
    public void onEvent(int event,Object msg) {
        if(event == 12){ // 取消操作
            task.manager.stopAllDownloads();
            return;
        }

        // Events other than 11 and 12 are ignored. The flag is set before the network check, so
        // the dismiss listener will not stop downloads even when the toast path returns early.
        boolean result = event == 11;
        if(result) { //继续下载
            task.allowed[0] = true;
            BatchDownloaderManager.setNetworkAllowed(true);
            if(Device.getNetType() == DeviceInfor.NET_TYPE_NONE){
                APP.showToast(R.string.reminder_update_fail);
                return;
            }

            if(task.continueAction != null){
                task.continueAction.run();
            }
        }
    }
}
